/*
 * Sends one form-encoded POST on its own thread and reports the outcome to an optional Android
 * Handler. run sets one-second timeouts, gets a fresh client from getHttpClient, and posts the
 * name-value pairs as UTF-8. On HTTP 200 it sends the body text with the caller's message code. A
 * non-200 status or any exception sends ERROR with a short text instead, except for URLs
 * containing getBusySec, whose failures are only logged. getHttpClient routes HTTPS through
 * SecureSSLSocketFactory, whose SSL context uses the platform's default trust managers.
 */
package tw.gov.prisalin.videocall.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class HttpsPostThread extends Thread {

    private final static String TAG = "HttpsPostThread";

    public final static int SUCCESS = 200;

    public final static int ERROR = 404;

    private Handler handler;

    private String httpUrl;

    /**
     * Message.what sent with the body on HTTP 200; it is SUCCESS unless the four-argument
     * constructor supplies another code, while failures always use ERROR.
     */
    private int mWhat;

    private List<NameValuePair> valueList;

    public HttpsPostThread(Handler handler, String httpUrl, List<NameValuePair> valueList) {
        this.handler = handler;
        this.httpUrl = httpUrl;
        this.valueList = valueList;
        this.mWhat = SUCCESS;
    }

    public HttpsPostThread(Handler handler, String httpUrl, List<NameValuePair> valueList, int what) {
        this.handler = handler;
        this.httpUrl = httpUrl;
        this.valueList = valueList;
        this.mWhat = what;
    }

    public void run() {

        String result = null;

        try {

            BasicHttpParams httpParameters = new BasicHttpParams();
            // The same 1000 ms bound applies to waiting for a pooled connection, to connecting,
            // and to each socket read, so a slow server surfaces as an exception caught below.
            ConnManagerParams.setTimeout(httpParameters, 1000);
            HttpConnectionParams.setConnectionTimeout(httpParameters, 1000);
            HttpConnectionParams.setSoTimeout(httpParameters, 1000);

            HttpClient httpClient = getHttpClient(httpParameters);
            HttpPost httpPost = new HttpPost(httpUrl);

            httpPost.setEntity(new UrlEncodedFormEntity(valueList, HTTP.UTF_8));
            httpPost.setParams(httpParameters);

            HttpResponse httpResponse;
            try {
                httpResponse = httpClient.execute(httpPost);

            }catch (UnknownHostException e) {
                // Both network failures are rethrown as plain Exceptions, so the outer catch logs
                // the message and posts the generic error text.
                throw new Exception("Unable to access " + e.getLocalizedMessage());

            }catch (SocketException e) {
                throw new Exception(e.getLocalizedMessage());
            }

            int statusCode = httpResponse.getStatusLine().getStatusCode();

            if (statusCode == HttpStatus.SC_OK) {

                // The whole body is decoded as UTF-8 and passed as Message.obj; with a null
                // handler the result is only logged.
                result = EntityUtils.toString(httpResponse.getEntity(), HTTP.UTF_8);
                if (handler != null) {
                    handler.sendMessage(Message.obtain(handler, mWhat, result));
                }

            } else {
                // The status code is appended to the fixed prefix, so a 500 response yields the
                // prefix followed by "500".
                result = "\u8acb\u6c42\u5931\u6557" + statusCode;
                // getBusySec時，不顯示
                if (handler != null && !httpUrl.contains("getBusySec")) {
                    handler.sendMessage(Message.obtain(handler, ERROR, result));
                }
            }

            // Logs at most the first 100 characters, so a 40-character body is logged whole.
            Log.d(TAG, "url:" + httpUrl + " result: "
                    + (result != null ? result.substring(0, Math.min(result.length(), 100)) : "null"));

        } catch (Exception e) {
            Log.e(TAG, "Request failed: " + e.getMessage());
            // getBusySec時，不顯示
            if (handler != null && !httpUrl.contains("getBusySec")) {
                handler.sendMessage(Message.obtain(handler, ERROR, "\u8acb\u6c42\u5931\u6557,\u7570\u5e38\u9000\u51fa"));
            }
        }
        // No Runnable was passed to the Thread constructor, so this call does nothing further.
        super.run();
    }

    public static HttpClient getHttpClient(HttpParams httpParams) {
        try {
            // load(null, null) initialises an empty store, which a KeyStore needs before
            // SSLSocketFactory's constructor can use it.
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);
            SSLSocketFactory sslSocketFactory = new SecureSSLSocketFactory(trustStore);
            sslSocketFactory.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);

            HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
            // With expect-continue on, the client sends an Expect: 100-continue header and waits
            // for the server's go-ahead before sending the form body.
            HttpProtocolParams.setUseExpectContinue(httpParams, true);

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sslSocketFactory, 443));

            // run calls this method for every request, so each request gets its own connection
            // pool built from this registry.
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParams, registry);

            return new DefaultHttpClient(ccm, httpParams);

        } catch (Exception e) {
            Log.e(TAG, "Error creating secure HttpClient: " + e.getMessage());
            // Any setup failure falls back to a client with the library's default schemes, so the
            // request still goes out without SecureSSLSocketFactory.
            return new DefaultHttpClient(httpParams);
        }
    }

    static class SecureSSLSocketFactory extends SSLSocketFactory {

        /**
         * Field initialisers run after super(truststore) returns, and getInstance's
         * NoSuchAlgorithmException is covered by the constructor's throws clause.
         */
        final SSLContext sslContext = SSLContext.getInstance("TLS");

        public SecureSSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {

            super(truststore);

            String defaultAlgorithm = TrustManagerFactory.getDefaultAlgorithm();

            TrustManagerFactory factory = TrustManagerFactory.getInstance(defaultAlgorithm);
            // A null KeyStore makes the factory use the platform's default trusted certificates
            // instead of the empty truststore given to super.
            factory.init((KeyStore) null);

            sslContext.init(null, factory.getTrustManagers(), new SecureRandom());
        }

        /**
         * Both overrides create sockets through sslContext rather than the parent's own context,
         * whether layered over an existing socket or fresh.
         */
        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoclose) throws IOException, UnknownHostException {
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoclose);
        }

        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }
    }
}
