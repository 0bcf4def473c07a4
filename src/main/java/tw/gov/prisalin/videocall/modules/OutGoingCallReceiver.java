/*
 * Broadcast receiver that turns each outgoing-call broadcast into a Handler message for whoever
 * set the handler.
 */
package tw.gov.prisalin.videocall.modules;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import tw.gov.prisalin.videocall.services.OutGoingCallReciverService;

/**
 * Hears NEW_OUTGOING_CALL and posts MSG_OUTGOINGCALL with the dialled number as obj to toHandler.
 */
public class OutGoingCallReceiver extends BroadcastReceiver {

	private Handler toHandler = null;

	public void setToHandler(Handler toHandler) {
		this.toHandler = toHandler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts that arrive before setToHandler, or after the handler was set to null, are
		// dropped.
		if (toHandler == null) {
			return;
		}
		Message msg = Message.obtain();
		msg.what = OutGoingCallReciverService.MSG_OUTGOINGCALL;
		// obj is null when the broadcast carries no phone number extra.
		msg.obj = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
		toHandler.sendMessage(msg);
	}
}
