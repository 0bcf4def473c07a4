// Small stand-in replacement of the Linphone SDK for this app (own code, written from the app's calls).
package org.linphone.core;

/** One of the sound devices listed by Core.getAudioDevices (a plain stand-in: no sound is played). */
public class AudioDevice {
	private final String id;

	AudioDevice(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
