// Small stand-in replacement of the Linphone SDK for this app (own code, written from the app's calls).
package org.linphone.core;

import java.net.InetSocketAddress;
import java.util.Map;

/**
 * One outgoing call and its SIP dialog. Its state changes reach the Core's listeners
 * (onCallStateChanged) at the next iterate():
 * OutgoingInit, OutgoingProgress (100), OutgoingEarlyMedia (180/183), Connected and StreamsRunning (200),
 * Pausing/Paused and Resuming/StreamsRunning (re-INVITE), End (BYE or CANCEL, either side) or
 * Error (failure response), then Released.
 */
public class Call {
	/**
	 * Only outgoing-call states exist here; the SDK's Call.State also has Idle, IncomingReceived,
	 * PausedByRemote, Updating, UpdatedByRemote and others.
	 */
	public enum State {
		OutgoingInit, OutgoingProgress, OutgoingEarlyMedia, Connected, StreamsRunning,
		Pausing, Paused, Resuming, Error, End, Released
	}

	private final Core core;
	private final Address remote;
	private final CallParams params;
	final String callId;
	private final String localTag;
	private String remoteTag;
	private String target;
	private InetSocketAddress peer;
	private int cseq = 1;
	private int sdpVersion = 1;
	private SipMessage invite;
	private boolean inviteDone;
	private volatile State state = State.OutgoingInit;
	private boolean cameraEnabled = true;
	private boolean speakerMuted;

	Call(Core core, Address remote, CallParams params) {
		this.core = core;
		this.remote = remote;
		this.params = params;
		this.callId = core.newCallId();
		this.localTag = core.token();
		this.target = remote.asStringUriOnly();
		this.peer = Core.destination(remote);
	}

	public State getState() {
		return state;
	}

	public Address getRemoteAddress() {
		return remote;
	}

	/**
	 * This is only a flag, and no video is captured or sent, whereas the SDK's call starts or
	 * stops the camera.
	 */
	public void setCameraEnabled(boolean enabled) {
		cameraEnabled = enabled;
	}

	public boolean isCameraEnabled() {
		return cameraEnabled;
	}

	/**
	 * This is only stored, and no sound is played either way.
	 */
	public void setSpeakerMuted(boolean muted) {
		speakerMuted = muted;
	}

	public boolean getSpeakerMuted() {
		return speakerMuted;
	}

	void invite() {
		setState(State.OutgoingInit, "Starting outgoing call");
		sendInvite("sendrecv");
	}

	/** Puts the call on hold with a sendonly re-INVITE; the call stops being the current call. */
	public int pause() {
		synchronized (core) {
			if (state != State.StreamsRunning) {
				return -1;
			}
			setState(State.Pausing, "Pausing call");
			core.callGone(this, false);
			sendInvite("sendonly");
			return 0;
		}
	}

	/** Takes the call off hold with a sendrecv re-INVITE; it becomes the current call again. */
	public int resume() {
		synchronized (core) {
			if (state != State.Paused) {
				return -1;
			}
			setState(State.Resuming, "Resuming");
			core.setCurrentCall(this);
			sendInvite("sendrecv");
			return 0;
		}
	}

	/** CANCEL before the call is answered, BYE after. */
	public int terminate() {
		synchronized (core) {
			switch (state) {
				case Error:
				case End:
				case Released:
					return -1;
				case OutgoingInit:
				case OutgoingProgress:
				case OutgoingEarlyMedia:
					core.send(sameTransaction("CANCEL", null), peer);
					break;
				default:
					core.send(request("BYE", cseq++), peer);
			}
			finish(State.End, "Call terminated");
			return 0;
		}
	}

	public void sendInfoMessage(InfoMessage info) {
		synchronized (core) {
			if (remoteTag == null || state == State.End || state == State.Released) {
				return;
			}
			SipMessage m = request("INFO", cseq++);
			for (Map.Entry<String, String> h : info.headers.entrySet()) {
				if (!h.getKey().equalsIgnoreCase("Content-Type")) {
					m.add(h.getKey(), h.getValue());
				}
			}
			Content c = info.getContent();
			if (c != null) {
				m.add("Content-Type", c.getType() + "/" + c.getSubtype());
				m.body = c.getUtf8Text();
			}
			core.send(m, peer);
		}
	}

	/** Each digit goes as an INFO with an application/dtmf-relay body. */
	public int sendDtmfs(String dtmfs) {
		if (remoteTag == null || dtmfs == null) {
			return -1;
		}
		// All digits go at once as SIP INFO, while the SDK by default sends DTMF as RFC 2833 RTP
		// events spaced in time.
		for (char digit : dtmfs.toCharArray()) {
			InfoMessage info = new InfoMessage();
			Content c = new Content();
			c.setType("application");
			c.setSubtype("dtmf-relay");
			c.setStringBuffer("Signal=" + digit + "\r\nDuration=250");
			info.setContent(c);
			sendInfoMessage(info);
		}
		return 0;
	}

