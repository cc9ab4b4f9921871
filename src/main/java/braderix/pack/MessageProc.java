/*
 * Runs one worker thread that hands posted messages to a callback in the order they were posted.
 * postMessage copies the payload into a bounded list and wakes the worker; run blocks in
 * getMessage until an entry exists, then passes the id and a fresh copy of the data to onMessage.
 * The thread starts in the constructor, and the loop ends only after the release id has itself
 * been delivered to the callback.
 */
package braderix.pack;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class MessageProc extends Thread{
	
	private MsgCallback        _msgCallback;
	List<MSG>   _listMsg;
	static final int MAXQUEUE = 300;
	static final int RELEASE_MSG = 10102029;
	private final ReentrantLock _msgLock = new ReentrantLock();

	MessageProc(MsgCallback cb) {
		_msgCallback = cb;
		_listMsg = new ArrayList<MSG>();
		start();
	}
	
	@Override
	public void finalize() {
		releaseMsg();
	}
	public void releaseMsg() {
		postMessage(RELEASE_MSG, null);
	}
	public 
	synchronized 
	boolean postMessage(int msgId, byte[] data) {
		boolean ret = false;
		// A full queue of 300 rejects the new message with false; entries already queued are kept.
		if (_listMsg.size() >= MAXQUEUE) {
			ret = false;
		}else {
			//save the parameters value for msg list 
			MSG tmpMsg = new MSG(msgId, data);
			_msgLock.lock();
			_listMsg.add(tmpMsg);
			_msgLock.unlock();
			notify();
			ret = true;			
		}
		return ret;
	}
	
	
	private 
	synchronized 
	int getMessage(byte[][] data) {
		while (true) {
			_msgLock.lock();
			int size = _listMsg.size();
			_msgLock.unlock();
			if (size > 0) {
				_msgLock.lock();
				MSG tmpMsg = _listMsg.get(0);
				_listMsg.remove(0);
				_msgLock.unlock();
				
				if (tmpMsg._data != null) {
					data[0] = tmpMsg._data.clone();
				}else {
					data[0] = null;
				}
				return tmpMsg._msgId;
			}else {
				try {
					wait();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
	
	@Override
	public void run() {
		int msgId = 0;
		byte [][] data = new byte[1][1];
		do {
			msgId = getMessage(data);
			_msgCallback.onMessage(msgId, data[0]);
		}while(msgId != RELEASE_MSG);
	}
	
	 private class MSG{
		public int _msgId;
		public byte[] _data;
		MSG(int msgId, byte[] data) {
			_msgId = msgId;
			_data = null;
			if (data != null) {
				_data = data.clone();
			}
		 }
	 }
}
