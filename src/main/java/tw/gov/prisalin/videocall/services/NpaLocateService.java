/*
 * Gets a location fix, either from the intent's extras or from the device's last known position,
 * checks it and posts the result to the main activity's handler as MSG_LOC. With no extras,
 * locationServiceInitial reads a cached fix, and a fix younger than three minutes is copied into a
 * Bundle. getLocation checks the phone number held in Util, the fix's age, its accuracy and
 * whether it lies in one of four areas. It returns a Bundle with a status plus string fields under
 * the same keys LocationService reads from its extras. sendMessgae passes that Bundle on with the
 * status in arg1.
 */
package tw.gov.prisalin.videocall.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;

import java.text.DecimalFormat;

import tw.gov.prisalin.videocall.EventHandler;
import tw.gov.prisalin.videocall.R;
import tw.gov.prisalin.videocall.util.Util;

public class NpaLocateService extends Service {

	private static final String TAG = "110Report: LocateService";
	private static final boolean D = false;

	private LocationManager lms;
	/**
	 * Overwritten in locationServiceInitial by the provider chosen there, and set to null when no
	 * provider is enabled.
	 */
	private String bestProvider = "gps";
	private Location loc;

	/**
	 * 回傳定位狀態.
	 * <ul>
	 * <li>0:使用者未存在</li>
	 * <li>1:成功</li>
	 * <li>2:定位精準度不佳</li>
	 * <li>3:定位位置在範圍外</li>
	 * <li>4:未開啟定位</li>
	 * <li>5:定位時間逾時</li>
	 * </ul> 異常:
	 * <ul>
	 * <li>4:未開啟定位</li>
	 * </ul>
	 */
	public static final int MSG_LOC = 70000;

	/** 服務結束 */
	public static final int MSG_LOC_DESTROY = 70001;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {

	}

