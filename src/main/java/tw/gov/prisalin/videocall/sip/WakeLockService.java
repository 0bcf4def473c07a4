/*
 * Started service whose lifetime matches the wake lock's: the lock is taken in onCreate and
 * released in onDestroy, and the service accepts no binding.
 */
package tw.gov.prisalin.videocall.sip;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

/**
 * 通話畫面的 wake lock：CallActivity 在 onResume 啟動本服務，通話結束或畫面停止時停止它。
 * 服務存在期間持有 wake lock（靠近耳朵時由近接感應器關閉螢幕）。
 */
public class WakeLockService extends Service {

	private static final String TAG = "110Report: WakeLockService";
	private static final boolean D = false;

	private PowerManager.WakeLock wakeLock;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The proximity level is preferred; on devices that do not support it, a partial lock
		// keeps only the CPU running.
		int level = pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)
				? PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK : PowerManager.PARTIAL_WAKE_LOCK;
		wakeLock = pm.newWakeLock(level, TAG);
		// Held without a timeout until onDestroy; repeated start commands reuse the same running
		// instance, so only one lock is taken.
		wakeLock.acquire();
	}

	@Override
	public void onDestroy() {
		// The isHeld check keeps release from being called on a lock that is not held, which would
		// throw.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		super.onDestroy();
	}
}
