/*
 * Plays 16-bit mono PCM through an AudioTrack on its own thread, fed by a ring of ten fixed-size
 * blocks. initPlaying must succeed before start(), because it creates the track and sets the
 * running flag that keeps run looping. Producers call play() to copy a chunk into the next free
 * block. run drains the blocks in the same order, writes silence while the ring is empty, and
 * pauses the track after a stretch of silence. free() clears the flag, waits, and releases the
 * track if run has not already done so.
 */
package ElvoTra.Package;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Process;

public class XPlayer extends Thread{

	//防回声 <ms>
	public static int _playDelay = 0;

	//声音类对象
	private AudioTrack _audioTrack = null;
	//播放缓冲区大小
	protected int _playBufSize = 0;
	//状态
	protected volatile boolean _running = false;
	
	//每次回调多少数据
	private int _callbackLen			= 0;
	
	//播放数据缓冲区
	final int PLAY_BLOCK_COUNT = 10;
	//播放
	class PlayerBlock{
		/**
		 * Largest chunk play() accepts, in bytes.
		 */
		final int MAX_PLAYER_BUF = 20480;
		private byte[]_playBuf = new byte[MAX_PLAYER_BUF];
		/**
		 * A block is free when this is 0. play copies the data before setting the length, and run
		 * clears it only after writing, so this volatile write hands the bytes across threads.
		 */
		private volatile int _bufLen = 0;
	}
	//数据块缓冲区
	private int _putPosition = 0;
	private int _playPosition = 0;
	private PlayerBlock[]_playerBlock = null;
	//播放状态
	private boolean _isPlay = false;

	public XPlayer(){
		_playerBlock = new PlayerBlock[PLAY_BLOCK_COUNT];
		for(int i = 0; i < PLAY_BLOCK_COUNT; i++){
			_playerBlock[i] = new PlayerBlock();
		}
	}

	//初始化播放参数
	public int initPlaying(int samplesPerSec, 		// sampling rate sample/sec
			int channels				// number of channels
	){
		//获取缓冲区大小
		_playBufSize =
			AudioTrack.getMinBufferSize(
					samplesPerSec,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,	// 单声道
					AudioFormat.ENCODING_PCM_16BIT			// 16位
					);

		//播放数据长度优化
		if (16000 == samplesPerSec) {
			// Bytes per frame at 2 bytes per sample: 2560 bytes is 1280 samples, 80 ms at 16 kHz;
			// 8192 at 48 kHz is about 85 ms; 320 at 8 kHz is 20 ms.
			_callbackLen = 2560;
		} else if (48000 == samplesPerSec) {
			_callbackLen = 8192;
		} else if (8000 == samplesPerSec) {
			_callbackLen = 320;
		} else {
			// Any other sample rate is rejected by throwing, not by returning -1.
			throw new RuntimeException("xx");
		}

		//播放缓冲区大小优化
		_playBufSize = (_playBufSize > (_callbackLen * 4) ? _playBufSize : (_callbackLen * 4));

		//销毁原始声音播放类
		if(_audioTrack != null){
			// A track left from an earlier init is stopped and released before a new one replaces
			// it.
			_audioTrack.stop();
			_audioTrack.release();
			_audioTrack = null;
		}

		//生成一个新的播放类
		try{
			_audioTrack = new AudioTrack(
					AudioManager.STREAM_MUSIC,	//音频流类型
					samplesPerSec,				//输出采样频率 Hz
					AudioFormat.CHANNEL_CONFIGURATION_MONO,			// 单声道输出
					AudioFormat.ENCODING_PCM_16BIT,					// 设置音频的数据返回格式
					_playBufSize,					// 设置播放器缓冲区大小
					AudioTrack.MODE_STREAM			// 播放模式：数据流动态写入
					);
		}
		catch(Exception e){
			return -1;
		}

		//初始化成功失败判断
		int state = _audioTrack.getState();
		if(state != AudioTrack.STATE_INITIALIZED){
			return -1;
		}

		//防回声（播放延迟）
		_playDelay = (_playBufSize * 1000/* <ms> */ / 2/* <byte>* */ /samplesPerSec);

		_running = true;

		// Returns the buffer size in bytes, which is at least four frames. At 16 kHz with a
		// smaller platform minimum that is 10240 bytes, which makes _playDelay 10240 × 1000 / 2 /
		// 16000 = 320 ms.
		return _playBufSize;
	}

