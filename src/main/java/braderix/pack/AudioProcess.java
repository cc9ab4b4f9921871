/*
 * Runs two-way voice. An XRecorder captures 8 kHz mono PCM, which is encoded and sent through
 * ProtoInterface while sending is enabled. A Timer task every 40 ms pulls decoded voices from
 * ProtoInterface, mixes them, and plays them through XPlayer. setQuality unpacks the sample type,
 * rate and channel count and stops audio when any of them changes, so startAudio must follow to
 * rebuild the player and buffers. _audioLock serializes startAudio, stopAudio and each playback
 * step.
 */
package braderix.pack;

import JNI.pack.ProtoInterface;

import ElvoTra.Package.XPlayer;
import ElvoTra.Package.XRecorder;
import ElvoTra.Package.XRecorderCallback;
import ElvoTra.Package.XVAD;

import java.io.FileOutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import braderix.utils.LogUtil;

public class AudioProcess  implements XRecorderCallback {
	static final int FETCH_TYPE_QC_VOICE = 0;
	static final int FETCH_TYPE_ANDROID = 1;
	/**
	 * 1024*1000/12000 ≈ 85.33 ms, the step playVoice uses for two-channel streams. TIME_OF_OTHER
	 * works out to 80 ms.
	 */
	static final double TIME_OF_AAC = 1024*1000/12000.0;
	static final double TIME_OF_OTHER = 20*1000/250.0;
	private String TAG = "AudioProcess" ;
	private XRecorder _recoder = null;
	private XPlayer _player = null;
	private int _quality = 0;
	private int _sampleRate = 0;
	private int _sampleType = 0;
	private int _channels = 0;
	private ChannelProcess _channelProcess = null;
	final int BUF_LEN = 0x5000;
	private DataBuffer _androidBuf = new DataBuffer(BUF_LEN);
	/**
	 * Grows by 1000 whenever sending is toggled and by 2 for each encoded packet sent.
	 */
	private int _seq = 2000;
	private boolean _mutePlayer = false;
	private boolean _isIncomingCall = false;
	private boolean _canSendVoice = false;
	FileOutputStream _fWrite = null;
	/**
	 * Time accumulators: _zTime advances one step per playVoice, while _yTime and _xTime chase it,
	 * each step fetching one frame from its source.
	 */
	private double _xTime = 0;
	private double _yTime = 0;
	private double _zTime = 0;
	List<Integer> _voiceUsers = new LinkedList<Integer>();
	private boolean _isStop = false;
	
	
	private final int FETCH_TIME_PER_PACKET = 80;
    private final int RECORD_TIME_PER_FREAM = 80;
    private final int RECORD_SAMPLE_RATE = 8000;
    private Timer _fetchVoiceTimer = null;
    private TimerTask _fetchVoiceTimerTask =  null;
    
    
    private final ReentrantLock _audioLock = new ReentrantLock();
    private XVAD _vad = new XVAD();
    private long _startTime = 0;
    private long _playCount = 0;
    private double _frameTime = 0;
    private int _frameSize = 0;
	
	 byte[] _playAndroidPCM =null;
	 byte[] _playPCM = null;
	 int[] _playTempBuf = null;	 
	 byte[] _encData = new byte[1024];
	 byte[] _userIDs = new byte[80]; 

	AudioProcess() {

	}

	public void setMutePlayer(boolean mutePlayer) {
		this._mutePlayer = mutePlayer;
		ProtoInterface.getInstance().muteVoice_jni(mutePlayer);
	}
	
	/**
	 * The sequence jumps only on an actual change of state.
	 */
	public void setSendVoice(boolean enable) {
		if (_canSendVoice != enable) {
			_seq += 1000;
		}
		_canSendVoice = enable;
		if (_recoder!= null) {
			_recoder.setMute(!_canSendVoice);
		}	
	}
	
	public void setIncomingCall(boolean isIncomingCall) {
		_isIncomingCall = isIncomingCall;
	}

	public boolean getMute() {
		return _mutePlayer;
	}

	void setChannelProcess(ChannelProcess channelProcess) {
		_channelProcess = channelProcess;
	}
	/**
	 * Holding the lock keeps a timer tick from running during teardown. _isStop makes later ticks
	 * break out before calling playVoice.
	 */
	void stopAudio() {
		_audioLock.lock();
		
		if (_recoder!= null) {
			_recoder.free();
			_recoder = null;
		}

		LogUtil.d(TAG, "stopAudio .....");
		_isStop  = true;
		stopAudioTimer();
		if (_player!= null) {
			_player.free();
			_player = null;
		}
		
		_recoder = null;
		_playPCM = null;

		
		_audioLock.unlock();
	}
	
