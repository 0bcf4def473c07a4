// Small stand-in replacement of the Linphone SDK for this app (own code, written from the app's calls).
package org.linphone.core;

public class CoreException extends Exception {
	public CoreException(String message) {
		super(message);
	}
}
