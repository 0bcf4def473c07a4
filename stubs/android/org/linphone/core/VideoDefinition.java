// Small stand-in replacement of the Linphone SDK for this app (own code, written from the app's calls).
package org.linphone.core;

/**
 * Unlike the SDK's VideoDefinition, this class offers no getName, getWidth or getHeight.
 */
public class VideoDefinition {
	private final String name;
	private int width;
	private int height;

	VideoDefinition(String name, int width, int height) {
		this.name = name;
		this.width = width;
		this.height = height;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}
}
