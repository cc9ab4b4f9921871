/*
 * Callback contract through which the TCP and UDP transports hand received packets and connection
 * status changes to their owner.
 */
package braderix.network;

public interface NetworkEvent {
	static enum TCPStat {
		TCP_STATUS_CONNECTING, TCP_STATUS_CONNECTED, TCP_STATUS_CONNECT_ERROR, TCP_STATUS_CONNECT_TIME_OUT, TCP_STATUS_DNS_ERROR
	};

	void onNetworkRecv(byte[] data, int iCount, int len, int uri);

	void onNetworkEvnet(TCPStat error);
}
