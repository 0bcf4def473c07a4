/*
 * Turns a Location into an Address with the platform Geocoder on a background thread and reports
 * the result to the caller's handler named in the request. Requests arrive as a Parcelable extra;
 * onStart launches a worker or, while one runs, queues the request in a static queue. The worker
 * checks the location and the network, geocodes, and posts the outcome to m_handler on the main
 * thread. m_handler relays it to the caller as MSG_GADDR with the event in arg1, then starts the
 * next queued request or stops. onDestroy stops the worker and sends MSG_GADDR_DESTROY to the last
 * requester.
 */
package tw.gov.prisalin.videocall.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

import tw.gov.prisalin.videocall.EventHandler;
import tw.gov.prisalin.videocall.MyApplication;
import tw.gov.prisalin.videocall.services.entities.AsynGoogleAddressReq;
import tw.gov.prisalin.videocall.services.entities.AsynGoogleAddressResp;

public class AsynGoogleAddressService extends Service {

	private static final String TAG = MyApplication.appTag + " : " + "AsynGoogleAddressService";
	private static final boolean D = false;

	/**
	 * Event codes 12001 to 12007 travel in arg1 of caller messages whose what is MSG_GADDR, and in
	 * what of the service's own internal messages.
	 */
	public static final int MSG_GADDR = 12000;
	public static final int MSG_GADDR_START = MSG_GADDR + 1;
	public static final int MSG_GADDR_POST = MSG_GADDR + 2;
	public static final int MSG_GADDR_POSTED = MSG_GADDR + 3;
	public static final int MSG_GADDR_END = MSG_GADDR + 4;
	public static final int MSG_GADDR_DESTROY = MSG_GADDR + 5;
	public static final int MSG_GADDR_INVALIDDATA = MSG_GADDR + 6;
	public static final int MSG_GADDR_NETWORKINVALID = MSG_GADDR + 7;

	private static final int STATE_INIT = 0, STATE_RUNNING = 1,
			STATE_STOPRUNNING = 2, STATE_DESTROYED = 0, STATE_CREATED = 3,
			STATE_START = 3;

	/**
	 * Static, so queued requests and the worker reference are shared by every instance of this
	 * service; they are read and written only on the main thread through onStart and m_handler.
	 */
	private static Queue<AsynGoogleAddressReq> m_queue = new LinkedList<AsynGoogleAddressReq>();
	private static int vState = STATE_INIT;
	private static Thread m_Thread = null;
	private static int threadNum = 0;

	private AsynGoogleAddressReq req = null;
	
