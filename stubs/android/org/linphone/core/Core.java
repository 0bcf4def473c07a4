// Small stand-in replacement of the Linphone SDK for this app (own code, written from the app's calls).
package org.linphone.core;

import android.content.Context;
import android.hardware.camera2.CameraManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * A small SIP user agent over UDP (RFC 3261 text messages) on this machine's loopback.
 * start() binds the socket; iterate() reads what arrived without waiting, answers it, and then
 * calls the listeners on the calling thread. Outgoing calls (INVITE with an SDP offer, CANCEL,
 * BYE, re-INVITE for pause/resume, INFO) are driven by {@link Call}; chat is SIP MESSAGE.
 * Media (cameras, windows, sound devices, gains) is a plain stand-in that only keeps values.
 */
public class Core {
	public enum LogCollectionUploadState { InProgress, Delivered, NotDelivered }

	private final Context context;
	private final List<CoreListener> listeners = new CopyOnWriteArrayList<>();
	private final Queue<Runnable> events = new ConcurrentLinkedQueue<>();
	private final Map<String, Call> calls = new ConcurrentHashMap<>();
	private final Map<String, ChatMessage> sentMessages = new ConcurrentHashMap<>();
	private final Map<String, ChatRoom> chatRooms = new HashMap<>();
	private final List<AuthInfo> authInfos = new ArrayList<>();
	private final List<Account> accounts = new ArrayList<>();
	private final List<ProxyConfig> proxyConfigs = new ArrayList<>();
	private final ByteBuffer inBuffer = ByteBuffer.allocate(65535);
	private final Random random = new Random();
	private DatagramChannel channel;
	private String hostPort;
	private volatile Call currentCall;
	private Address identity = Address.parse("sip:anonymous@127.0.0.1");
	private String userAgent = "Linphone";
	private Transports transports = new Transports();
	private PayloadType[] audioPayloadTypes = { new PayloadType("opus", 48000, 96),
			new PayloadType("PCMU", 8000, 0), new PayloadType("PCMA", 8000, 8), new PayloadType("G729", 8000, 18) };
	private PayloadType[] videoPayloadTypes = { new PayloadType("VP8", 90000, 96), new PayloadType("H264", 90000, 97) };
	private final AudioDevice[] audioDevices = { new AudioDevice("Android: Earpiece"),
			new AudioDevice("Android: Speaker"), new AudioDevice("Android: Microphone") };

	// Plain stand-in settings: kept, never acted on.
	private AudioDevice outputAudioDevice = audioDevices[0];
	private String videoDevice;
	private Object nativeVideoWindowId;
	private Object nativePreviewWindowId;
	private VideoDefinition preferredVideoDefinition;
	private float micGainDb, playbackGainDb, preferredFramerate;
	private int deviceRotation, inCallTimeout, maxCalls = 1;
	private boolean networkReachable = true, ipv6Enabled, chatEnabled, keepAliveEnabled, videoPreviewEnabled,
			videoCaptureEnabled, videoDisplayEnabled, videoSourceReuseEnabled;
	private String ring;
	private LogCollectionState logCollection = LogCollectionState.Disabled;
	private MediaEncryption mediaEncryption = MediaEncryption.None;
	private Account defaultAccount;
	private ProxyConfig defaultProxyConfig;

	Core(Context context) {
		this.context = context;
	}

	// ---- SIP transport ----

