/*
 * Starts a separate java process that runs stubs/server/DispatchServer.java on a free loopback UDP
 * port, and points SipLib at that port so the app under test talks to it. A daemon thread copies
 * every output line of the process into a shared list. requests() and messages() parse that list
 * on demand, and say() writes dispatcher commands to the process's stdin. await() pumps
 * Robolectric's main looper so app callbacks run while a test waits. Build one before the call
 * screen starts and close it afterwards, as try-with-resources does.
 */
package tw.gov.prisalin.videocall.sip;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.maps.model.LatLng;

import tw.com.zaldavan.SipLib;
import tw.gov.prisalin.videocall.MyApplication;
import tw.gov.prisalin.videocall.R;
import tw.gov.prisalin.videocall.util.AES256Cipher;

/**
 * Test helper: the dispatch stand-in (stubs/server/DispatchServer.java) run on a free loopback
 * port, SipLib pointed at it; say() plays the dispatcher, requests() reads what it received.
 */
final class Dispatch implements AutoCloseable {
    /**
     * The loopback port picked by the probe socket; it is passed both to the server process and to
     * SipLib.
     */
    final int port;
    private final Process process;
    private final PrintStream input;
    /**
     * The reader thread appends while the test thread iterates in requests(), so a copy-on-write
     * list gives each loop a snapshot and never throws ConcurrentModificationException.
     */
    private final List<String> lines = new CopyOnWriteArrayList<>();

    Dispatch() throws Exception {
        // The default lets the call ring for 500 ms before it is answered.
        this(500);
    }

    /** ringMs: how long the dispatcher lets the call ring before answering. */
    Dispatch(long ringMs) throws Exception {
        // SipLib keeps the context of the first application of this JVM; give it this test's one.
        Field context = SipLib.class.getDeclaredField("context");
        context.setAccessible(true);
        // The field is static, so set() takes a null target, and the null value lets init() below
        // take this test's application.
        context.set(null, null);
        SipLib.init(RuntimeEnvironment.getApplication());
        // Binding port 0 lets the OS choose a free port; the socket closes at the end of the block
        // so the server process can bind the same number.
        try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
        // The path is relative, so tests must run from the directory that holds stubs; merging
        // stderr into stdout makes server errors land in lines too.
        process = new ProcessBuilder("java", "stubs/server/DispatchServer.java", String.valueOf(port),
                String.valueOf(ringMs)).redirectErrorStream(true).start();
        // Autoflush is on, so each say() reaches the process at once instead of waiting in a
        // buffer.
        input = new PrintStream(process.getOutputStream(), true, "UTF-8");
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        Thread reader = new Thread(() -> {
            try {
                // readLine returns null when the process exits, which ends the loop.
                for (String l; (l = out.readLine()) != null; ) {
                    lines.add(l);
                }
            } catch (Exception e) {
                // process ended
            }
        });
        // As a daemon, the reader cannot keep the test JVM alive after the process is gone.
        reader.setDaemon(true);
        reader.start();
        // The first output line marks the server as running; only then is SipLib switched to the
        // port, and after 10 s the test fails instead.
        await("dispatch stand-in up", () -> !lines.isEmpty());
        SipLib.getInstance().setSIP_SERVER_PORT(String.valueOf(port));
    }

    /** The call screen's intent as the main screen builds it: Taipei, area 01, number 11001. */
    static Intent callIntent(boolean voiceOnly) {
        // The same point, 25.0375/121.5637, fills both the map centre and the reported position.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CallActivity.class);
        i.putExtra("gmap_latlng", new LatLng(25.0375, 121.5637));
        i.putExtra("gmap_zoom", 15f);
        i.putExtra("info_latitude", 25.0375);
        i.putExtra("info_longitude", 121.5637);
        i.putExtra("info_altitude", 12.0);
        i.putExtra("info_accuracy", 5f);
        i.putExtra("info_time", "2026-01-02 03:04:05");
        i.putExtra("info_type", "A");
        i.putExtra("area_code", "01");
        i.putExtra("sip_number", "11001");
        i.putExtra("testmode", false);
        i.putExtra("isVoiceOnly", voiceOnly);
        return i;
    }

    /** A line typed at the dispatcher's console: "USER TEXT" or "bye". */
    void say(String line) {
        input.println(line);
    }

    /** Requests received with this method, in order: "Request" (method and URI), headers, "Body". */
    List<Map<String, String>> requests(String method) {
        // A request begins at a line like "MESSAGE sip:..."; the indented "  Name: value" lines
        // after it become entries, split at the first colon with the space after it dropped, so "
        // Body: hi" maps Body to hi.
        List<Map<String, String>> found = new ArrayList<>();
        Map<String, String> current = null;
        for (String l : lines) {
            if (l.startsWith("  ") && current != null) {
                int colon = l.indexOf(':');
                current.put(l.substring(2, colon), l.substring(colon + 2));
            } else if (l.startsWith(method + " sip:")) {
                current = new LinkedHashMap<>();
                current.put("Request", l);
                found.add(current);
            } else {
                // Any other line ends the current request, so the headers of requests with another
                // method are never merged into a found one.
                current = null;
            }
        }
        return found;
    }

    /** Bodies of the MESSAGEs received, in order. */
    List<String> messages() {
        List<String> bodies = new ArrayList<>();
        for (Map<String, String> m : requests("MESSAGE")) {
            // MESSAGE requests without a Body entry are skipped, so the list holds only bodies.
            if (m.containsKey("Body")) {
                bodies.add(m.get("Body"));
            }
        }
        return bodies;
    }

    /**
     * Runs the main looper until the condition holds (10 s at most), then once more after two of
     * the core's 20 ms iterations, so the events it still holds (a call's End) are delivered.
     */
    static void await(String what, BooleanSupplier condition) {
        // The deadline uses wall-clock time because the core works on real threads, not on
        // Robolectric's clock.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // fail() throws AssertionError, so the loop never runs past the deadline.
                fail("timed out waiting for " + what);
            }
            // idle() runs the tasks already posted to the main looper, and the sleep gives
            // background threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        try {
            Thread.sleep(40);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text inside tag (e.g. NEWSIPCALL), decrypted with the app's key and IV. */
    static String decrypt(String text, String tag) throws Exception {
        // For "<NEWSIPCALL>abc</NEWSIPCALL>" the start is the index of the open tag plus 10 + 2
        // for the brackets, which lands on abc; only the first occurrence is read.
        String inner = text.substring(text.indexOf("<" + tag + ">") + tag.length() + 2, text.indexOf("</" + tag + ">"));
        return AES256Cipher.decrypt(inner, MyApplication.getSecureKkeeyy(),
                RuntimeEnvironment.getApplication().getString(R.string.test01));
    }

    @Override
    public void close() {
        // Ending the process closes its output, so the reader thread sees end of stream and stops.
        process.destroy();
    }
}
