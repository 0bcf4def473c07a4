/*
 * Fetches the last outgoing call record on a background thread for each start request and relays
 * it to the caller's handler, which the integer extra "toHandler" names. Each onStart either
 * launches a worker or, while one is busy, queues the request's extras in a static queue. The
 * worker posts its reply to m_handler. m_handler forwards the reply to the caller, then starts a
 * worker for the next queued request or stops, so requests are served one after another in arrival
 * order. onDestroy stops the worker, notifies the last requester with MSG_GPHINFO_DESTROY and
 * drops the record source.
 */
package tw.gov.prisalin.videocall.services;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.util.LinkedList;
import java.util.Queue;

import tw.gov.prisalin.videocall.EventHandler;
import tw.gov.prisalin.videocall.modules.OutGoingRecord;
import tw.gov.prisalin.videocall.services.entities.AsynGetPhoneCallInfoResp;

public class AsynGetPhoneCallInfoService extends Service {

	private static final String TAG = "AsynGetPhoneCallInfoService";
	private static final boolean D = false;

	/**
	 * Caller messages carry what = MSG_GPHINFO with the specific event in arg1, while the
	 * service's own internal messages put the event directly in what.
	 */
	public static final int MSG_GPHINFO = 12100;
	public static final int MSG_GPHINFO_START = MSG_GPHINFO + 1;
	public static final int MSG_GPHINFO_POST = MSG_GPHINFO + 2;
	public static final int MSG_GPHINFO_POSTED = MSG_GPHINFO + 3;
	public static final int MSG_GPHINFO_END = MSG_GPHINFO + 4;
	public static final int MSG_GPHINFO_DESTROY = MSG_GPHINFO + 5;
	public static final int MSG_GPHINFO_INVALIDDATA = MSG_GPHINFO + 6;

	/**
	 * Of these, only STATE_RUNNING is ever compared against, in onStart, to choose between queuing
	 * a request and starting a worker.
	 */
	private static final int STATE_INIT = 0, STATE_RUNNING = 1,
			STATE_STOPRUNNING = 2, STATE_DESTROYED = 0, STATE_CREATED = 3,
			STATE_START = 3;

	/**
	 * Static, so pending requests and the thread bookkeeping below outlive a single service
	 * instance; they are touched only from onStart and m_handler, both on the main thread.
	 */
	private static Queue<Bundle> m_queue = new LinkedList<Bundle>();

	private static int vState = STATE_INIT;
	private static Thread m_Thread = null;
	private static int threadNum = 0;

	/**
	 * Extras of the most recent start request; onDestroy reads its toHandler to address the
	 * destroy notice.
	 */
	private Bundle req = null;

	private OutGoingRecord oRecord = null;

	private Bundle pollElement() {
		return m_queue.poll();
	}

	private void offerElement(Bundle re) {
		if (re == null) {
			return;
		}
		m_queue.offer(re);
	}

	/**
	 * Marks the service running first, so a start that arrives meanwhile is queued; if m_Thread is
	 * still set, nothing is started for req.
	 */
	private void startThread(Bundle req) {
		vState = STATE_RUNNING;
		if (m_Thread == null) {
			m_Thread = new Thread(new AsynGetCallLogsLastOutGoingCall(req));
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
	 * Runs after a worker has reported: the finished thread is interrupted and forgotten, so
	 * startThread, which only starts when m_Thread is null, will launch a new one for req.
	 */
	private void restartThread(Bundle req) {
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
	 * Example: a posted result reaches the caller as what 12100, arg1 12103; with a null handler
	 * the message is simply not sent.
	 */
	private void sendMessgae(Handler toHandler, int msgId,
			AsynGetPhoneCallInfoResp resp) {
		Message msg = Message.obtain();
		msg.what = MSG_GPHINFO;
		msg.arg1 = msgId;
		msg.obj = resp;
		if (toHandler != null) {
			toHandler.sendMessage(msg);
		}
	}

	private class AsynGetCallLogsLastOutGoingCall implements Runnable {
		private Bundle wsreq;

		/**
		 * Posting to m_handler hands the result from the worker thread over to the main thread,
		 * where the queue is advanced.
		 */
		private void sendMessgae(int msgId, AsynGetPhoneCallInfoResp resp) {
			Message msg = Message.obtain();
			msg.what = msgId;
			msg.obj = resp;
			if (m_handler != null) {
				m_handler.sendMessage(msg);
			}
		}

		public AsynGetCallLogsLastOutGoingCall(Bundle req) {
			wsreq = req;
		}

		@Override
		public void run() {
			// Invalid data is reported with a null response, so m_handler forwards nothing to the
			// caller but still moves on to the next queued request.
			if (wsreq == null) {
				sendMessgae(MSG_GPHINFO_INVALIDDATA, null);
				return;
			}
			AsynGetPhoneCallInfoResp resp = new AsynGetPhoneCallInfoResp();
			// If this lookup gives null, m_handler skips forwarding the reply but still advances
			// the queue.
			resp.setFromHandler(EventHandler
					.getHandler(wsreq.getInt("toHandler")));
			// oRecord is null only after onDestroy; the reply then carries no call record. It is
			// read once, since onDestroy may clear it meanwhile.
			OutGoingRecord record = oRecord;
			if (record != null) {
				resp.setCallRecord(record.outgoingRecord());
			}
			sendMessgae(MSG_GPHINFO_POSTED, resp);
		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		if (oRecord == null) {
			oRecord = new OutGoingRecord();
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		if (intent == null) {
			return;
		}
		req = intent.getExtras();
		if (req == null) {
			return;
		}
		// While a worker is busy the extras are queued; otherwise a worker starts at once.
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
		// Only the most recent requester is told of the shutdown; requests still waiting stay in
		// the static queue.
		if (req != null) {
			sendMessgae(
					EventHandler.getHandler(req
							.getInt("toHandler")),
					MSG_GPHINFO_DESTROY, null);
		}
		req = null;
		oRecord = null;
	}

	/**
	 * Built with the no-argument constructor, so it is bound to the looper of the thread that
	 * constructs the service, which for Android services is the main thread.
	 */
	private final Handler m_handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case MSG_GPHINFO_POSTED:
			case MSG_GPHINFO_INVALIDDATA:
				AsynGetPhoneCallInfoResp resp = (AsynGetPhoneCallInfoResp) msg.obj;
				if (resp != null) {
					if (resp.getFromHandler() != null) {
						sendMessgae(resp.getFromHandler(), msg.what, resp);
					}
				}
				// After each reply the next queued request, if any, gets a fresh worker; otherwise
				// the worker is released and the state leaves RUNNING, so the next onStart starts
				// a worker directly.
				Bundle bReq = pollElement();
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
