// Small stand-in replacement of the Linphone SDK for this app (own code, written from the app's calls).
package org.linphone.core;

/** Credentials kept by the Core (this stand-in registers nowhere and is never challenged). */
public class AuthInfo {
	private final String username;
	private final String userid;
	private final String password;
	private final String ha1;
	private final String realm;
	private final String domain;

	AuthInfo(String username, String userid, String password, String ha1, String realm, String domain) {
		this.username = username;
		this.userid = userid;
		this.password = password;
		this.ha1 = ha1;
		this.realm = realm;
		this.domain = domain;
	}
}