	/**
	 * The timer is stopped before the lock is taken, because FetchVoiceTask itself takes
	 * _audioLock.
	 */
	boolean startAudio() {
		stopAudioTimer();
		_audioLock.lock();
		LogUtil.d(TAG, "startAudio .....");
		_recoder = new XRecorder();
		_recoder.initRecording(RECORD_SAMPLE_RATE, 1, this);
		setSendVoice(false);
		_recoder.start();
		_player = new XPlayer();
		_player.initPlaying(_sampleRate, _channels);
		_player.start();
		
		
		// At 48000 Hz a frame is 8192 bytes lasting 8192*1000/96000 ≈ 85.33 ms. Otherwise a frame
		// lasts 80 ms, e.g. 16000*80*2/1000 = 2560 bytes of 16-bit samples at 16000 Hz.
		if (_sampleRate== 48000) {
			_frameSize = 8192;
			_frameTime = _frameSize*1000/96000.0;
		} else {
			_frameTime = FETCH_TIME_PER_PACKET;
			_frameSize = (int) (_sampleRate*(int)_frameTime*2)/1000;	
		}
		
		_playPCM = new byte[_frameSize];
		_playTempBuf =  new int[_frameSize/2];
		// Holds 80 ms of 16-bit samples at _sampleRate for the Android fetch.
		_playAndroidPCM = new byte[_sampleRate *FETCH_TIME_PER_PACKET * 2/1000];
		
		_isStop =  false;
		startAudioTimer();
		_audioLock.unlock();
		return true;
	}
	
	public int getQuality() {
		return _quality;
	}

