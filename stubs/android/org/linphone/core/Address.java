// Small stand-in replacement of the Linphone SDK for this app (own code, written from the app's calls).
package org.linphone.core;

/**
 * A SIP address: {@code ["Name"] <sip:user@host[:port][;params]>}. Parsed from the strings the app
 * builds and from the From/To/Contact headers of received messages.
 */
public class Address {
	private String displayName;
	private String username;
	private String domain;
	private int port;
	private String uriParams = "";

	private Address() {
	}

	/** Returns null when the text holds no sip: URI. */
	static Address parse(String text) {
		if (text == null) {
			return null;
		}
		String s = text.trim();
		Address a = new Address();
		int lt = s.indexOf('<');
		if (lt >= 0) {
			int gt = s.indexOf('>', lt);
			if (gt < 0) {
				return null;
			}
			String name = s.substring(0, lt).trim().replace("\"", "");
			a.displayName = name.isEmpty() ? null : name;
			s = s.substring(lt + 1, gt);
		}
		if (s.startsWith("sips:")) {
			// The secure scheme is not kept, since asStringUriOnly always writes sip:, while the
			// SDK's Address remembers that an address was sips.
			s = s.substring(5);
		} else if (s.startsWith("sip:")) {
			s = s.substring(4);
		} else {
			return null;
		}
		int semi = s.indexOf(';');
		if (semi >= 0) {
			a.uriParams = s.substring(semi);
			s = s.substring(0, semi);
		}
		int at = s.lastIndexOf('@');
		if (at >= 0) {
			a.username = s.substring(0, at);
			s = s.substring(at + 1);
		}
		int colon = s.lastIndexOf(':');
		if (colon > 0 && s.indexOf(']') < colon) {
			try {
				a.port = Integer.parseInt(s.substring(colon + 1));
			} catch (NumberFormatException e) {
				return null;
			}
			s = s.substring(0, colon);
		}
		if (s.isEmpty()) {
			return null;
		}
		a.domain = s;
		return a;
	}

	public String getUsername() {
		return username;
	}

	public String getDomain() {
		return domain;
	}

	/** 0 when the address names no port. */
	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setTransport(TransportType transport) {
		uriParams = uriParams.replaceAll(";transport=[^;]*", "") + ";transport=" + transport.name().toLowerCase(java.util.Locale.US);
	}

	public String asStringUriOnly() {
		return "sip:" + (username != null ? username + "@" : "") + domain + (port > 0 ? ":" + port : "") + uriParams;
	}

	public String asString() {
		return (displayName != null ? "\"" + displayName + "\" " : "") + "<" + asStringUriOnly() + ">";
	}

	@Override
	public String toString() {
		return asString();
	}
}
