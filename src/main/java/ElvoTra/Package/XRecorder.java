/*
 * Captures 16-bit mono microphone audio on its own thread and hands it to an XRecorderCallback in
 * fixed 80 ms frames. initRecording creates the AudioRecord, sizes the frame buffer and sets the
 * running flag; run returns at once if that did not succeed. setMute pauses capture without ending
 * the thread, and free ends the loop and releases the recorder.
 */
package ElvoTra.Package;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class XRecorder extends Thread{

	private final String TAG = "XRecoder";
	
	//录制对象
	static int _AECID = 0;
	private AudioRecord  _audioRecord = null;
	//录音回调
	private XRecorderCallback _recoderCallback = null;
	//录音数据缓冲区
	protected byte[]_recBuf = null;
	//录制缓冲区长度
	private int	_audioBufSize = 0;
	//状态
	protected volatile boolean _running = false;
	//每次回调多少数据
	protected int	_callbackLen		= 0;
	//静音
	private boolean _isMute = false;
	//录音延迟
	int	_recordDelay = 0;
	
	//录音状态
	private boolean _isRecording = false;
	
	public XRecorder(){
	}

	/**
	 * 初始化录音
	 */
	public int initRecording(
			int samplesPerSec,			// sampling rate sample/sec
			int channels,				// number of channels
			XRecorderCallback cb
	){
		
		//获取缓冲区大小
		_audioBufSize =
			AudioRecord.getMinBufferSize(
					samplesPerSec,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,	// 单声道
					AudioFormat.ENCODING_PCM_16BIT			// 16位
					);
		//非法
		if(_audioBufSize < 0)
			return -1;

		//80 <毫秒> 长度处理
		_callbackLen = 80 /*ms*/* samplesPerSec * 2 /*pcm16*/ / 1000;
		// One frame is 80 × 16000 × 2 / 1000 = 2560 bytes at 16 kHz.
		_recBuf = new byte[_callbackLen];

		//录制缓冲区
		_audioBufSize = _audioBufSize > _callbackLen * 3 ? _audioBufSize : (_callbackLen * 3);

		//销毁原始声音录制类
		if(_audioRecord != null){
			_audioRecord.stop();
			_audioRecord.release();
			_audioRecord = null;
		}

		//生成一个新的录音类
		try{
			_audioRecord = 
				new AudioRecord(
						MediaRecorder.AudioSource.MIC,			//音频来源
						samplesPerSec,							//采样频率
						AudioFormat.CHANNEL_CONFIGURATION_MONO,	//单声道输入
						AudioFormat.ENCODING_PCM_16BIT,			//16Bit
						_audioBufSize							//录制缓冲区长度
						);
		}
		catch(Exception e){
			return -1;
		}

		//初始化成功失败判断
		int state = _audioRecord.getState();
		if(state != AudioRecord.STATE_INITIALIZED){
			return -1;
		}

		//防回声（录音延迟）
		_recordDelay = ((_audioBufSize * 1000/* <ms> */ / 2/* <byte> */) / samplesPerSec);
		
		// The record buffer is at least three frames. At 16 kHz with a smaller platform minimum
		// that is 7680 bytes, giving _recordDelay 7680 × 1000 / 2 / 16000 = 240 ms.
		_running = true;
		_recoderCallback = cb;
		
		return _audioBufSize;
	}

	public void setMute(boolean isMute){
		_isMute = isMute;
	}
	@Override
	public void run(){

		if(_running == false){
			return;
		}

		try{

			while(_running){
			
				// While muted, the recorder is stopped and the flag is polled every 80 ms, so
				// unmuting restarts capture within one poll.
				if(_isMute == true){
					stopRecord();
					
					Thread.sleep(80 /*ms*/);	
					
					continue;
				}
				
				//开始录音
				startRecord();

				//读取声音数据
				_audioRecord.read(_recBuf, 0, _callbackLen);

				//回调
				if(_recoderCallback != null){
					int delay = (_recordDelay) + (XPlayer._playDelay) - 60;
					// The same _recBuf array is passed with every frame and overwritten by the
					// next read, so a callback that keeps the data must copy it.
					_recoderCallback.recorder(/*pcmBuf*/_recBuf);	
				}
			}
			
			stopRecord();

			//释放资源
			_audioRecord.release();
			_audioRecord = null;

			//释放录音缓冲区
			_recBuf = null;

		}
		catch(Exception e){

		}
	}

	public void free(){
		_running = false;
		_recoderCallback = null;

		int timeout = 0;
		// Waits up to about 3 s (30 polls of 100 ms) for run to finish and release the recorder;
		// if it is still held afterwards, it is stopped and released here.
		while(this.isAlive()){
			if(++timeout > 30){
				break;
			}
			try {
				Thread.sleep(100);
			} catch (Exception e) {

			}
		}

		//停止录音，释放录音资源
		if(_audioRecord != null){
			stopRecord();
			_audioRecord.release();
			_audioRecord = null;
		}
	}
	
	private void startRecord(){
		if(_isRecording == false && _audioRecord != null){
			_isRecording = true;
			_audioRecord.startRecording();
		}
	}
	
	private void stopRecord(){
		if(_isRecording == true && _audioRecord != null){
			// Resets the shared static _AECID whenever recording stops.
			_AECID = 0;
			_isRecording = false;
			_audioRecord.stop();
		}
	}
}
