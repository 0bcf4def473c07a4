// Small stand-in replacement of the Linphone SDK for this app (own code, written from the app's calls).
package org.linphone.core;

/** An account made by Core.createAccount from its parameters. */
public class Account {
	private final AccountParams params;

	Account(AccountParams params) {
		this.params = params;
	}

	public AccountParams getParams() {
		return params;
	}
}
