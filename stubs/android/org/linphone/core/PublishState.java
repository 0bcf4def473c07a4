// Small stand-in replacement of the Linphone SDK for this app (own code, written from the app's calls).
package org.linphone.core;

/** Only named in listener signatures; this stand-in never reports it. */
public enum PublishState {
	/**
	 * The SDK's Progress, Ok, Error, Expiring and Cleared states are absent.
	 */
	None
}
