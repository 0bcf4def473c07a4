// Small stand-in replacement of the Linphone SDK for this app (own code, written from the app's calls).
package org.linphone.core;

/** A message body: type/subtype (the Content-Type) and its text. */
public class Content {
	private String type = "text";
	private String subtype = "plain";
	private String text = "";

	Content() {
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSubtype() {
		return subtype;
	}

	public void setSubtype(String subtype) {
		this.subtype = subtype;
	}

	public String getUtf8Text() {
		return text;
	}

	public void setStringBuffer(String text) {
		this.text = text;
	}
}