	// ---- SIP side, called by the Core under its lock ----

	void onInviteResponse(SipMessage r) {
		if (invite == null || !r.header("CSeq").equals(invite.header("CSeq"))) {
			return;
		}
		int code = r.status();
		if (code < 200) {
			if (code == 100 && state == State.OutgoingInit) {
				setState(State.OutgoingProgress, "Outgoing call in progress");
			} else if ((code == 180 || code == 183) && (state == State.OutgoingInit || state == State.OutgoingProgress)) {
				setState(State.OutgoingEarlyMedia, code == 180 ? "Remote ringing" : "Early media");
			}
			return;
		}
		if (inviteDone) {
			return;
		}
		inviteDone = true;
		if (code < 300) {
			boolean established = remoteTag != null;
			remoteTag = r.tag("To");
			Address contact = Address.parse(r.header("Contact"));
			if (contact != null) {
				target = contact.asStringUriOnly();
				peer = Core.destination(contact);
			}
			core.send(request("ACK", Integer.parseInt(invite.header("CSeq").split(" ")[0])), peer);
			switch (state) {
				case OutgoingInit:
				case OutgoingProgress:
				case OutgoingEarlyMedia:
					setState(State.Connected, "Connected");
					setState(State.StreamsRunning, "Streams running");
					break;
				case Pausing:
					setState(State.Paused, "Call paused");
					break;
				case Resuming:
					setState(State.StreamsRunning, "Streams running");
					break;
				default:
					// hung up meanwhile: a call answered after our CANCEL is closed at once
					if (!established) {
						core.send(request("BYE", cseq++), peer);
					}
					core.callGone(this, true);
			}
			return;
		}
		// A 401 or 407 challenge also lands here and ends the call as Error, whereas the SDK
		// answers it with stored credentials and resends the INVITE.
		core.send(sameTransaction("ACK", r), peer);
		String reason = r.startLine.substring(12);
		if (state == State.Pausing) {
			setState(State.StreamsRunning, reason);
			core.setCurrentCall(this);
		} else if (state == State.Resuming) {
			setState(State.Paused, reason);
			core.callGone(this, false);
		} else if (state == State.Released) {
			core.callGone(this, true);
		} else {
			finish(State.Error, reason);
		}
	}

	/**
	 * A remote re-INVITE leaves the call state unchanged here, while the SDK moves the call
	 * through UpdatedByRemote or PausedByRemote.
	 */
	SipMessage answerReinvite(SipMessage reinvite) {
		SipMessage ok = reinvite.response(200, "OK", null)
				.add("Contact", core.contact())
				.add("Content-Type", "application/sdp");
		ok.body = core.sdp(params, state == State.Paused ? "sendonly" : "sendrecv", sdpVersion++);
		return ok;
	}

	void remoteHangUp() {
		if (state != State.End && state != State.Released && state != State.Error) {
			finish(State.End, "Call terminated by remote");
		}
	}

	private void finish(State last, String message) {
		setState(last, message);
		setState(State.Released, "Call released");
		core.callGone(this, inviteDone);
	}

	private void setState(State s, String message) {
		state = s;
		core.notifyListeners(l -> l.onCallStateChanged(core, this, s, message));
	}

	private void sendInvite(String direction) {
		invite = request("INVITE", cseq++);
		if (remoteTag == null) {
			for (Map.Entry<String, String> h : params.customHeaders.entrySet()) {
				invite.add(h.getKey(), h.getValue());
			}
		}
		invite.add("Content-Type", "application/sdp");
		invite.body = core.sdp(params, direction, sdpVersion++);
		inviteDone = false;
		core.send(invite, peer);
	}

	private SipMessage request(String method, int number) {
		return core.request(method, target, "<" + core.identity().asStringUriOnly() + ">;tag=" + localTag,
				"<" + remote.asStringUriOnly() + ">" + (remoteTag != null ? ";tag=" + remoteTag : ""), callId, number);
	}

	/** CANCEL, or the ACK of a failure response: same branch, Request-URI and CSeq number as the INVITE. */
	private SipMessage sameTransaction(String method, SipMessage response) {
		return SipMessage.request(method, invite.startLine.split(" ")[1])
				.add("Via", invite.header("Via")).add("Max-Forwards", "70")
				.add("From", invite.header("From")).add("To", response != null ? response.header("To") : invite.header("To"))
				.add("Call-ID", callId).add("CSeq", invite.header("CSeq").split(" ")[0] + " " + method);
	}
}
