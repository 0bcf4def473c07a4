/*
 * Starts the GPS web service source under stubs/server as a separate Java process on a free
 * loopback port. It points LocationService at that process by overriding the one string resource
 * the service reads for its URL, then drives the service through Robolectric. Each upload waits
 * for the service to post a MSG_WS message to EventHandler.mainActivityHandler and returns that
 * message's arg1 status. The server prints each record it stores on its output, and the tests read
 * that output line by line. One server process serves every test in the class.
 */
package tw.gov.prisalin.videocall.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tw.gov.prisalin.videocall.EventHandler;
import tw.gov.prisalin.videocall.R;

/** Job 15: LocationService uploads a position to the GPS web service (stubs/server) and reports the status. */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {
    static Process server;
    static BufferedReader serverOut;
    static String url;
    final List<Message> replies = new ArrayList<>();

    @BeforeClass
    public static void startWebService() throws Exception {
        int port;
        // Binding to port 0 lets the system pick a free port, and the socket is closed before the
        // child starts so the child can bind the same port.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        // Uses the launcher of the JVM running the tests, which can run a single .java source file
        // directly.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        server = new ProcessBuilder(java, "stubs/server/GpsWebService.java", String.valueOf(port)).redirectErrorStream(true).start();
        serverOut = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"));
        // Blocks until the server's first output line arrives, so no test connects before it is
        // listening.
        assertTrue(serverOut.readLine().contains("listening"));
        url = "http://127.0.0.1:" + port + "/GpsWebService.asmx";
    }

    @AfterClass
    public static void stopWebService() {
        server.destroy();
    }

    /** LocationService as the app runs it, with R.string.longstr1 naming the test's web service. */
    public static class LocalLocationService extends LocationService {
        @Override
        public Resources getResources() {
            Resources res = super.getResources();
            // Copies assets, metrics and configuration from the real resources, so every other
            // string still resolves as the app sees it.
            return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                @Override
                public String getString(int id) {
                    return id == R.string.longstr1 ? url : super.getString(id);
                }
            };
        }
    }

    @Before
    public void registerMainHandler() {
        EventHandler.mainActivityHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copied because the looper recycles the original message once handleMessage
                // returns.
                replies.add(Message.obtain(msg));
            }
        };
    }

    int upload(String lat) throws Exception {
        Intent intent = new Intent();
        // A null latitude leaves the intent with no extras at all, which the service answers with
        // status 3.
        if (lat != null) {
            intent.putExtra("strPhone_No", "0912345678").putExtra("strApp_Lat", lat).putExtra("strApp_Lon", "121.565")
                    .putExtra("strRadius", "25").putExtra("uKey", "npa110-local-ukey");
        }
        // The 1-based position of this call's reply, so replies from earlier uploads in the same
        // test are skipped.
        int n = replies.size() + 1;
        Robolectric.buildService(LocalLocationService.class, intent).create().startCommand(0, 1);
        // Up to 1500 rounds of 10 ms, about 15 s; idling the main looper delivers what the
        // service's worker posted.
        for (int i = 0; i < 1500 && replies.size() < n; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("no reply", replies.size() >= n);
        assertEquals(LocationService.MSG_WS, replies.get(n - 1).what);
        return replies.get(n - 1).arg1;
    }

    @Test
    public void uploadIsStoredAndAnswers1() throws Exception {
        assertEquals(1, upload("25.033"));
        // The server echoes phone, latitude, longitude, radius and key, joined by " | ", after a
        // prefix ending in ": ".
        assertTrue(serverOut.readLine().endsWith(": 0912345678 | 25.033 | 121.565 | 25 | npa110-local-ukey"));
    }

    @Test
    public void faultAnswers0MissingExtrasAnswer3OfflineAnswers2() throws Exception {
        // A latitude that is not a number makes the server fault, which the service reports as 0.
        assertEquals(0, upload("north"));
        assertEquals(3, upload(null));
        // With no active network the service reports 2 without reaching the server, and the state
        // lasts for the rest of this test.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals(2, upload("25.033"));
    }
}
