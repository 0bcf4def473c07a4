/*
 * Pulls the text of named elements out of an XML string carried in the start intent and returns it
 * to the handler that the request names. It uses plain substring search rather than an XML parser.
 * onStart posts MSG_XMLP with arg1 MSG_XMLP_GOT and a map from tag to text when at least one tag
 * matches. It sends MSG_XMLP_ERROR with null values when the tag list is empty, the XML is null or
 * nothing matches. onDestroy posts MSG_XMLP_DESTROY to the last request's handler.
 */
package tw.gov.prisalin.videocall.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;

import tw.gov.prisalin.videocall.EventHandler;
import tw.gov.prisalin.videocall.services.entities.XmlParseReq;
import tw.gov.prisalin.videocall.services.entities.XmlParseResp;

public class XmlParseService extends Service {
	/**
	 * MSG_XMLP is the what of every message; the other codes travel in arg1.
	 */
	public final static int MSG_XMLP = 21100;
	public final static int MSG_XMLP_START = 21101;
	public final static int MSG_XMLP_GOT = 21102;
	public final static int MSG_XMLP_END = 21103;
	public final static int MSG_XMLP_DESTROY = 21104;
	public final static int MSG_XMLP_ERROR = 21105;

	private static final String TAG = "XmlParseService";
	private static final boolean D = false;

	private XmlParseReq req = null;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		
	}

	private void sendMessgae(Handler toHandle, int what, XmlParseResp resp) {
		Message msg = Message.obtain();
		msg.what = MSG_XMLP;
		msg.arg1 = what;
		msg.obj = resp;
		if (toHandle != null) toHandle.sendMessage(msg);
	}

	/**
	 * Intent中的XmlParseReq有 
	 * 1. 回傳的Handler 
	 * 2. 要取值的tags 3. Xml字串
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		if (intent == null) {
			return;
		}
		this.req = intent.getParcelableExtra(EventHandler.xmlParseService);
		if (req == null) {
			return;
		}
		XmlParseResp xmlResp = new XmlParseResp();
		Handler toHandle = EventHandler.getHandler(req.getToHandler());
		xmlResp.setFromHandler(toHandle);
		// Parse XML
		ArrayList<String> tags = req.getTags();
		String xml = req.getXml();
		if (tags == null || tags.size() <= 0) {
			xmlResp.setValues(null);
			sendMessgae(toHandle, MSG_XMLP_ERROR, xmlResp);
			return;
		}
		if (xml == null) {
			xmlResp.setValues(null);
			sendMessgae(toHandle, MSG_XMLP_ERROR, xmlResp);
			return;
		}
		// Turns escaped angle brackets back into markup, so elements held as escaped text become
		// searchable; other entities such as &amp; are left as they are.
		xml = xml.replaceAll("&lt;", "<").replaceAll("&gt;", ">");
		HashMap<String, String> values = new HashMap<String, String>();
		Object[] tagArr = tags.toArray();
		for (int i = 0; i < tagArr.length; i++) {
			String tag = (String) tagArr[i];
			// Only the exact forms <tag> and </tag> match, taking the first occurrence of each; a
			// tag with attributes or a prefix is not found.
			int startTag = xml.indexOf("<" + tag + ">");
			int endTag = xml.indexOf("</" + tag + ">");
			// A tag is left out of the map unless both ends exist and the closing tag comes after
			// the opening one.
			if (startTag >= 0 && endTag >= 0 && endTag > startTag) {
				// The start index skips "<", the tag and ">": for tag "a" in "x<a>42</a>",
				// startTag is 1 and endTag is 6, so substring(4, 6) gives "42".
				values.put(tag, xml.substring(startTag + 1 + tag.length() + 1, endTag));
			}
		}
		// Any single match counts as success, even when other requested tags are missing.
		if (values.size() > 0) {
			xmlResp.setValues(values);
			sendMessgae(toHandle, MSG_XMLP_GOT, xmlResp);
		} else {
			xmlResp.setValues(null);
			sendMessgae(toHandle, MSG_XMLP_ERROR, xmlResp);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only the handler from the last request receives the destroy notice.
		if (req != null) {
			Handler toHandle = EventHandler.getHandler(req.getToHandler());
			sendMessgae(toHandle, MSG_XMLP_DESTROY, null);
		}
		req = null;
	}
}