	/**
	 * Asks the Geocoder for at most one result and returns the first. A null location, an empty
	 * list or any exception from the Geocoder (for example an I/O failure when the lookup backend
	 * is unreachable) gives null. The call blocks, which is why it runs only on the worker thread.
	 */
	private Address getAddressbyGeoPoint(Context ctx, Location loc){
		
		Address addr = null;
		if(loc!=null){
			try {
				Geocoder gc = new Geocoder(ctx, Locale.getDefault());  
				List<Address> addrs = gc.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);  
				if (addrs.size() > 0) addr = addrs.get(0);
			}catch(Exception e){
				
			}
		}
		return addr;
	} 
	
	private AsynGoogleAddressReq pollElement() {
		return m_queue.poll();
	}

	private void offerElement(AsynGoogleAddressReq re) {
		if (re == null) {
			return;
		}
		m_queue.offer(re);
	}

	/**
	 * Marks the service running before the thread starts, so a start arriving meanwhile is queued;
	 * if m_Thread is still set, nothing is started for req.
	 */
	private void startThread(AsynGoogleAddressReq req) {
		vState = STATE_RUNNING;
		if (m_Thread == null) {
			m_Thread = new Thread(new AsynGoogleAddressCall(req));
			try {
				m_Thread.start();
				threadNum++;
			} catch (Throwable e) {
				vState = STATE_STOPRUNNING;
				Log.e(TAG, "startThread:" + e.getMessage());
				Log.e(TAG, Log.getStackTraceString(e));
			}
		}

	}

	/**
	 * Runs after a worker has reported: the old thread is interrupted and forgotten so that
	 * startThread will launch one for req.
	 */
	private void restartThread(AsynGoogleAddressReq req) {
		Thread mThread = m_Thread;
		if (mThread != null) {
			try {
				mThread.interrupt();
				threadNum--;
				m_Thread = null;
			} catch (Throwable e) {
				vState = STATE_RUNNING;
				Log.e(TAG, "stopThread:" + e.getMessage());
				Log.e(TAG, Log.getStackTraceString(e));
			}
		}
		startThread(req);
	}

	private void stopThread() {
		if (m_Thread == null) {
			vState = STATE_STOPRUNNING;
			return;
		}
		try {
			m_Thread.interrupt();
			threadNum--;
			m_Thread = null;
			vState = STATE_STOPRUNNING;
		} catch (Throwable e) {
			vState = STATE_RUNNING;
			Log.e(TAG, "stopThread:" + e.getMessage());
			Log.e(TAG, Log.getStackTraceString(e));
		}
	}

	/**
	 * Example: a missing network reaches the caller as what 12000, arg1 12007; a null handler
	 * means nothing is sent.
	 */
	private void sendMessgae(Handler toHandler, int msgId,
			AsynGoogleAddressResp resp) {
		Message msg = Message.obtain();
		msg.what = MSG_GADDR;
		msg.arg1 = msgId;
		msg.obj = resp;
		if (toHandler != null) {
			toHandler.sendMessage(msg);
		}
	}

	private class AsynGoogleAddressCall implements Runnable {
		private AsynGoogleAddressReq wsreq;

		private void sendMessgae(int msgId, AsynGoogleAddressResp resp) {
			Message msg = Message.obtain();
			msg.what = msgId;
			msg.obj = resp;
			if (m_handler != null) {
				m_handler.sendMessage(msg);
			}
		}

		public AsynGoogleAddressCall(AsynGoogleAddressReq req) {
			wsreq = req;
		}

		@Override
		public void run() {
			// onStart and offerElement both reject null, so requests that reach a worker through
			// them never trigger this guard.
			if (wsreq == null) {
				return;
			}
			AsynGoogleAddressResp resp = new AsynGoogleAddressResp();
			// The caller's handler is resolved before any check, so every outcome below, failures
			// included, can be forwarded.
			resp.setFromHandler(EventHandler.getHandler(wsreq.getToHandler()));
			// Each outcome sets the address explicitly and posts a different event, so the caller
			// can tell a missing location, a missing network and a finished lookup apart; a
			// finished lookup may still carry a null address.
			if (wsreq.getLocation() == null) {
				resp.setAddress(null);
				sendMessgae(MSG_GADDR_INVALIDDATA, resp);
				return;
			}
			
			if(_checkNetwork()){
				resp.setAddress(getAddressbyGeoPoint(MyApplication.getAppContext(),wsreq.getLocation()));
				sendMessgae(MSG_GADDR_POSTED, resp);				
			}else{
				resp.setAddress(null);
				sendMessgae(MSG_GADDR_NETWORKINVALID, resp);
			}

		}

	}

	/**
	 * Treats the device as online only when an active network exists, is connected and is
	 * available; getActiveNetworkInfo returns null when there is no default network.
	 */
	private boolean _checkNetwork() {
		ConnectivityManager cmgr = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cmgr.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return false;
		} else if (!info.isAvailable()) {
			return false;
		}
		return true;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onStart(Intent intent, int startId) {
		if (intent == null) {
			return;
		}
		// Reads the Parcelable stored under EventHandler.asynGoogleAddressService, the key
		// GoogleLocateServicesManager uses when starting this service.
		req = intent.getParcelableExtra(EventHandler.asynGoogleAddressService);
		if (req == null) {
			return;
		}
		if (vState == STATE_RUNNING) {
			offerElement(req);
		} else {
			startThread(req);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopThread();
		// Only the last requester hears of the shutdown; anything left in the static queue stays
		// there.
		if (req != null) {
			sendMessgae(EventHandler.getHandler(req.getToHandler()),
					MSG_GADDR_DESTROY, null);
		}
		req = null;
	}

	/**
	 * Bound to the looper of the constructing thread, the main thread for a service, so queue
	 * handling never runs concurrently with onStart.
	 */
	private final Handler m_handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case MSG_GADDR_POSTED:
			case MSG_GADDR_INVALIDDATA:
			case MSG_GADDR_NETWORKINVALID:
				AsynGoogleAddressResp resp = (AsynGoogleAddressResp) msg.obj;
				if (resp != null) {
					if (resp.getFromHandler() != null) {
						sendMessgae(resp.getFromHandler(), msg.what, resp);
					}
				}
				// The next queued request, if any, gets a fresh worker; otherwise the state leaves
				// RUNNING, so the next onStart starts a worker directly.
				AsynGoogleAddressReq bReq = pollElement();
				if (bReq != null) {
					restartThread(bReq);
				} else {
					stopThread();
					vState = STATE_STOPRUNNING;
				}
				break;
			default:
				break;
			}
		}
	};
	

}
