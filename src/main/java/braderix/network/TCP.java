/*
 * Runs a TCP client on its own thread that resolves the host, connects, and reads the stream in
 * chunks of up to 2048 bytes. Each chunk is decrypted with the receive-side RC4 once a key is set,
 * then passed to proceRecv. proceRecv collects the bytes in a DataBuffer and cuts out complete
 * length-prefixed packets, handing each to the NetworkEvent listener with its uri. The _running
 * flag is shared between the reader thread and closeSocket, which clears it so a later read
 * failure ends the loop without reporting a timeout.
 */
package braderix.network;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

import braderix.encrypt.RC4;
import braderix.pack.DataBuffer;
import braderix.utils.LogUtil;

public class TCP extends Thread {
	private Socket _tcpSocket = null;
	private NetworkEvent _event = null;
	private String _host = null;
	private int _port = 0;
	private boolean _running = true;
	private InputStream _recv = null;
	private DataBuffer _buf = null;
	private RC4 _sendRC4 = null;
	private RC4 _recvRC4 = null;
	/**
	 * Largest length value seen at the head of the buffer; it is only logged.
	 */
	private int _max = 0;

	public TCP(String host, int port, NetworkEvent event,int bufSize) {
		_host = new String(host);
		_port = port;
		_event = event;

		try {
			_buf = new DataBuffer(bufSize);
		} catch (Exception e) {
			_buf = null;
			e.printStackTrace();
		}
	}

	public TCP(String host, int port, NetworkEvent event, byte[] buf) {
		_host = new String(host);
		_port = port;
		_event = event;
		_buf = new DataBuffer(buf, false);
	}

	/**
	 * Closes any earlier socket, then starts a new thread running run(). If the buffer could not
	 * be created, run returns without raising any event.
	 */
	public void connect() {
		if (_tcpSocket != null) {
			try {
				_tcpSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			_tcpSocket = null;
		}
		_running = true;
		new Thread(this).start();
	}

	public void run() {
		// A lookup failure has already been reported as TCP_STATUS_DNS_ERROR inside getServerIP.
		String ip = getServerIP(_host);
		if (ip == null) {
			return;
		}
		if (_buf == null) {
			return;
		}

		try {
			_tcpSocket = new Socket(_host, _port);
		} catch (SocketException e) {
			_event.onNetworkEvnet(NetworkEvent.TCPStat.TCP_STATUS_CONNECT_ERROR);
			e.printStackTrace();
			return;
		} catch (IOException e) {
			_event.onNetworkEvnet(NetworkEvent.TCPStat.TCP_STATUS_CONNECT_ERROR);
			e.printStackTrace();
			return;
		}
		_event.onNetworkEvnet(NetworkEvent.TCPStat.TCP_STATUS_CONNECTED);

		try {
			_recv = _tcpSocket.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
		}

		while (_running) {
			byte[] buf = new byte[2048];
			int readLen = 0;
			try {
				// Blocks until data arrives; -1 means the peer closed the stream.
				readLen = _recv.read(buf, 0, buf.length);
				if (readLen > 0) {
					if (_running) {
						if (_recvRC4 != null) {
							// Only the readLen bytes actually read are decrypted, and the result
							// replaces buf so proceRecv sees plaintext.
							buf = _recvRC4.doRc4(buf, 0, readLen).clone();
						}
						proceRecv(buf, 0, readLen);
					}
				} else if (readLen < 0) {
					// When _running is false, closeSocket closed the stream on purpose, so no
					// timeout is reported.
					if (_running) {
						_event.onNetworkEvnet(NetworkEvent.TCPStat.TCP_STATUS_CONNECT_TIME_OUT);
					}
					return;
				}
			} catch (IOException e) {
				e.printStackTrace();
				if (_running) {
					_event.onNetworkEvnet(NetworkEvent.TCPStat.TCP_STATUS_CONNECT_TIME_OUT);
				}
				return;
			}
		}
	}

	/**
	 * Each packet starts with an 8-byte header whose first value is the total packet length and
	 * whose second is the uri. For example, with 30 bytes buffered and a head length of 20, one
	 * 20-byte packet is delivered and 10 bytes remain. The loop then waits unless the next length
	 * is at most 10.
	 */
	public void proceRecv(byte[] data, int offset, int len) { 
		_buf.pushData(data, offset, len);
		int packLen = 0;
		int uri = 0;
		while (true) {
			if (_max < _buf.lookValue(0)) {
				_max = _buf.lookValue(0);
			}
			// Nothing can be parsed until a whole 8-byte header is buffered.
			if (_buf.getLen() < 8) {
				break;
			}
			if (_buf.lookValue(0) > _buf.getLen()) {
				break;
			}
			
			packLen = _buf.lookValue(0);
			// A length below the header size cannot be framed, so reading stops and a connect
			// error is reported.
			if (packLen < 8) {
				LogUtil.e("TCP Recv", "bad packet len = " + packLen);
				_running = false;
				_event.onNetworkEvnet(NetworkEvent.TCPStat.TCP_STATUS_CONNECT_ERROR);
				break;
			}
			byte[] packAge = new byte[packLen];
			// The uri is peeked before getData removes the packet from the buffer.
			uri = _buf.lookValue(1);
			_buf.getData(packAge);

			_event.onNetworkRecv(packAge, 0, packAge.length, uri);
			LogUtil.d("TCP Recv", "recv uri = " + uri + "; len = " + packAge.length
					+ " ; MaxLen = " + _max);
		}

	}

	/**
	 * Clears _running before closing so the blocked read in run() exits quietly. It then sleeps
	 * one second to give that thread time to finish.
	 */
	public void closeSocket() {
		_running = false;
		try {
			if (_tcpSocket != null) {
				_tcpSocket.getInputStream().close();
				_tcpSocket.close();
			}
			_tcpSocket = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			Thread.sleep(1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the bytes as given, without applying the send-side RC4.
	 */
	public void sendData(byte[] data, int pos, int len) {
		if (_tcpSocket != null) {
			try {
				_tcpSocket.getOutputStream().write(data, pos, len);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * When a key is set, the whole array is encrypted before it is written.
	 */
	public void sendData(byte[] data) {
		if (_tcpSocket != null) {
			try {
				if (_sendRC4 != null) {
					data = _sendRC4.doRc4(data).clone();
				}
				_tcpSocket.getOutputStream().write(data, 0, data.length);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the textual address, or null after reporting TCP_STATUS_DNS_ERROR.
	 */
	public String getServerIP(String url) {
		InetAddress addr;
		try {
			addr = InetAddress.getByName(url);
		} catch (UnknownHostException e) {
			_event.onNetworkEvnet(NetworkEvent.TCPStat.TCP_STATUS_DNS_ERROR);
			return null;
		}
		return addr.getHostAddress();
	}

	/**
	 * Each direction gets its own RC4 instance, seeded with the same key.
	 */
	public void setEncKey(byte[] key, int len) {
		_sendRC4 = new RC4();
		_recvRC4 = new RC4();
		_sendRC4.setKey(key);
		_recvRC4.setKey(key);
	}

	public boolean isEncrypto() {
		if (_sendRC4 != null && _recvRC4 != null) {
			return true;
		}
		return false;
	}
}
