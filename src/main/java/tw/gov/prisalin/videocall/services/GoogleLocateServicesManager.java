/*
 * Gives callers one place to start and stop the location service and the address service, and each
 * request carries the integer id of the handler that should receive replies. Each start builds a
 * request object, puts it in the intent extra under the key that service reads, and calls
 * startService. The stop methods only call stopService.
 */
package tw.gov.prisalin.videocall.services;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import java.util.concurrent.TimeUnit;

import tw.gov.prisalin.videocall.EventHandler;
import tw.gov.prisalin.videocall.MyApplication;
import tw.gov.prisalin.videocall.services.entities.AsynGoogleAddressReq;
import tw.gov.prisalin.videocall.services.entities.LocateReq;

public class GoogleLocateServicesManager {
	private static final String TAG = MyApplication.appTag + " : " + "GoogleLocateServicesManager";
	private static final boolean D = false;

	Context mContext;
	/**
	 * Default freshness limit of three minutes, that is 180000 ms; LocateService reports a fix
	 * older than this as expired.
	 */
	int mTimeout = (int) TimeUnit.MINUTES.toMillis(3);
	int mHandler;

	public GoogleLocateServicesManager(Context ctx, int handler) {
		mContext = ctx;
		mHandler = handler;
	}

	public GoogleLocateServicesManager(Context ctx, int timeout, int handler) {
		mContext = ctx;
		mTimeout = timeout;
		mHandler = handler;
	}

	public void startLocateService() {
		Intent intent = new Intent(mContext, LocateService.class);
		LocateReq req = new LocateReq();
		req.setTimeout(mTimeout);
		req.setToHandler(mHandler);
		intent.putExtra(EventHandler.locateService, req);
		mContext.startService(intent);
	}

	public void stopLocateService() {
		Intent intent = new Intent(mContext, LocateService.class);
		mContext.stopService(intent);
	}

	public void startAsynGoogleAddressService(Location loc) {
		// A null location starts nothing, so no reply of any kind comes back for it.
		if (loc == null) {
			return;
		}
		Intent intent = new Intent(mContext, AsynGoogleAddressService.class);
		AsynGoogleAddressReq req = new AsynGoogleAddressReq();
		req.setToHandler(mHandler);
		req.setLocation(loc);
		intent.putExtra(EventHandler.asynGoogleAddressService, req);
		mContext.startService(intent);
	}

	public void stopAsynGoogleAddressService() {
		Intent intent = new Intent(mContext, AsynGoogleAddressService.class);
		mContext.stopService(intent);
	}

}
