// Small stand-in replacement of the Linphone SDK for this app (own code, written from the app's calls).
package org.linphone.core;

/** What an outgoing call offers: media kinds and custom headers put into the INVITE. */
public class CallParams {
	boolean audioEnabled = true;
	boolean videoEnabled;
	boolean realtimeTextEnabled;
	final java.util.LinkedHashMap<String, String> customHeaders = new java.util.LinkedHashMap<>();

	CallParams() {
	}

	public void setAudioEnabled(boolean enabled) {
		audioEnabled = enabled;
	}

	public void setVideoEnabled(boolean enabled) {
		videoEnabled = enabled;
	}

	public void setRealtimeTextEnabled(boolean enabled) {
		realtimeTextEnabled = enabled;
	}

	public void addCustomHeader(String name, String value) {
		customHeaders.put(name, value);
	}
}
