// Small stand-in replacement of the Linphone SDK for this app (own code, written from the app's calls).
package org.linphone.core;

/** Callbacks of one ChatMessage; this stand-in fires onMsgStateChanged. All are no-ops by default. */
public interface ChatMessageListener {
	default void onFileTransferProgressIndication(ChatMessage message, Content content, int offset, int total) {}
	default void onMsgStateChanged(ChatMessage message, ChatMessage.State state) {}
	default void onFileTransferTerminated(ChatMessage message, Content content) {}
	default Buffer onFileTransferSend(ChatMessage message, Content content, int offset, int size) { return null; }
	default void onFileTransferRecv(ChatMessage message, Content content, Buffer buffer) {}
	default void onNewMessageReaction(ChatMessage message, ChatMessageReaction reaction) {}
	default void onEphemeralMessageDeleted(ChatMessage message) {}
	default void onParticipantImdnStateChanged(ChatMessage message, ParticipantImdnState state) {}
	default void onEphemeralMessageTimerStarted(ChatMessage message) {}
	default void onReactionRemoved(ChatMessage message, Address address) {}
	default void onFileTransferSendChunk(ChatMessage message, Content content, int offset, int size, Buffer buffer) {}
}