	/** Binds the UDP socket (once) on the loopback, on the Transports' UDP port or a free one. */
	public synchronized void start() {
		if (channel != null) {
			return;
		}
		try {
			DatagramChannel ch = DatagramChannel.open();
			int port = transports.getUdpPort();
			// A UDP port of 0 here binds any free port, whereas the SDK treats 0 as disabled and
			// -1 as a random port.
			ch.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port > 0 ? port : 0));
			ch.configureBlocking(false);
			InetSocketAddress local = (InetSocketAddress) ch.getLocalAddress();
			hostPort = local.getAddress().getHostAddress() + ":" + local.getPort();
			channel = ch;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Closes the UDP socket; the core sends and receives nothing more. */
	public synchronized void stop() {
		if (channel == null) {
			return;
		}
		try {
			channel.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		channel = null;
	}

	/** Handles every datagram waiting on the socket, then calls the listeners for what happened. */
	public void iterate() {
		synchronized (this) {
			try {
				SocketAddress from;
				while (channel != null && (from = channel.receive(inBuffer)) != null) {
					inBuffer.flip();
					String text = StandardCharsets.UTF_8.decode(inBuffer).toString();
					inBuffer.clear();
					try {
						received(SipMessage.parse(text), (InetSocketAddress) from);
					} catch (RuntimeException e) {
						// not a SIP message this agent understands: dropped
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Runnable event;
		while ((event = events.poll()) != null) {
			event.run();
		}
	}

	private void received(SipMessage m, InetSocketAddress from) {
		String callId = m.header("Call-ID");
		Call call = calls.get(callId);
		if (m.isResponse()) {
			if (call != null && m.method().equals("INVITE")) {
				call.onInviteResponse(m);
			} else if (m.method().equals("MESSAGE") && m.status() >= 200) {
				ChatMessage sent = sentMessages.remove(callId);
				if (sent != null) {
					sent.setState(m.status() < 300 ? ChatMessage.State.Delivered : ChatMessage.State.NotDelivered);
				}
			}
			return;
		}
		switch (m.method()) {
			case "ACK":
				return;
			case "BYE":
				send(call != null ? m.response(200, "OK", null) : m.response(481, "Call/Transaction Does Not Exist", null), from);
				if (call != null) {
					call.remoteHangUp();
				}
				return;
			case "INVITE":
				// An INVITE outside a known call is always refused with 486; unlike the SDK, this
				// stub never rings with an incoming call.
				if (call == null) {
					send(m.response(486, "Busy Here", token()), from);
				} else {
					send(call.answerReinvite(m), from);
				}
				return;
			case "MESSAGE": {
				send(m.response(200, "OK", token()), from);
				Address sender = Address.parse(m.header("From"));
				ChatRoom room = getChatRoom(sender);
				ChatMessage message = new ChatMessage(room, sender, m.body);
				notifyListeners(l -> l.onMessageReceived(this, room, message));
				return;
			}
			case "INFO": {
				send(call != null ? m.response(200, "OK", null) : m.response(481, "Call/Transaction Does Not Exist", null), from);
				if (call != null) {
					InfoMessage info = new InfoMessage();
					Content content = new Content();
					String[] type = String.valueOf(m.header("Content-Type")).split(";")[0].trim().split("/");
					content.setType(type[0]);
					content.setSubtype(type.length > 1 ? type[1] : "");
					content.setStringBuffer(m.body);
					info.setContent(content);
					notifyListeners(l -> l.onInfoReceived(this, call, info));
				}
				return;
			}
			case "OPTIONS":
				send(m.response(200, "OK", null), from);
				return;
			case "CANCEL":
				send(m.response(481, "Call/Transaction Does Not Exist", null), from);
				return;
			default:
				send(m.response(501, "Not Implemented", null), from);
		}
	}

	void send(SipMessage m, InetSocketAddress to) {
		DatagramChannel ch = channel;
		if (ch == null) {
			return;
		}
		try {
			// Each datagram goes out once, and send keeps no copy for a UDP retransmission as the
			// SDK's transactions do.
			ch.send(ByteBuffer.wrap(m.toBytes()), to);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	static InetSocketAddress destination(Address a) {
		return new InetSocketAddress(a.getDomain(), a.getPort() > 0 ? a.getPort() : 5060);
	}

	/** A new request with the headers every request of this agent carries. */
	SipMessage request(String method, String uri, String from, String to, String callId, int cseq) {
		return SipMessage.request(method, uri)
				.add("Via", "SIP/2.0/UDP " + hostPort + ";rport;branch=z9hG4bK" + token())
				.add("Max-Forwards", "70").add("From", from).add("To", to).add("Call-ID", callId)
				.add("CSeq", cseq + " " + method)
				.add("Contact", contact())
				.add("User-Agent", userAgent);
	}

	String contact() {
		return "<sip:" + identity.getUsername() + "@" + hostPort + ">";
	}

	String token() {
		return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
	}

	String newCallId() {
		return token() + "@" + hostPort.substring(0, hostPort.lastIndexOf(':'));
	}

	Address identity() {
		return identity;
	}

	/** The SDP offer/answer: one m= line per enabled media kind with the enabled payload types. */
	String sdp(CallParams params, String direction, int version) {
		String ip = hostPort.substring(0, hostPort.lastIndexOf(':'));
		StringBuilder sb = new StringBuilder("v=0\r\no=" + identity.getUsername() + " 1 " + version + " IN IP4 " + ip
				+ "\r\ns=Talk\r\nc=IN IP4 " + ip + "\r\nt=0 0\r\n");
		if (params.audioEnabled) {
			media(sb, "audio", 7078, audioPayloadTypes, direction);
		}
		if (params.videoEnabled) {
			media(sb, "video", 9078, videoPayloadTypes, direction);
		}
		if (params.realtimeTextEnabled) {
			media(sb, "text", 11078, new PayloadType[] { new PayloadType("t140", 1000, 98) }, direction);
		}
		return sb.toString();
	}

	private static void media(StringBuilder sb, String kind, int port, PayloadType[] types, String direction) {
		StringBuilder numbers = new StringBuilder();
		StringBuilder maps = new StringBuilder();
		for (PayloadType t : types) {
			if (t != null) {
				numbers.append(' ').append(t.getNumber());
				maps.append("a=rtpmap:").append(t.getNumber()).append(' ').append(t.getMimeType()).append('/')
						.append(t.getClockRate()).append("\r\n");
			}
		}
		if (numbers.length() > 0) {
			sb.append("m=").append(kind).append(' ').append(port).append(" RTP/AVP").append(numbers).append("\r\n")
					.append(maps).append("a=").append(direction).append("\r\n");
		}
	}

	/** Queues a call of every listener, made by the next iterate(). */
	void notifyListeners(Consumer<CoreListener> callback) {
		events.add(() -> {
			for (CoreListener l : listeners) {
				try {
					callback.accept(l);
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		});
	}

	void queue(Runnable event) {
		events.add(event);
	}

	void setCurrentCall(Call call) {
		currentCall = call;
	}

	void callGone(Call call, boolean forget) {
		if (currentCall == call) {
			currentCall = null;
		}
		if (forget) {
			calls.remove(call.callId);
		}
	}

	// ---- calls and chat ----

	public void addListener(CoreListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(CoreListener listener) {
		listeners.remove(listener);
	}

	public CallParams createCallParams(Call call) {
		// The call argument is ignored and plain defaults come back, whereas the SDK copies the
		// given call's current parameters.
		return new CallParams();
	}

	/** Sends an INVITE to the address's host and port; returns null when the core is not started. */
	public Call inviteAddressWithParams(Address address, CallParams params) {
		synchronized (this) {
			if (channel == null || address == null) {
				return null;
			}
			Call call = new Call(this, address, params);
			calls.put(call.callId, call);
			currentCall = call;
			notifyListeners(l -> l.onCallCreated(this, call));
			call.invite();
			return call;
		}
	}

	/** The running call; a paused call is not current. */
	public Call getCurrentCall() {
		return currentCall;
	}

	public void terminateAllCalls() {
		for (Call call : calls.values()) {
			call.terminate();
		}
	}

	public InfoMessage createInfoMessage() {
		return new InfoMessage();
	}

	/** Accepts a full SIP URI or a bare user name at the identity's domain. */
	public Address interpretUrl(String url) {
		Address a = Address.parse(url);
		return a != null ? a : Address.parse("sip:" + url + "@" + identity.getDomain());
	}

	public synchronized ChatRoom getChatRoom(Address peer) {
		String key = peer.asStringUriOnly();
		ChatRoom room = chatRooms.get(key);
		if (room == null) {
			room = new ChatRoom(this, peer);
			chatRooms.put(key, room);
		}
		return room;
	}

	/** Sends a chat message as a SIP MESSAGE outside any dialog. */
	synchronized void sendChatMessage(ChatMessage message, Address to) {
		if (channel == null) {
			message.setState(ChatMessage.State.NotDelivered);
			return;
		}
		String callId = newCallId();
		SipMessage m = request("MESSAGE", to.asStringUriOnly(), "<" + identity.asStringUriOnly() + ">;tag=" + token(),
				"<" + to.asStringUriOnly() + ">", callId, 1).add("Content-Type", "text/plain;charset=UTF-8");
		m.body = message.getTextContent();
		sentMessages.put(callId, message);
		message.setState(ChatMessage.State.InProgress);
		send(m, destination(to));
	}

	public void enableChat() { chatEnabled = true; }

	// ---- identity, accounts ----

	public void setPrimaryContact(String contact) {
		Address a = Address.parse(contact);
		if (a != null) {
			identity = a;
		}
	}

	public void setUserAgent(String name, String version) {
		userAgent = version == null || version.isEmpty() ? name : name + "/" + version;
	}

	public Transports getTransports() { return transports; }
	public void setTransports(Transports transports) { this.transports = transports; }
	public AccountParams createAccountParams() { return new AccountParams(); }
	public Account createAccount(AccountParams params) throws CoreException { return new Account(params); }
	public void setDefaultAccount(Account account) { defaultAccount = account; }
	public void clearAccounts() { accounts.clear(); defaultAccount = null; }
	public ProxyConfig createProxyConfig() { return new ProxyConfig(); }
	public int addProxyConfig(ProxyConfig config) { proxyConfigs.add(config); return 0; }
	public void setDefaultProxyConfig(ProxyConfig config) { defaultProxyConfig = config; }
	public void clearProxyConfig() { proxyConfigs.clear(); defaultProxyConfig = null; }
	public void addAuthInfo(AuthInfo info) { authInfos.add(info); }
	public void clearAllAuthInfo() { authInfos.clear(); }
	/**
	 * Empty: this stub keeps no call log, whereas the SDK deletes its stored call history.
	 */
	public void clearCallLogs() { }
	public void setMaxCalls(int max) { maxCalls = max; }
	public void setInCallTimeout(int seconds) { inCallTimeout = seconds; }
	/**
	 * Only stored here; the SDK also fires onNetworkReachable on a change.
	 */
	public void setNetworkReachable(boolean reachable) { networkReachable = reachable; }
	public boolean isNetworkReachable() { return networkReachable; }
	public void setKeepAliveEnabled(boolean enabled) { keepAliveEnabled = enabled; }
	public void setIpv6Enabled(boolean enabled) { ipv6Enabled = enabled; }
	public void enableLogCollection(LogCollectionState state) { logCollection = state; }
	public void setMediaEncryption(MediaEncryption encryption) { mediaEncryption = encryption; }

	// ---- codecs ----

	public PayloadType[] getAudioPayloadTypes() { return audioPayloadTypes.clone(); }
	public void setAudioPayloadTypes(PayloadType[] types) { audioPayloadTypes = types.clone(); }
	public PayloadType[] getVideoPayloadTypes() { return videoPayloadTypes.clone(); }
	public void setVideoPayloadTypes(PayloadType[] types) { videoPayloadTypes = types.clone(); }

	// ---- media: plain stand-in ----

	/** The device's cameras, then a static picture, so the list is never empty. */
	public String[] getVideoDevicesList() {
		List<String> list = new ArrayList<>();
		if (context != null) {
			try {
				CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
				for (String id : manager.getCameraIdList()) {
					list.add("Android" + id);
				}
				if (list.isEmpty()) {
					for (int i = 0; i < android.hardware.Camera.getNumberOfCameras(); i++) {
						list.add("Android" + i);
					}
				}
			} catch (Exception e) {
				// no camera service: only the static picture
			}
		}
		list.add("StaticImage: Static picture");
		return list.toArray(new String[0]);
	}

	public void setVideoDevice(String device) { videoDevice = device; }
	public String getVideoDevice() { return videoDevice; }
	public void setNativeVideoWindowId(Object window) { nativeVideoWindowId = window; }
	public Object getNativeVideoWindowId() { return nativeVideoWindowId; }
	public void setNativePreviewWindowId(Object window) { nativePreviewWindowId = window; }
	public Object getNativePreviewWindowId() { return nativePreviewWindowId; }
	public void setDeviceRotation(int rotation) { deviceRotation = rotation; }
	public void setVideoPreviewEnabled(boolean enabled) { videoPreviewEnabled = enabled; }
	public void setVideoCaptureEnabled(boolean enabled) { videoCaptureEnabled = enabled; }
	public void setVideoDisplayEnabled(boolean enabled) { videoDisplayEnabled = enabled; }
	public void setVideoSourceReuseEnabled(boolean enabled) { videoSourceReuseEnabled = enabled; }
	public void setPreferredVideoDefinition(VideoDefinition definition) { preferredVideoDefinition = definition; }
	public void setPreferredFramerate(float fps) { preferredFramerate = fps; }
	public void setMicGainDb(float db) { micGainDb = db; }
	public void setPlaybackGainDb(float db) { playbackGainDb = db; }
	public void setRing(String path) { ring = path; }
	public AudioDevice[] getAudioDevices() { return audioDevices.clone(); }
	public void setOutputAudioDevice(AudioDevice device) { outputAudioDevice = device; }
	public AudioDevice getOutputAudioDevice() { return outputAudioDevice; }
}
