/*
 * A circular byte queue guarded by a ReentrantLock. Writers append at _endPos and readers consume
 * from _curPos, both wrapping modulo _bufSize. The stored length is the distance from the read
 * position to the write position, so equal positions mean empty and the writers always keep at
 * least one byte free. Besides FIFO reads it offers peeking little-endian 32-bit words, skipping
 * bytes, and taking the newest bytes back from the end.
 */
package braderix.pack;

import java.util.concurrent.locks.ReentrantLock;

import braderix.utils.LogUtil;

public class DataBuffer {

	public final static String TAG = "DataBuffer";
	private byte[] _buf;
	private int _curPos = 0;
	private int _endPos = 0;
	private int _bufSize = 0;
	private final ReentrantLock _dataLock = new ReentrantLock();

	public DataBuffer(int bufSize) {
		// A non-positive size leaves _buf null and _bufSize 0.
		if (bufSize > 0) {
			_buf = new byte[bufSize];
			_bufSize = bufSize;
		}
	}

	/**
	 * Wraps the caller's array without copying and treats len bytes from curPos as stored data.
	 */
	public DataBuffer(byte buf[], int curPos, int len) {
		_buf = buf;
		_bufSize = buf.length;
		_curPos = curPos;
		_endPos = curPos + len;
	}

	public DataBuffer(byte[] buf, boolean isdata) {
		this._buf = buf;
		this._bufSize = buf.length;
		this._curPos = 0;
		// With isdata the whole array counts as stored: _endPos equals _bufSize, which getLen
		// reads as full, and later reads reduce it modulo _bufSize.
		if (isdata) {
			_endPos = _bufSize;
		} else {
			_endPos = 0;
		}
	}

	public byte[] getBuf() {
		return _buf;
	}

	public int getCurPos() {
		return _curPos;
	}

	public int getLen() {
		int len = 0;
		_dataLock.lock();
		len = _endPos - _curPos;
		// Example: size 8, read 6 and write 2 give -4, and (8 - 4) % 8 = 4 stored bytes.
		if (len < 0)
			len = (_bufSize + len) % _bufSize;// 如果len小于0，则将len取与之绝对值大的bufsize的值最接近0（可认为是相差最小的）的正数值
		_dataLock.unlock();
		return len;
	}

	public int getLeft() {
		int len = 0;
		_dataLock.lock();
		// Calls getLen while holding the lock, which works because a ReentrantLock can be locked
		// again by the same thread.
		len = _bufSize - getLen();
		_dataLock.unlock();
		return len;
	}

