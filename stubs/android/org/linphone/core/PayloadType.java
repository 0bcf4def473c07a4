// Small stand-in replacement of the Linphone SDK for this app (own code, written from the app's calls).
package org.linphone.core;

/** A codec the Core offers in its SDP: mime type, clock rate and RTP payload number. */
public class PayloadType {
	private final String mimeType;
	private final int clockRate;
	private final int number;

	PayloadType(String mimeType, int clockRate, int number) {
		this.mimeType = mimeType;
		this.clockRate = clockRate;
		this.number = number;
	}

	public String getMimeType() {
		return mimeType;
	}

	/**
	 * Package-private here, while the SDK's getClockRate and getNumber are public.
	 */
	int getClockRate() {
		return clockRate;
	}

	int getNumber() {
		return number;
	}
}
