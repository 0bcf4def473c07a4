// Small stand-in replacement of the Linphone SDK for this app (own code, written from the app's calls).
package org.linphone.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A text message of a ChatRoom, sent by send() or received through CoreListener.onMessageReceived. */
public class ChatMessage {
	/**
	 * Only four states here; the SDK also has others, such as DeliveredToUser and Displayed, which
	 * this stub never reports.
	 */
	public enum State { Idle, InProgress, Delivered, NotDelivered }

	private final ChatRoom room;
	private final Address from;
	private final String text;
	private final List<ChatMessageListener> listeners = new CopyOnWriteArrayList<>();
	private volatile State state = State.Idle;

	ChatMessage(ChatRoom room, Address from, String text) {
		this.room = room;
		this.from = from;
		this.text = text;
	}

	public void addListener(ChatMessageListener listener) {
		listeners.add(listener);
	}

	public void send() {
		room.core.sendChatMessage(this, room.getPeerAddress());
	}

	public Address getFromAddress() {
		return from;
	}

	public String getTextContent() {
		return text;
	}

	public State getState() {
		return state;
	}

	/** The listeners hear of the change at the next Core.iterate(). */
	void setState(State s) {
		state = s;
		room.core.queue(() -> {
			for (ChatMessageListener l : listeners) {
				l.onMsgStateChanged(this, s);
			}
		});
	}
}
