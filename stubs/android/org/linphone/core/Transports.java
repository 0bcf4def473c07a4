// Small stand-in replacement of the Linphone SDK for this app (own code, written from the app's calls).
package org.linphone.core;

/** SIP ports of the Core: -1 picks a free port, 0 turns the transport off. Only UDP is served. */
public class Transports {
	private int udpPort = -1;
	private int tcpPort = 0;

	Transports() {
	}

	public int getUdpPort() {
		return udpPort;
	}

	public void setUdpPort(int udpPort) {
		this.udpPort = udpPort;
	}

	/**
	 * Stored but never read; unlike the SDK, this class has no getTcpPort and no TLS or DTLS
	 * ports.
	 */
	public void setTcpPort(int tcpPort) {
		this.tcpPort = tcpPort;
	}
}
