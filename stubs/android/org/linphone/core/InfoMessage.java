// Small stand-in replacement of the Linphone SDK for this app (own code, written from the app's calls).
package org.linphone.core;

/** The headers and body of a SIP INFO, sent by Call.sendInfoMessage or heard by onInfoReceived. */
public class InfoMessage {
	final java.util.LinkedHashMap<String, String> headers = new java.util.LinkedHashMap<>();
	private Content content;

	InfoMessage() {
	}

	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	public String getHeader(String name) {
		return headers.get(name);
	}

	public Content getContent() {
		return content;
	}

	public void setContent(Content content) {
		this.content = content;
	}
}
