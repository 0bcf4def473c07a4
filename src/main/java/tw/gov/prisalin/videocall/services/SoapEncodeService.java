/*
 * Builds a SOAP message from a request carried in the start intent and returns it to the handler
 * that the request names. onStart copies the request's namespace, qualified name, header, body,
 * namespaces, method, method namespace and params into a shared SoapPart, then calls encode. It
 * posts MSG_SOAPEN with arg1 MSG_SOAPEN_GOT and the encoded text, or MSG_SOAPEN_ERROR with null if
 * encode throws. onDestroy drops the SoapPart and, if a request was seen, posts MSG_SOAPEN_DESTROY
 * to that request's handler.
 */
package tw.gov.prisalin.videocall.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import tw.gov.prisalin.videocall.EventHandler;
import tw.gov.prisalin.videocall.modules.SoapPart;
import tw.gov.prisalin.videocall.services.entities.SoapEncodeReq;
import tw.gov.prisalin.videocall.services.entities.SoapEncodeResp;

public class SoapEncodeService extends Service {
	/**
	 * MSG_SOAPEN is the what of every message sent here; the other codes travel in arg1.
	 */
	public final static int MSG_SOAPEN = 21200;
	public final static int MSG_SOAPEN_START = 21201;
	public final static int MSG_SOAPEN_GOT = 21202;
	public final static int MSG_SOAPEN_END = 21203;
	public final static int MSG_SOAPEN_DESTROY = 21204;
	public final static int MSG_SOAPEN_ERROR = 21205;

	private static final String TAG = "SoapEncodeService";
	private static final boolean D = false;

	private SoapEncodeReq req = null;
	/**
	 * Static, so it outlives this instance until releaseSoapPart, and every start overwrites the
	 * values the previous request set.
	 */
	private static SoapPart soappart;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
	}

	/**
	 * Created lazily; each setter call in onStart goes through here, so all of them act on one
	 * object.
	 */
	private SoapPart getSoapPart() {
		if (soappart == null) {
			soappart = new SoapPart();
		}
		return soappart;
	}

	private void releaseSoapPart() {
		if (soappart != null) {
			soappart = null;
		}
	}

	private void sendMessgae(Handler toHandle, int what, SoapEncodeResp resp) {
		// Without a target handler there is nobody to notify, and nothing is sent.
		if (toHandle == null) {
			return;
		}
		Message msg = Message.obtain();
		msg.what = MSG_SOAPEN;
		msg.arg1 = what;
		msg.obj = resp;
		if (toHandle != null) toHandle.sendMessage(msg);
	}

	/**
	 * Intent中的SoapEncodeReq有
	 * 1. 回傳的Handler
	 * 2. Soapbody
	 * 3. Soapheader
	 * 
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		if (intent == null) {
			return;
		}
		this.req = intent.getParcelableExtra(EventHandler.soapEncodeService);
		if (req == null) {
			return;
		}
		SoapEncodeResp encodeResp = new SoapEncodeResp();
		// The response records the target handler as its fromHandler, and the same handler
		// receives the message.
		Handler toHandle = EventHandler.getHandler(req.getToHandler());
		encodeResp.setFromHandler(toHandle);
		// Prepare
		getSoapPart().setNamespaceUri(req.getNamespaceUri());
		getSoapPart().setQualifiedName(req.getQualifiedName());
		getSoapPart().setSoapHeader(req.getSoapHeader());
		getSoapPart().setSoapBody(req.getSoapBody());
		getSoapPart().setNameSpaces(req.getNameSpaces());
		getSoapPart().setMethod(req.getMethod());
		getSoapPart().setMethodNamespace(req.getMethodNamespace());
		getSoapPart().setParams(req.getParams());
		try {
			// Any exception from encode is caught and reported as MSG_SOAPEN_ERROR with a null
			// soap.
			encodeResp.setSoap(getSoapPart().encode());
			// Got Soap
			sendMessgae(toHandle, MSG_SOAPEN_GOT, encodeResp);
		} catch (Exception e) {
			encodeResp.setSoap(null);
			sendMessgae(toHandle, MSG_SOAPEN_ERROR, encodeResp);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		releaseSoapPart();
		// Only the handler from the last request receives the destroy notice.
		if (req != null) {
			Handler toHandle = EventHandler.getHandler(req.getToHandler());
			sendMessgae(toHandle, MSG_SOAPEN_DESTROY, null);
		}
		req = null;
	}
}
