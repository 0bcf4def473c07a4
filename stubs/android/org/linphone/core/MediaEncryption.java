// Small stand-in replacement of the Linphone SDK for this app (own code, written from the app's calls).
package org.linphone.core;

/** This stand-in carries no media, so only None is offered. */
public enum MediaEncryption {
	/**
	 * The SDK's SRTP, ZRTP and DTLS values are absent here.
	 */
	None
}
