/*
 * Watches for outgoing calls while running and forwards each dialled number to the handler named
 * in the latest start request. onCreate creates the receiver. The first onStart gives it m_handler
 * and registers it for the new-outgoing-call broadcast, and later starts only replace req. A
 * MSG_OUTGOINGCALL message arriving at m_handler, with the number as obj, is wrapped in a response
 * and sent on as MSG_OUTGOINGCALL to the handler looked up from req. onDestroy unregisters the
 * receiver if it was registered.
 */
package tw.gov.prisalin.videocall.services;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import tw.gov.prisalin.videocall.EventHandler;
import tw.gov.prisalin.videocall.modules.OutGoingCallReceiver;
import tw.gov.prisalin.videocall.services.entities.OutGogingCallReceiverReq;
import tw.gov.prisalin.videocall.services.entities.OutGogingCallReceiverResp;

/**
 * 監聽撥出電話的SERVICE
 */
public class OutGoingCallReciverService extends Service {

	private static final String TAG = "OutGoingCallReciverService";
	private static final boolean D = false;

	public static final int MSG_OUTGOINGCALL = 21300;

	public static final String outgoing = "android.intent.action.NEW_OUTGOING_CALL";

	/**
	 * Replaced on every start, so replies go to the handler from the most recent request; a start
	 * without this extra sets it to null, and replies are then dropped.
	 */
	private OutGogingCallReceiverReq req = null;

	private OutGoingCallReceiver receiver = null;

	/**
	 * Prevents a second registration, and lets onDestroy skip unregistering a receiver that was
	 * never registered.
	 */
	private boolean registered = false;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (receiver == null) {
			receiver = new OutGoingCallReceiver();
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if (intent == null) {
			return;
		}
		// Read before the registration check, so a later start can redirect replies without
		// registering again.
		this.req = intent.getParcelableExtra(EventHandler.outgoingCallReceiverService);
		// Registered once; a later start only replaces req.
		if (this.receiver != null && !registered) {
			this.receiver.setToHandler(m_handler);
			IntentFilter intentFilter = new IntentFilter("android.intent.action.NEW_OUTGOING_CALL");
			registerReceiver(this.receiver, intentFilter);
			registered = true;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (registered) {
			unregisterReceiver(receiver);
		}
		// onCreate builds a new receiver if the service is created again.
		receiver = null;
	}

	/**
	 * Built with the default constructor during service construction, so it handles messages on
	 * the main thread's looper.
	 */
	private final Handler m_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case OutGoingCallReciverService.MSG_OUTGOINGCALL:
				OutGogingCallReceiverResp resp = new OutGogingCallReceiverResp();
				if (req != null) {
					resp.setFromHandler(EventHandler.getHandler(req.getToHandler()));
					// obj is cast to String, so any other type throws here.
					resp.setOutphone((String) msg.obj);
				}
				// 沒有請求時無處可回傳
				if (OutGoingCallReciverService.this.req == null) {
					// Without a request there is no handler to reply to, and the built response is
					// discarded.
					break;
				}
				Message smsg = Message.obtain();
				smsg.what = OutGoingCallReciverService.MSG_OUTGOINGCALL;
				smsg.obj = resp;
				EventHandler.getHandler(OutGoingCallReciverService.this.req.getToHandler()).sendMessage(smsg);
				break;
			}
		}
	};

}
