// Small stand-in replacement of the Linphone SDK for this app (own code, written from the app's calls).
package org.linphone.core;

public class AccountParams {
	private Address identityAddress;
	private Address serverAddress;
	private boolean registerEnabled;

	AccountParams() {
	}

	public void setIdentityAddress(Address identityAddress) {
		this.identityAddress = identityAddress;
	}

	public void setServerAddress(Address serverAddress) {
		this.serverAddress = serverAddress;
	}

	public void setRegisterEnabled(boolean registerEnabled) {
		this.registerEnabled = registerEnabled;
	}
}
