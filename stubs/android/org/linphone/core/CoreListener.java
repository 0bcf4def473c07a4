// Small stand-in replacement of the Linphone SDK for this app (own code, written from the app's calls).
package org.linphone.core;

/**
 * Core callbacks. The Core calls them from iterate(), on the thread that calls iterate();
 * this stand-in fires onCallCreated, onCallStateChanged, onMessageReceived, onInfoReceived
 * and onDtmfReceived. Every method is a no-op by default.
 */
public interface CoreListener {
	default void onCallStateChanged(Core core, Call call, Call.State state, String message) {}
	default void onMessageReceived(Core core, ChatRoom room, ChatMessage message) {}
	default void onCallCreated(Core core, Call call) {}
	default void onGlobalStateChanged(Core core, GlobalState state, String message) {}
	default void onConfiguringStatus(Core core, ConfiguringState state, String message) {}
	default void onRegistrationStateChanged(Core core, ProxyConfig config, RegistrationState state, String message) {}
	default void onNotifyPresenceReceived(Core core, Friend friend) {}
	default void onNewSubscriptionRequested(Core core, Friend friend, String url) {}
	default void onAuthenticationRequested(Core core, AuthInfo authInfo, AuthMethod method) {}
	default void onCallLogUpdated(Core core, CallLog callLog) {}
	default void onNotifyReceived(Core core, Event event, String notifiedEvent, Content body) {}
	default void onSubscribeReceived(Core core, Event event, String subscribeEvent, Content body) {}
	default void onDtmfReceived(Core core, Call call, int dtmf) {}
	default void onMessageReceivedUnableDecrypt(Core core, ChatRoom room, ChatMessage message) {}
	default void onTransferStateChanged(Core core, Call transferred, Call.State state) {}
	default void onBuddyInfoUpdated(Core core, Friend friend) {}
	default void onCallStatsUpdated(Core core, Call call, CallStats stats) {}
	default void onInfoReceived(Core core, Call call, InfoMessage message) {}
	default void onSubscriptionStateChanged(Core core, Event event, SubscriptionState state) {}
	default void onNotifyPresenceReceivedForUriOrTel(Core core, Friend friend, String uriOrTel, PresenceModel model) {}
	default void onMessagesReceived(Core core, ChatRoom room, ChatMessage[] messages) {}
	default void onIsComposingReceived(Core core, ChatRoom room) {}
	default void onConferenceStateChanged(Core core, Conference conference, Conference.State state) {}
	default void onCallEncryptionChanged(Core core, Call call, boolean on, String authenticationToken) {}
	default void onPublishStateChanged(Core core, Event event, PublishState state) {}
	default void onChatRoomStateChanged(Core core, ChatRoom room, ChatRoom.State state) {}
	default void onFriendListCreated(Core core, FriendList friendList) {}
	default void onNetworkReachable(Core core, boolean reachable) {}
	default void onNotifySent(Core core, Event event, Content body) {}
	default void onPublishReceived(Core core, Event event, String publishEvent, Content body) {}
	default void onReferReceived(Core core, String referTo) {}
	default void onCallIdUpdated(Core core, String previousCallId, String currentCallId) {}
	default void onMessageWaitingIndicationChanged(Core core, Event event, MessageWaitingIndication indication) {}
	default void onNewAlertTriggered(Core core, Alert alert) {}
	default void onEcCalibrationAudioInit(Core core) {}
	default void onEcCalibrationAudioUninit(Core core) {}
	default void onEcCalibrationResult(Core core, EcCalibratorStatus status, int delayMs) {}
	default void onReactionRemoved(Core core, ChatRoom room, ChatMessage message, Address address) {}
	default void onFriendListRemoved(Core core, FriendList friendList) {}
	default void onSnapshotTaken(Core core, String filePath) {}
	default void onAudioDevicesListUpdated(Core core) {}
	default void onDefaultAccountChanged(Core core, Account account) {}
	default void onImeeUserRegistration(Core core, boolean status, String userId, String info) {}
	default void onAccountAdded(Core core, Account account) {}
	default void onVersionUpdateCheckResultReceived(Core core, VersionUpdateCheckResult result, String version, String url) {}
	default void onAccountRemoved(Core core, Account account) {}
	default void onRemainingNumberOfFileTransferChanged(Core core, int downloadCount, int uploadCount) {}
	default void onChatRoomEphemeralMessageDeleted(Core core, ChatRoom room) {}
	default void onConferenceInfoReceived(Core core, ConferenceInfo conferenceInfo) {}
	default void onCallSendMasterKeyChanged(Core core, Call call, String masterKey) {}
	default void onCallReceiveMasterKeyChanged(Core core, Call call, String masterKey) {}
	default void onPushNotificationReceived(Core core, String payload) {}
	default void onQrcodeFound(Core core, String result) {}
	default void onMessageSent(Core core, ChatRoom room, ChatMessage message) {}
	default void onNewMessageReaction(Core core, ChatRoom room, ChatMessage message, ChatMessageReaction reaction) {}
	default void onChatRoomRead(Core core, ChatRoom room) {}
	default void onChatRoomSessionStateChanged(Core core, ChatRoom room, Call.State state, String message) {}
	default void onChatRoomSubjectChanged(Core core, ChatRoom room) {}
	default void onAudioDeviceChanged(Core core, AudioDevice audioDevice) {}
	default void onAccountRegistrationStateChanged(Core core, Account account, RegistrationState state, String message) {}
	default void onPreviewDisplayErrorOccurred(Core core, int errorCode) {}
	default void onLogCollectionUploadProgressIndication(Core core, int offset, int total) {}
	default void onLogCollectionUploadStateChanged(Core core, Core.LogCollectionUploadState state, String info) {}
	default void onFirstCallStarted(Core core) {}
	default void onLastCallEnded(Core core) {}
	default void onCallGoclearAckSent(Core core, Call call) {}
}
