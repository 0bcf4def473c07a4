// Small stand-in replacement of the Linphone SDK for this app (own code, written from the app's calls).
package org.linphone.core;

import android.content.Context;

/** Makes the Core and the value objects the app asks for. */
public class Factory {
	private static final Factory INSTANCE = new Factory();
	private boolean debugMode;
	private String debugTag;

	private Factory() {
	}

	public static Factory instance() {
		return INSTANCE;
	}

	public void setDebugMode(boolean enable, String tag) {
		// Only keeps the values; the SDK turns on debug logging under the tag, and this stub
		// writes no logs.
		debugMode = enable;
		debugTag = tag;
	}

	/** The config paths are not read; the context gives the camera list. */
	public Core createCore(String configPath, String factoryConfigPath, Context context) {
		return new Core(context);
	}

	/** Returns null when the text is no sip: address. */
	public Address createAddress(String address) {
		return Address.parse(address);
	}

	public AuthInfo createAuthInfo(String username, String userid, String passwd, String ha1, String realm, String domain) {
		return new AuthInfo(username, userid, passwd, ha1, realm, domain);
	}

	public Content createContent() {
		return new Content();
	}

	/** Known names: qcif, cif, vga, 720p; any other gives 0x0 until set. */
	public VideoDefinition createVideoDefinitionFromName(String name) {
		switch (name) {
			case "qcif":
				return new VideoDefinition(name, 176, 144);
			case "cif":
				return new VideoDefinition(name, 352, 288);
			case "vga":
				return new VideoDefinition(name, 640, 480);
			case "720p":
				return new VideoDefinition(name, 1280, 720);
			default:
				return new VideoDefinition(name, 0, 0);
		}
	}
}
