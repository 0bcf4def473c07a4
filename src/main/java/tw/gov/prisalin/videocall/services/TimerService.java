/*
 * Serves as a tick source for the main activity. Each start posts MSG_TIMER to
 * EventHandler.mainActivityHandler after delayedMills, or posts MSG_TIMER_END immediately once
 * timeout ms have passed since the start that armed the countdown. The start time is kept across
 * starts, so repeated starts measure from the same point. onDestroy resets the fields and posts
 * MSG_TIMER_DESTROY.
 */
package tw.gov.prisalin.videocall.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;

import tw.gov.prisalin.videocall.EventHandler;

/**
 * 計時器
 */
public class TimerService extends Service {

	private static final String TAG = "110Report: TimerService";
	private static final boolean D = false;

	public static final int MSG_TIMER = 10000;

	public static final int MSG_TIMER_END = 10001;

	public static final int MSG_TIMER_DESTROY = 10002;

	private long startTimeMillis = 0;
	private int timeout = 0;
	private boolean isSetTimeout = false;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		
	}
	/**
	 * 設置計時器在EventHandler之中的,所以回傳都將是回到EventHandler之中
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		if (intent == null) {
			return;
		}
		
		// The delay before MSG_TIMER is delivered; it defaults to 1000 ms.
		int delayedMills = intent.getIntExtra("delayedMills", 1000);
		
		// Taken before startTimeMillis may be set below, so the start that arms the countdown sees
		// zero or negative elapsed time and always ticks.
		long diffTime = System.currentTimeMillis();

		// Reread on every start, with a default of 300000 ms (five minutes) when the extra is
		// absent, while startTimeMillis stays from the arming start.
		timeout = intent.getIntExtra("timeout", 5 * 60 * 1000);
		// A timeout of 0 disarms the countdown, so the next positive timeout restarts it from that
		// moment.
		if (timeout == 0) {
			startTimeMillis = 0;
			isSetTimeout = false;
		}

		if (timeout > 0 && !isSetTimeout) {
			startTimeMillis = System.currentTimeMillis();
			isSetTimeout = true;
		}

		Message msg = Message.obtain();
		// The comparison is strict: with timeout 300000 armed at T, a start at T+300000 still
		// ticks, and one at T+300001 ends.
		if (startTimeMillis > 0 && (diffTime - startTimeMillis) > timeout) {
			msg.what = TimerService.MSG_TIMER_END;

			if (EventHandler.mainActivityHandler != null) {
				EventHandler.mainActivityHandler.sendMessage(msg);
			}
		} else {
			msg.what = TimerService.MSG_TIMER;

			if (EventHandler.mainActivityHandler != null) {
				EventHandler.mainActivityHandler.sendMessageDelayed(msg, delayedMills);
			}
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		startTimeMillis = 0;
		timeout = 0;
		isSetTimeout = false;

		Message msg = Message.obtain();
		msg.what = TimerService.MSG_TIMER_DESTROY;

		if (EventHandler.mainActivityHandler != null) {
			EventHandler.mainActivityHandler.sendMessage(msg);
		}
	}
}