	public boolean pushData(byte buf[]) {
		// Unlike the other pushData this throws instead of returning false, including when the
		// data would leave no byte free.
		if (getLeft() <= buf.length) {
			LogUtil.e("DataBuffer::pushData", "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
            throw new RuntimeException("xxxx");

		}
		_dataLock.lock();
		if (_endPos + buf.length <= _bufSize) {
			System.arraycopy(buf, 0, _buf, _endPos, buf.length);
		} else {
			System.arraycopy(buf, 0, _buf, _endPos, _bufSize - _endPos);
			System.arraycopy(buf, _bufSize - _endPos, _buf, 0, buf.length - (_bufSize - _endPos));
		}
		// Example: size 8 and write 6; 3 bytes go to 6, 7 and 0, and the write position becomes 9
		// % 8 = 1.
		_endPos = (_endPos + buf.length) % _bufSize;
		_dataLock.unlock();
		return true;
	}

	public boolean pushData(final byte data[], int dpos, int len) {
		boolean result = false;
		// 缓冲区写满后读写位置重合会被当作空，因此至少保留一个字节
		if (getLeft() > len) {
			_dataLock.lock();
			// When _endPos + len equals _bufSize the else branch copies all len bytes in its first
			// copy and none in the second.
			if (_endPos + len < _bufSize) {
				System.arraycopy(data, dpos, this._buf, this._endPos, len);
			} else {
				System.arraycopy(data, dpos, _buf, _endPos, _bufSize - _endPos);
				System.arraycopy(data, dpos + _bufSize - _endPos, this._buf, 0, len - (_bufSize - _endPos));
			}
			_endPos = (_endPos + len) % _bufSize;
			_dataLock.unlock();
			result = true;
		}
		return result;
	}

	public int lookValue(int wpos) {
		// Peeks without consuming. It returns 0 when fewer than (wpos + 1) * 4 bytes are stored,
		// so a stored zero and too little data look alike. Bytes 01 02 00 00 read as 513.
		if (getLen() < (wpos + 1) * 4)
			return 0;
		int p = this._curPos + wpos * 4;
		return (_buf[p % _bufSize] & 0xFF) | (_buf[(p + 1) % _bufSize] & 0xFF) << 8
				| (_buf[(p + 2) % _bufSize] & 0xFF) << 16 | (_buf[(p + 3) % _bufSize] & 0xFF) << 24;
	}

	/**
	 * The same little-endian decode on a plain array, with no wrap and no length check.
	 */
	public static int getValue(byte[] s, int pos) {
		return (s[pos + 0] & 0xFF) | (s[pos + 1] & 0xFF) << 8 | (s[pos + 2] & 0xFF) << 16 | (s[pos + 3] & 0xFF) << 24;
	}

	public boolean erase(final int len) {
		boolean result = false;
		if (getLen() < len) {
			result = false;
		} else {
			_dataLock.lock();
			// Discards len bytes by moving only the read position. The write position is reduced
			// modulo the size, which matters after the isdata constructor left it at _bufSize.
			_curPos = (_curPos + len) % _bufSize;
			if (len > 0)
				_endPos %= _bufSize;
			_dataLock.unlock();
			result = true;
		}
		return result;
	}

	public boolean getData(final byte[] data) {
		boolean result = false;
		// Fails without change when data is null or asks for more bytes than are stored; a
		// zero-length array succeeds.
		if (data != null && getLen() >= data.length) {
			_dataLock.lock();
			if (_curPos + data.length <= _bufSize) {
				System.arraycopy(this._buf, _curPos, data, 0, data.length);
			} else {
				System.arraycopy(_buf, _curPos, data, 0, _bufSize - _curPos);
				System.arraycopy(_buf, 0, data, _bufSize - _curPos, data.length - (_bufSize - _curPos));
			}
			_curPos = (_curPos + data.length) % _bufSize;
			if (data.length > 0)
				_endPos %= _bufSize;
			_dataLock.unlock();
			result = true;
		}
		return result;
	}

	public boolean getRData(final byte[] data) {
		boolean result = false;
		if (getLen() >= data.length) {
			_dataLock.lock();
			// Takes the newest bytes: the window starts data.length bytes before the write
			// position, and the write position moves back to that start, removing them from the
			// end. With size 8, write 1 and 3 bytes, the start is 6.
			int start = (_endPos - data.length + _bufSize) % _bufSize;
			if (start + data.length <= _bufSize) {
				System.arraycopy(this._buf, start, data, 0, data.length);
			} else {
				System.arraycopy(_buf, start, data, 0, _bufSize - start);
				System.arraycopy(_buf, 0, data, _bufSize - start, data.length - (_bufSize - start));
			}
			_endPos = start;
			_dataLock.unlock();
			result = true;
		}
		return result;
	}

	public boolean getData(byte[] data, int dpos, int len) {
		boolean result = false;
		// Copies into data starting at dpos, wrapping the same way as getData(byte[]).
		if (getLen() >= len) {
			_dataLock.lock();
			if (_curPos + len <= _bufSize) {
				System.arraycopy(_buf, _curPos, data, dpos, len);
			} else {
				System.arraycopy(_buf, _curPos, data, dpos, _bufSize - _curPos);
				System.arraycopy(_buf, 0, data, dpos + _bufSize - _curPos, len - (_bufSize - _curPos));
			}

			_curPos = (_curPos + len) % _bufSize;
			if (len > 0)
				_endPos %= _bufSize;
			_dataLock.unlock();
			result = true;
		}
		return result;
	}
}
