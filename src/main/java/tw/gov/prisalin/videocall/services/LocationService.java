/*
 * Sends one location fix to a SOAP 1.2 web service and reports the outcome to the main activity's
 * handler. onStart reads five string extras and, when all are present, runs callWS on a new thread
 * so the network call stays off the main thread. callWS checks connectivity, builds the XML
 * envelope from the stored fields, POSTs it and maps the reply to a status code. Each outcome
 * reaches EventHandler.mainActivityHandler through sendMessgae as MSG_WS, with the code in arg1,
 * and onDestroy posts MSG_WS_DESTROY.
 */
package tw.gov.prisalin.videocall.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import tw.gov.prisalin.videocall.EventHandler;
import tw.gov.prisalin.videocall.R;
import tw.gov.prisalin.videocall.util.Util;

public class LocationService extends Service {

	private static final String TAG = "110Report: UploadLocationService";
	private static final boolean D = false;

	/**
	 * 回傳定位狀態.
	 * <ul>
	 * <li>0:錯誤</li>
	 * <li>1:成功</li>
	 * <li>2:定位網路未啟動</li>
	 * <li>3:參數不足</li>
	 * </ul> 異常:
	 * <ul>
	 * <li>0 =錯誤</li>
	 * </ul>
	 */
	public static final int MSG_WS = 90000;
	public static final int MSG_WS_DESTROY = 90001;