	@Override
	public void onStart(Intent intent, int startId) {
		if (intent == null) {
			// A null intent returns without posting anything.
			return;
		}
		
		Bundle bundle = intent.getExtras();
		if (bundle == null) {
			// 預設GPS定位
			locationServiceInitial();
			// 找到定位且在三分鐘內
			if (loc != null && (System.currentTimeMillis() - loc.getTime()) < 180000) {
				// A fix counts only when it is under 180000 ms (three minutes) old; getLocation
				// applies the same limit again.
				bundle = new Bundle();
				bundle.putLong("time", loc.getTime());
				bundle.putDouble("longitude", loc.getLongitude());
				bundle.putDouble("latitude", loc.getLatitude());
				bundle.putInt("accuracy", (int) loc.getAccuracy());
				sendMessgae(getLocation(bundle));
			} else {
				// No cached fix, or one that is too old, posts status 4 directly with no data
				// Bundle.
				Message msg = Message.obtain();
				msg.what = NpaLocateService.MSG_LOC;
				msg.arg1 = 4;
				msg.obj = Util.getNowDateTime();

				if (EventHandler.mainActivityHandler != null) {
					EventHandler.mainActivityHandler.sendMessage(msg);
				}
			}
		} else {
			// The extras are treated as the fix, and missing keys read as 0; an absent "time", for
			// example, makes the fix look decades old and gives status 5 once the phone check
			// passes.
			sendMessgae(getLocation(bundle));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Message msg = Message.obtain();
		msg.what = NpaLocateService.MSG_LOC_DESTROY;

		if (EventHandler.mainActivityHandler != null) {
			EventHandler.mainActivityHandler.sendMessage(msg);
		}
	}

	/**
	 * x is longitude and y is latitude. Each area is a box of centre ± half-width, tested in
	 * order, and the first match wins (1 to 4), while 0 means none. For example, (121.5, 25.0)
	 * gives |0.48| ≤ 1.0898 and |1.40| ≤ 1.8017, so it returns 1.
	 */
	private int locInTaiwanArea(double x, double y) {
		int result = 0;
		// 台灣本島
		if (Math.abs(x - 121.017552) <= 1.0898 && Math.abs(y - 23.598592) <= 1.801701) {
			result = 1;
		}

		// 金門
		if (result == 0 && Math.abs(x - 118.344441) <= 0.153896 && Math.abs(y - 24.458276) <= 0.092816) {
			result = 2;
		}

		// 澎湖
		if (result == 0 && Math.abs(x - 119.51912) <= 0.305994 && Math.abs(y - 23.492074) <= 0.405419) {
			result = 3;
		}

		// 馬祖
		if (result == 0 && Math.abs(x - 119.972306) <= 0.107164 && Math.abs(y - 26.206765) <= 0.123928) {
			result = 4;
		}

		return result;
	}

	private void locationServiceInitial() {
		// Reads only cached fixes and never requests updates, so loc stays null when no provider
		// has a stored position.
		lms = (LocationManager) getSystemService(Context.LOCATION_SERVICE); // 取得系統定位服務
		Criteria criteria = new Criteria(); // 資訊提供者選取標準

		criteria.setAccuracy(Criteria.ACCURACY_FINE); // 設置為最大精確度
		criteria.setAltitudeRequired(false); // 不要求海拔
		criteria.setBearingRequired(false); // 不要求方位
		criteria.setCostAllowed(true); // 允許有花費
		criteria.setPowerRequirement(Criteria.POWER_LOW); // 使用低耗電量

		// The true argument limits the choice to enabled providers; the result is null when none
		// qualifies.
		bestProvider = lms.getBestProvider(criteria, true); // 取得在設定標準下最好的資訊提供者, 如：GPS
		if (bestProvider != null) {
			loc = lms.getLastKnownLocation(bestProvider);
			if (loc != null) {
				return;
			}
		}
		// Also reached when a provider was found but had no cached fix.
		if (loc == null) {
			loc = lms.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
	}

	/**
	 * 傳入定位資的Bundle包含:<br>
	 * <ul>
	 * <li>double longitude =經度</li>
	 * <li>double latitude =緯度</li>
	 * <li>int accuracy =精確度</li>
	 * <li>long time =</li>
	 * </ul>
	 * 回傳定位資訊Bundle包含:<br>
	 * <ul>
	 * <li>int status =定位status</li>
	 * <li>String strPhone_No =使用者電話號碼</li>
	 * <li>String strApp_Lat =緯度</li>
	 * <li>String strApp_Lon =經度</li>
	 * <li>String strRadius =精確度</li>
	 * <li>String uKey =驗證碼</li>
	 * <li>String locTime =定位時間</li>
	 * </ul>
	 * @param bundle
	 * @return bundle
	 */
	private Bundle getLocation(Bundle bundle) {
		// The phone number must be exactly 10 characters and begin with "09"; otherwise the result
		// is status 0 with no other fields.
		Bundle location = new Bundle();

		if (Util.phoneNumber == null || Util.phoneNumber.equals("") || Util.phoneNumber.length() != 10 || Util.phoneNumber.indexOf("09") != 0) {
			location.putInt("status", 0);
			return location;
		}

		if (bundle != null) {
			long time = bundle.getLong("time");
			String locTime = Util.getNowDateTime();

			double longitude = bundle.getDouble("longitude");
			double latitude = bundle.getDouble("latitude");

			int accuracy = bundle.getInt("accuracy");

			// "##" prints the accuracy as a whole number, so 25 becomes "25".
			String strRadius = new DecimalFormat("##").format(accuracy);
			// Keeps at most six decimals and drops trailing zeros, so 121.5000004 becomes "121.5".
			DecimalFormat df = new DecimalFormat("#.######");
			String strApp_Lon = df.format(longitude);
			String strApp_Lat = df.format(latitude);

			location.putString("locTime", locTime);
			location.putString("strPhone_No", Util.phoneNumber);
			location.putString("strApp_Lat", strApp_Lat);
			location.putString("strApp_Lon", strApp_Lon);
			location.putString("strRadius", strRadius);
			location.putString("uKey", getResources().getString(R.string.longstr2));
			// The fields are filled and status 1 is set before the checks, so a later status 5, 2
			// or 3 still carries the data.
			location.putInt("status", 1);

			// The checks run in order of age, then accuracy, then area, and the first failure
			// decides the status.
			if ((System.currentTimeMillis() - time) > 3 * 60 * 1000) {
				location.putInt("status", 5);
				return location;
			}

			// Accuracy is the fix's accuracy truncated to an int; only values from 0 to 3000 pass.
			if (accuracy > 3000 || accuracy < 0) {
				location.putInt("status", 2);
				return location;
			}

			if (locInTaiwanArea(longitude, latitude) == 0) {
				// Being outside every area sets status 3 but does not return early; the filled
				// Bundle comes back either way.
				location.putInt("status", 3);
			}

		} else {
			location.putInt("status", 4);
			return location;
		}

		return location;
	}

	/**
	 * 這裡的data是一個Bundle包含經緯度等
	 */
	private void sendMessgae(Bundle location) {
		// The whole Bundle is attached with setData, so the receiver reads the fields through
		// getData, while arg1 holds the status and obj the send time.
		Message msg = Message.obtain();
		msg.what = NpaLocateService.MSG_LOC;
		msg.arg1 = location.getInt("status");
		msg.obj = Util.getNowDateTime();
		msg.setData(location);
		if (EventHandler.mainActivityHandler != null) {
			EventHandler.mainActivityHandler.sendMessage(msg);
		}
	}

}
