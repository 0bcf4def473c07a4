// Small stand-in replacement of the Linphone SDK for this app (own code, written from the app's calls).
package org.linphone.core;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** One SIP request or response as text (RFC 3261): start line, headers, body. */
final class SipMessage {
	/**
	 * Covers seven compact forms; RFC 3261 also defines e, k and s (Content-Encoding, Supported,
	 * Subject), which stay unexpanded here.
	 */
	private static final String COMPACT = "i=Call-ID f=From t=To v=Via m=Contact c=Content-Type l=Content-Length";

	String startLine;
	final List<String[]> headers = new ArrayList<>();
	String body = "";

	static SipMessage parse(String text) {
		int end = text.indexOf("\r\n\r\n");
		String head = end >= 0 ? text.substring(0, end) : text;
		SipMessage m = new SipMessage();
		m.body = end >= 0 ? text.substring(end + 4) : "";
		String[] lines = head.split("\r\n");
		m.startLine = lines[0];
		// A folded continuation line, which RFC 3261 allows, is not joined to its header: it is
		// dropped, or read as a header of its own if it holds a colon.
		for (int i = 1; i < lines.length; i++) {
			int colon = lines[i].indexOf(':');
			if (colon > 0) {
				m.add(full(lines[i].substring(0, colon).trim()), lines[i].substring(colon + 1).trim());
			}
		}
		return m;
	}

	private static String full(String name) {
		int i = name.length() == 1 ? COMPACT.indexOf(name.toLowerCase() + "=") : -1;
		return i < 0 ? name : COMPACT.substring(i + 2).split(" ")[0];
	}

	static SipMessage request(String method, String uri) {
		SipMessage m = new SipMessage();
		m.startLine = method + " " + uri + " SIP/2.0";
		return m;
	}

	SipMessage add(String name, String value) {
		headers.add(new String[] { name, value });
		return this;
	}

	String header(String name) {
		for (String[] h : headers) {
			if (h[0].equalsIgnoreCase(name)) {
				return h[1];
			}
		}
		return null;
	}

	boolean isResponse() {
		return startLine.startsWith("SIP/2.0 ");
	}

	int status() {
		return Integer.parseInt(startLine.split(" ")[1]);
	}

	/** The request's method, or for a response the method of its CSeq. */
	String method() {
		return isResponse() ? header("CSeq").split("\\s+")[1] : startLine.split(" ")[0];
	}

	/** The tag parameter of the From or To header, or null. */
	String tag(String header) {
		String v = header(header);
		int i = v == null ? -1 : v.indexOf(";tag=");
		return i < 0 ? null : v.substring(i + 5).split(";")[0];
	}

	/** A response to this request, copying the headers that tie it to the request. */
	SipMessage response(int code, String reason, String toTag) {
		SipMessage r = new SipMessage();
		r.startLine = "SIP/2.0 " + code + " " + reason;
		for (String[] h : headers) {
			String n = h[0].toLowerCase();
			if (n.equals("via") || n.equals("from") || n.equals("call-id") || n.equals("cseq")) {
				r.add(h[0], h[1]);
			} else if (n.equals("to")) {
				r.add("To", h[1].contains(";tag=") || toTag == null ? h[1] : h[1] + ";tag=" + toTag);
			}
		}
		return r;
	}

	byte[] toBytes() {
		StringBuilder sb = new StringBuilder(startLine).append("\r\n");
		for (String[] h : headers) {
			sb.append(h[0]).append(": ").append(h[1]).append("\r\n");
		}
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		sb.append("Content-Length: ").append(b.length).append("\r\n\r\n").append(body);
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}
}