	/**
	 * A positive value packs the type in the top byte and the rate in the low 24 bits. For
	 * example, 0x0A003E80 gives type 0xA and rate 16000. Zero or negative selects 0xA at 16000 Hz.
	 */
	public void setQuality(int quality) {
		
		if (_quality != quality) {
			_quality =  quality;
			int sampleType = 0xa;
			int sampleRate = 16000;
			int channels = 1;
			
			if (quality > 0) {
				
				sampleType = (quality >> 24);
				sampleRate = (quality & 0xffffff);
			} else {
				sampleType = 0xa;
				sampleRate = 16000;
			}
			
			
			// These four sample types are played as two channels.
			if (sampleType == 0x5 ||sampleType == 0x7  || sampleType == 0x9  || sampleType == 0x8) {
				channels = 2;
			} else {
				channels = 1;
			}

			if (_sampleType != sampleType  || _sampleRate != sampleRate || _channels != channels) {
				stopAudio();

				_sampleType = sampleType;
				_sampleRate = sampleRate;
				_channels = channels;		    
			}

		}
	}

	
	/**
	 * Encoded bytes land in the shared 1024-byte _encData and are copied out at their exact length
	 * before sending.
	 */
	void onCaptureData(byte[] pcm ) {
		if (_canSendVoice) { 	
			int len = ProtoInterface.getInstance().encode(110,2,8000,1,pcm,_encData);
			if (len > 0) {
				_seq +=  2;
				byte[] voice = new byte[len];
				System.arraycopy(_encData, 0, voice, 0, len);
				ProtoInterface.getInstance().sendVoice_jni(voice, _seq);
			}
		} 
	}


	
	/**
	 * Retries cancel every 100 ms and gives up after 51 waits, about 5 seconds.
	 */
	private void stopAudioTimer() {
		
		if (_fetchVoiceTimer != null) {
			_fetchVoiceTimer.cancel();
			_fetchVoiceTimer = null;
		}
		
		if (_fetchVoiceTimerTask != null) {
			int count = 0;
			while (!_fetchVoiceTimerTask.cancel()) {
				try {
					count ++;
					LogUtil.d(TAG, "_fetchVoiceTimerTask Sleep count = " +count);
					Thread.sleep(100);
					if (count > 50) {
						break;	
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			_fetchVoiceTimerTask = null;
		}
	}
	
	private void startAudioTimer() {
		stopAudioTimer();
		_fetchVoiceTimer = new Timer();
		_fetchVoiceTimerTask = new FetchVoiceTask();
		// First run after 40 ms, then every 40 ms.
		_fetchVoiceTimer.schedule(_fetchVoiceTimerTask, 40, 40);
		_startTime = 0;
		_playCount = 0;
	}
	
	
	/**
	 * For stereo, _zTime steps 85.33 ms while _xTime steps 80 ms, so over 15 ticks (1280 ms) the
	 * Android source is fetched 16 times. The very first tick fetches each source twice, because
	 * both chasers start from zero.
	 */
	private void playVoice() {
		int voicesCount = 0;
		double callbackTime = TIME_OF_OTHER;
		if (_channels == 2) {
			callbackTime = TIME_OF_AAC;
		}
		
		_zTime += callbackTime;
		clearBufData();
		 _voiceUsers.clear();
		 
		 while (_zTime >= _yTime) {
			 _yTime +=callbackTime;
			 voicesCount += fetchVoice(FETCH_TYPE_QC_VOICE);
		 }
		 
		 while (_zTime >= _xTime) {
			 _xTime +=TIME_OF_OTHER;
			 voicesCount += fetchVoice(FETCH_TYPE_ANDROID);
		 }
			 
		 if (!_isStop) {
			 play(voicesCount);
		 }

	}
	/**
	 * Returns 1 only when voices arrived and playback is not muted, not in an incoming call and
	 * not stopped. Android PCM passes through _androidBuf so it is cut into _playPCM-sized pieces
	 * before mixing.
	 */
	private  int fetchVoice(int fetchType) {
		int realFetchCount = 0;
		int voicesCount = 0;
		if (ProtoInterface.getInstance() != null) {
			 int sampleType = _sampleType;
			 byte[] pcm = _playPCM;
			if (fetchType == FETCH_TYPE_ANDROID) {
				 sampleType = 2;
				 pcm = _playAndroidPCM;
			}
				 
			 voicesCount = ProtoInterface.getInstance().getVoices_jni(
					 fetchType, sampleType, _sampleRate, _userIDs,pcm);
			
			if (voicesCount !=0)  {
				if (!_mutePlayer &&  !_isIncomingCall) {
					if (_isStop) {
						realFetchCount = 0;
					} else {
						realFetchCount ++;
						if (fetchType == FETCH_TYPE_ANDROID) {
							_androidBuf.pushData(pcm);
							_androidBuf.getData(_playPCM);
						}
						if (_playPCM != null ) {
							addBufData(_playPCM);
						}
					}
				}
			}
		}
		
		return realFetchCount;
	}
	
	/**
	 * The data length must be exactly twice the accumulator length. Signed 16-bit little-endian
	 * samples are summed into ints so clipping is deferred to play.
	 */
	private void addBufData(byte[] data) {
		if (_playTempBuf == null || data == null) {
			throw new RuntimeException("xx");
		}
			
		if (data.length != _playTempBuf.length *2) {
			throw new RuntimeException("xx");
		}
		
		for (int ii = 0;ii < _playTempBuf.length; ++ii) {
			_playTempBuf[ii] += (short)(((data[ii * 2] & 0xff) |  (data[ii * 2 + 1] & 0xff) << 8));
		}
	}
	
	private void clearBufData() {
		if (_playTempBuf != null) {
			for (int ii = 0; ii < _playTempBuf.length;++ii) {
				_playTempBuf[ii] = 0;
			}	
		}
	}
	
	/**
	 * One voice is played straight from _playPCM. Several voices are scaled so the peak fits 16
	 * bits: a peak of 40000 gives a factor of 0.819, turning 20000 into 16382.
	 */
	private void play(int voicesCount) {
		if (voicesCount == 0 ) {
		} else if (voicesCount == 1) {
			if (_player != null) {
				_player.play(_playPCM, 0, _playPCM.length);
			}
		} else {
			int wData = 0;
			int nMax = 0;
			float fFactor = 1.0f;

			for(int i = 0; i < _playTempBuf.length; i++ ) {
				if (Math.abs(_playTempBuf[i]) > nMax) {
					nMax = Math.abs(_playTempBuf[i]);
				}
			}
			if (nMax > 32767) {
				fFactor = 32767.0f / nMax;
			}
			for(int i = 0; i < _playTempBuf.length; i++ ) {
				wData = (short)(_playTempBuf[i] * fFactor);
				if (_playPCM != null) {
					_playPCM[i * 2] = (byte)(wData & 0xff);
					_playPCM[i * 2 + 1] = (byte)((wData >> 8) & 0xff);
				}
			}
			if (_playPCM != null) {
				_player.play(_playPCM, 0, _playPCM.length);
			}
		}
	}

	/**
	 * Plays frames while elapsed time reaches _playCount*_frameTime, so late timer runs catch up.
	 * With 80 ms frames, the first run plays at once and the runs at 40 and 80 ms play none and
	 * one frame.
	 */
	class FetchVoiceTask extends TimerTask {
		@Override
		public void run() {
			do {
				
				if (_startTime == 0) {
					_startTime = System.currentTimeMillis();		
				}
				double dif = (System.currentTimeMillis() - _startTime+1);
				double xx =_playCount*_frameTime;

				if (dif< xx) {
					break;
				}
				
				_audioLock.lock();
				try {
					if (_isStop) {
						break;
					}
					playVoice();
				} finally {
					_audioLock.unlock();
				}
				_playCount ++;

			} while (true);
		}
	}

	@Override
	public void recorder(byte[] pcm) {
		// Only 1280-byte frames are encoded, which is 80 ms of 16-bit mono at 8000 Hz.
		if (pcm.length != 1280) {
			LogUtil.d("recoder", "recorder capture len Error, len = " + pcm.length);
		}else {
			onCaptureData(pcm);
		}
	}
}
