/*
 * Sends datagrams to one server address and port from a local socket bound to port 3452, and
 * receives on a thread started by connect. A received datagram longer than 4 bytes from the
 * server's address goes to the NetworkEvent listener with a uri read from bytes 4–7. Datagrams
 * from any other address are logged and dropped. closeSocket clears _running and closes the
 * socket, which unblocks receive and ends the loop.
 */
package braderix.network;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import braderix.utils.LogUtil;

public class UDP extends Thread {
	private DatagramSocket _udpSock = null;
	final int BIND_PORT = 3452;
	private String _ipServer = null;
	private int _portServer = 0;
	private NetworkEvent _event =null ;
	InetAddress _serverAddr = null ;
	private boolean _running = false;

	public UDP(String ip, int port, NetworkEvent event) {
		try {
			// If binding fails, the socket stays null: connect then returns false and sendData
			// sends nothing.
			_udpSock =  new DatagramSocket(BIND_PORT);
		} catch (SocketException e1) {
			e1.printStackTrace();
		}
		_ipServer =  new String (ip);
		_portServer = port;
		_event = event;

		try {
			_serverAddr = InetAddress.getByName(_ipServer);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
	}

	public void sendData(byte[] data) {
		// Resolution is retried here if it failed in the constructor.
		if (_serverAddr == null) {
			try {
				_serverAddr = InetAddress.getByName(_ipServer);
			} catch (UnknownHostException e) {
				e.printStackTrace();
				return;
			}
		}
		DatagramPacket pack = new DatagramPacket(data, data.length,
				_serverAddr, _portServer);
		try {
			if (_udpSock != null) {
				_udpSock.send(pack);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false without starting the thread when the socket could not be bound. A Thread
	 * object can only be started once.
	 */
	public boolean connect() {
		boolean started = true;
		if (_udpSock == null) {
			started = false;
		} else {
			_running = true;
			this.start();
		}

		return started;
	}

	public void run() {
		if (_event == null) {
			return;
		}
		if (_udpSock == null) {
			return;
		}
		while (_running) {
			byte[] data = new byte[2048];
			DatagramPacket pack = new DatagramPacket(data, data.length);

			try {
				_udpSock.receive(pack);
			} catch (IOException e) {
				e.printStackTrace();
				// Closing the socket from closeSocket makes receive throw, and this check turns
				// that into a normal exit. Other errors just retry the receive.
				if (_udpSock == null || _udpSock.isClosed()) {
					return;
				}
				continue;
			}
			if (_udpSock == null) {
				return;
			}
			if (pack.getAddress().equals(_serverAddr) && pack.getLength() > 4) {
				int uri = getURI(pack.getData(), pack.getOffset());
				_event.onNetworkRecv(pack.getData(), pack.getOffset(),
						pack.getLength(), uri);
			} else {
				LogUtil.e("UDP Recv", "Error Addr" + pack.getAddress().getHostAddress());
			}
		}
	}

	/**
	 * Little-endian int at offset+4. For example, bytes 0x01 0x02 0x00 0x00 give 0x0201 = 513.
	 */
	int getURI(byte[] data, int offset) {
		return ((((data[offset + 0 + 4]) & 0xFF) | (((data[offset + 1 + 4]) & 0xFF) << 8)
				| (((data[offset + 2 + 4]) & 0xFF) << 16) | (((data[offset + 3 + 4]) & 0xFF) << 24)));
	}

	public void closeSocket() {
		_running = false;
		if (_udpSock != null) {
			_udpSock.close();
		}
		_udpSock = null;
		try {
			Thread.sleep(1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
