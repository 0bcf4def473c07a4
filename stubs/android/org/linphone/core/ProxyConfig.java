// Small stand-in replacement of the Linphone SDK for this app (own code, written from the app's calls).
package org.linphone.core;

public class ProxyConfig {
	private Address identityAddress;
	private String serverAddr;

	ProxyConfig() {
	}

	public void setIdentityAddress(Address identityAddress) {
		this.identityAddress = identityAddress;
	}

	public int setServerAddr(String serverAddr) {
		this.serverAddr = serverAddr;
		// Always 0 here, with no check; the SDK returns -1 for an invalid address.
		return 0;
	}
}