	public int getFrameSize(){
		return _callbackLen;
	}

	//播放语音
	public boolean play(byte[] pcmBuf, int offset, int len){

		// Only the block at _putPosition is tried. If run has not drained it yet, the ring is full
		// and the chunk is refused rather than overwriting queued audio.
		if((_playerBlock[_putPosition]._bufLen <= 0)){
			if(len > _playerBlock[_putPosition].MAX_PLAYER_BUF || len <= 0){
				return false;
			}
			System.arraycopy(/*src*/pcmBuf, offset, /*dest*/_playerBlock[_putPosition]._playBuf, 0, len);

			_playerBlock[_putPosition]._bufLen = len;
			//下一播放段
			_putPosition = (++_putPosition) % PLAY_BLOCK_COUNT;
			return true;
		}

		return false;
	}

	@Override
	public void run(){

		//设置线程优先级
		Process.setThreadPriority(-20);
		
		//静音数据
		int zeroCount = 0;
		
		try{
			
			byte[]zeroBuf = new byte[2048];

			while(_running){
				
				int iii = _playerBlock[_playPosition]._bufLen;
				
				//=========没有数据时播放静音
				if(iii <= 0){
					
					// With no queued block, up to 50 silent writes keep the track fed. Each is
					// 2048 bytes (1024 samples, 64 ms at 16 kHz), about 3.2 s in all. After that
					// the track is stopped and the loop polls every 80 ms.
					if(zeroCount++ < 50){
						_audioTrack.write(/*src*/zeroBuf, 0/*offset*/, zeroBuf.length);
					}
					else{
						stopPlay();
						Thread.sleep(80/* ms */);	
					}
					
					continue;
				}
				
				
				//有数据时播放
				zeroCount = 0;
				// Restarts the track if a run of silence had stopped it.
				startPlay();

				_audioTrack.write(_playerBlock[_playPosition]._playBuf, 0/* offset */, _playerBlock[_playPosition]._bufLen);
				
				// Marks the block free only after the blocking write returns, so play() cannot
				// refill it mid-write.
				_playerBlock[_playPosition]._bufLen = 0;
				
				//下一播放段
				_playPosition = (++_playPosition) % PLAY_BLOCK_COUNT;
			}

			//停止播放器，释放播放器资源
			_audioTrack.stop();
			_audioTrack.release();
			_audioTrack = null;

		}
		catch(Exception e){
			// On any failure the track is released without stop, and _audioTrack is cleared first
			// so free() skips it.
			AudioTrack track = _audioTrack;
			_audioTrack = null;
			_isPlay = false;
			if(track != null){
				track.release();
			}
		}
	}

	public void free(){
		_running = false;
		try {
			// Gives run about one second to leave its loop and release the track itself; if the
			// track is still set afterwards, it is stopped and released here.
			Thread.sleep(1000);
		} catch (Exception e) {
		}

		//停止播放器，释放播放器资源
		if(_audioTrack != null){
			stopPlay();
			_audioTrack.release();
			_audioTrack = null;
		}
	}
	
	/**
	 * _isPlay keeps play() and stop() from being issued again on every loop pass.
	 */
	private void startPlay(){
		if((_isPlay == false) && (_audioTrack != null)){
			_isPlay = true;
			_audioTrack.play();
		}
	}
	
	private void stopPlay(){
		if((_isPlay == true) && (_audioTrack != null)){
			_isPlay = false;
			_audioTrack.stop();
		}
	}
	
}
