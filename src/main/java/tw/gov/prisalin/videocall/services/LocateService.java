/*
 * Keeps one location listener registered for network and GPS updates while the service exists, and
 * answers each start request at once with the latest fix. onCreate registers the listener. Each
 * onStart checks the providers, then the fix's age against the request's timeout, and sends
 * MSG_LOC to the requester's handler with the outcome in arg1. onDestroy unregisters the listener
 * and notifies the last requester. The manager and listener are static and shared across service
 * instances.
 */
package tw.gov.prisalin.videocall.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import tw.gov.prisalin.videocall.EventHandler;
import tw.gov.prisalin.videocall.MyApplication;
import tw.gov.prisalin.videocall.modules.LocateListener;
import tw.gov.prisalin.videocall.services.entities.LocateReq;
import tw.gov.prisalin.videocall.services.entities.LocateResp;

public class LocateService extends Service {

	private static final String TAG = MyApplication.appTag + " : " + "LocateService";
	private static final boolean D = false;

	public static final int MSG_LOC = 21000;
	public static final int MSG_LOC_START = MSG_LOC + 1;
	public static final int MSG_LOC_GOT = MSG_LOC + 2;
	public static final int MSG_LOC_END = MSG_LOC + 3;
	public static final int MSG_LOC_DESTROY = MSG_LOC + 4;
	public static final int MSG_LOC_INVALID = MSG_LOC + 5;
	public static final int MSG_LOC_EXPIRED = MSG_LOC + 6;
	public static final int MSG_LOC_INVALIDREQ = MSG_LOC + 7;
	public static final int MSG_LOC_PROVIDERINVALID = MSG_LOC + 8;
	
	private static final int STATE_INIT = 0, STATE_RUNNING = 1,
			STATE_STOPRUNNING = 2, STATE_DESTROYED = 0, STATE_CREATED = 3,
			STATE_START = 3;

	/**
	 * Set in onCreate, which Android always runs before onStart, so _checkLocationProvider can use
	 * it without a null check.
	 */
	private static LocationManager lms = null;
	private static LocateListener loclistener = null;

	private LocateReq req = null;
	private static int vState = STATE_INIT;

	private void _getLocationManager() {
		if (lms == null) {
			lms = (LocationManager) MyApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE);
		}
	}

	private boolean _checkLocationProvider() {
		if (lms.isProviderEnabled(LocationManager.GPS_PROVIDER) || lms.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			return true;
		}
		return false;
	}

	private void getLocateListener() {
		if (loclistener == null) {
			loclistener = new LocateListener();
			// Updates at most every 1000 ms with no minimum distance, from both providers into the
			// same listener.
			lms.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
					1000, 0, loclistener);
			lms.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0,
					loclistener);
		}
	}

	/**
	 * Clears lms as well, so a later onCreate fetches the manager again before registering.
	 */
	private void releaseLocateListener() {
		if (loclistener != null) {
			lms.removeUpdates(loclistener);			
			loclistener = null;
			lms = null;
		}
	}

	/**
	 * Example: an expired fix arrives at the caller as what 21000, arg1 21006.
	 */
	private void sendMessgae(Handler toHandler, int msgId, LocateResp resp) {
		Message msg = Message.obtain();
		msg.what = MSG_LOC;
		msg.arg1 = msgId;
		msg.obj = resp;
		if (toHandler != null) {
			toHandler.sendMessage(msg);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		_getLocationManager();
		getLocateListener();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		if (intent == null) {
			return;
		}
		req = intent.getParcelableExtra(EventHandler.locateService);
		// A start intent without the request extra gets no reply at all.
		if (req != null) {
			LocateResp resp = new LocateResp();
			Handler toHandler = EventHandler.getHandler(req.getToHandler());
			resp.setFromHandler(toHandler);
			// Providers are checked first, so with both disabled the caller gets
			// MSG_LOC_PROVIDERINVALID even if an older fix is held.
			if(!_checkLocationProvider()){
				resp.setLocation(null);
				sendMessgae(toHandler, MSG_LOC_PROVIDERINVALID, resp);
			}else if ((loclistener != null) && (loclistener.getLocation() != null)) {
				// A timeout of zero or less turns off the age check. Example: with timeout 180000
				// and a fix taken 200000 ms ago, 200000 > 180000, so the reply is MSG_LOC_EXPIRED
				// with a null location.
				if((req.getTimeout()>0)&&((System.currentTimeMillis()-loclistener.getLocation().getTime())>req.getTimeout())){
					resp.setLocation(null);
					sendMessgae(toHandler, MSG_LOC_EXPIRED, resp);
				}else{
					resp.setLocation(loclistener.getLocation());
					sendMessgae(toHandler, MSG_LOC_GOT, resp);
				}								
			} else {
				// No fix has arrived yet, so the reply is MSG_LOC_INVALID.
				resp.setLocation(null);
				sendMessgae(toHandler, MSG_LOC_INVALID, resp);
			}			
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		releaseLocateListener();
		if (req != null) {
			sendMessgae(EventHandler.getHandler(req.getToHandler()),
					MSG_LOC_DESTROY, null);
		}
		req = null;
	}

}