	/**
	 * Set by onStart on the main thread and read later by callWS on the worker thread that onStart
	 * creates.
	 */
	private String strPhone_No, strApp_Lat, strApp_Lon, strRadius, uKey;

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
			// A null intent, null extras or any missing value all give status 3, and no request is
			// made.
			sendMessgae(3);
			return;
		}
		Bundle bundle = intent.getExtras();
		if (bundle == null) {
			sendMessgae(3);
			return;
		}
		strPhone_No = bundle.getString("strPhone_No");
		strApp_Lat = bundle.getString("strApp_Lat");
		strApp_Lon = bundle.getString("strApp_Lon");
		strRadius = bundle.getString("strRadius");
		uKey = bundle.getString("uKey");

		// Each of the five values only has to be non-null; empty strings pass and are sent as they
		// are.
		if (strPhone_No != null && strApp_Lat != null && strApp_Lon != null && strRadius != null && uKey != null) {
			Thread thread = new Thread(callWS);
			thread.start();
		} else {
			sendMessgae(3);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Message msg = Message.obtain();
		msg.what = LocationService.MSG_WS_DESTROY;

		if (EventHandler.mainActivityHandler != null) {
			EventHandler.mainActivityHandler.sendMessage(msg);
		}
	}

	private Runnable callWS = new Runnable() {
		public void run() {
			String strLogString = "phone= " + strPhone_No + " || Lat= " + strApp_Lat + " || Lon= " + strApp_Lon + " || radius= " + strRadius + " || time=";

			try {
				// 檢查網路狀態
				if (!_checkNetwork()) {
					// No active network that is connected and available gives status 2.
					sendMessgae(2);
					return;
				}

				// The endpoint comes from a string resource; a malformed URL throws and ends in
				// the outer catch as status 0.
				URL urlAPI = new URL(getResources().getString(R.string.longstr1));
				StringBuffer sbData = new StringBuffer();

				sbData.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
				sbData.append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">");
				sbData.append("<soap12:Body><InsertGPSDataIntoDB xmlns=\"http://tempuri.org/\">");
				// Values are appended without XML escaping, so each must already be text that is
				// valid inside an element.
				sbData.append("<strPhone_No>").append(strPhone_No).append("</strPhone_No>");
				sbData.append("<strApp_Lat>").append(strApp_Lat).append("</strApp_Lat>");
				sbData.append("<strApp_Lon>").append(strApp_Lon).append("</strApp_Lon>");
				sbData.append("<strRadius>").append(strRadius).append("</strRadius>");
				sbData.append("<uKey>").append(uKey).append("</uKey>");

				sbData.append("</InsertGPSDataIntoDB></soap12:Body>");
				sbData.append("</soap12:Envelope>");
				String strData = sbData.toString();
				// getBytes() uses the platform default charset, which is UTF-8 on Android and
				// matches the declared content type.
				byte[] data = strData.getBytes();

				// 使用系統預設的憑證信任設定
				try {
					// A null KeyStore makes the factory use the platform's default trusted
					// certificates.
					TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
					tmf.init((KeyStore) null);

					SSLContext ctx = SSLContext.getInstance("TLS");
					ctx.init(null, tmf.getTrustManagers(), new SecureRandom());

					// This sets the default for every HttpsURLConnection opened afterwards in the
					// process, not just this request.
					HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
				} catch (Exception ex) {
					// A TLS setup failure gives status 0 before any connection is opened.
					sendMessgae(0);
					return;
				}

				HttpURLConnection hc = null;
				// Both branches call the same openConnection; the https branch only casts the
				// result to the HTTPS type.
				if (urlAPI.getProtocol().toLowerCase().equals("https")) {
					// HTTPS使用
					hc = (HttpsURLConnection) urlAPI.openConnection();
				} else {
					hc = (HttpURLConnection) urlAPI.openConnection();
				}
				hc.addRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");
				// Content-Length is the byte count of the encoded body, not the character count,
				// so it stays correct when values contain multibyte characters.
				hc.addRequestProperty("Content-Length", String.valueOf(data.length));
				hc.setRequestMethod("POST");
				hc.setAllowUserInteraction(true);
				// 宣告連線的timeout
				hc.setConnectTimeout(10000);
				// 宣告讀取的timeout
				hc.setReadTimeout(10000);
				// Both timeouts are 10 seconds, and expiry throws into the outer catch as status
				// 0; the body is written first and the response read afterwards.
				hc.setDoInput(true);
				hc.setDoOutput(true);

				// Send data
				OutputStream urlOut = hc.getOutputStream();
				try {
					urlOut.write(data);
					urlOut.flush();
				} catch (Exception ie) {
					// The exception is rethrown so the outer catch reports status 0, and the
					// finally block still closes the stream.
					throw ie;
				} finally {
					if (urlOut != null) {
						urlOut.close();
					}
				}

				// Get the response
				if (hc.getResponseCode() == 200) {
					// Only HTTP 200 has its body read; any other response code gives status 0.
					InputStream input = hc.getInputStream();
					try {
						BufferedReader dataIn = new BufferedReader(new InputStreamReader(input));
						String strLine = "";
						String strResp = "";
						while ((strLine = dataIn.readLine()) != null) {
							strResp += strLine;
						}

						dataIn.close();
						input.close();

						// Success depends only on the response element name appearing somewhere in
						// the body: a reply containing "<InsertGPSDataIntoDBResponse>" gives 1,
						// and a SOAP fault without it gives 0.
						if (strResp.indexOf("InsertGPSDataIntoDBResponse") >= 0) {
							sendMessgae(1);
						} else {
							sendMessgae(0);
						}
					} catch (Exception e) {
						sendMessgae(0);
					} finally {
						if (input != null) {
							input.close();
						}
					}
				} else {
					sendMessgae(0);
				}

				// Reached only when nothing threw; an exception skips disconnect and goes straight
				// to status 0.
				hc.disconnect();

			} catch (Exception e2) {
				sendMessgae(0);
			}
		}
	};

	/**
	 * Each call sends a fresh Message with MSG_WS, the result code in arg1 and the current time
	 * string in obj; if no main handler is registered, the result is dropped.
	 */
	private void sendMessgae(int result) {
		Message msg = Message.obtain();
		msg.what = LocationService.MSG_WS;
		msg.arg1 = result;
		msg.obj = Util.getNowDateTime();

		if (EventHandler.mainActivityHandler != null) {
			EventHandler.mainActivityHandler.sendMessage(msg);
		}
	}

	private boolean _checkNetwork() {
		ConnectivityManager cmgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cmgr.getActiveNetworkInfo();

		if (networkInfo != null && networkInfo.isConnected()) {
			return networkInfo.isAvailable();
		} else {
			return false;
		}
	}

}
