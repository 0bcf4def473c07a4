// Small stand-in replacement of the Linphone SDK for this app (own code, written from the app's calls).
package org.linphone.core;

/** A text chat with one peer address; its messages travel as SIP MESSAGE. */
public class ChatRoom {
	/** Only named in listener signatures. */
	public enum State { Created }

	final Core core;
	private final Address peer;

	ChatRoom(Core core, Address peer) {
		this.core = core;
		this.peer = peer;
	}

	public Address getPeerAddress() {
		return peer;
	}

	/** An outgoing message from this core's identity; send() sends it. */
	public ChatMessage createMessage(String text) {
		return new ChatMessage(this, core.identity(), text);
	}
}
