// Small stand-in replacement of the Linphone SDK for this app (own code, written from the app's calls).
package org.linphone.core;

/** Signalling of this stand-in is UDP only. */
public enum TransportType {
	/**
	 * The SDK's Tcp, Tls and Dtls values are absent.
	 */
	Udp
}
