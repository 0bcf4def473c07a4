/*
 * Covers the utility classes other parts of the app call. HttpsPostThread is run against a
 * loopback JDK HttpServer that echoes the request body and answers 500 on /fail, and then against
 * a port nothing listens on. The helper post collects what the thread reports through a
 * main-looper Handler and checks that exactly one message arrives. The other tests check XmlParser
 * lookups, Util checks and conversions, ParamInfo round-tripping through a Parcel, and the row
 * views ChatMsgViewAdapter builds for received and own messages.
 */
package tw.gov.prisalin.videocall.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tw.gov.prisalin.videocall.R;
import tw.gov.prisalin.videocall.activities.ChatMsgEntity;
import tw.gov.prisalin.videocall.activities.ChatMsgViewAdapter;
import tw.gov.prisalin.videocall.modules.entities.NameSpace;
import tw.gov.prisalin.videocall.modules.entities.ParamInfo;

/** Job 16: the library calls other parts of the app make. */
@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {

    Message post(String url, List<NameValuePair> form) throws Exception {
        List<Message> got = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The message is copied, because the original is recycled once handleMessage
                // returns.
                got.add(Message.obtain(msg));
            }
        };
        // The value 7 is the what code the thread reports on success. Errors use
        // HttpsPostThread.ERROR instead.
        HttpsPostThread thread = new HttpsPostThread(handler, url, form, 7);
        thread.start();
        // The thread posts to the main looper, which is paused under Robolectric, so delivery
        // happens only in idle() after the join.
        thread.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, got.size());
        return got.get(0);
    }

    @Test
    public void httpsPostThreadPostsFormAndReportsBodyErrorStatusAndUnreachableHost() throws Exception {
        // Port 0 picks a free port, and the server binds to loopback only.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            byte[] body = ex.getRequestBody().readAllBytes();
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/fail") ? 500 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        List<NameValuePair> form = Arrays.asList(new BasicNameValuePair("name", "王小明"), new BasicNameValuePair("phone", "0912345678"));
        try {
            Message ok = post(base + "/echo", form);
            assertEquals(7, ok.what);
            // The echoed body is the form URL-encoded, with the name percent-encoded as UTF-8
            // bytes and the pairs joined by &.
            assertEquals("name=%E7%8E%8B%E5%B0%8F%E6%98%8E&phone=0912345678", ok.obj);
            Message fail = post(base + "/fail", form);
            assertEquals(HttpsPostThread.ERROR, fail.what);
            // For a non-200 status the reported text ends with the status code.
            assertEquals("請求失敗500", fail.obj);
        } finally {
            server.stop(0);
        }
        int closed;
        // A port is opened and released at once, so nothing listens there and the post fails to
        // connect, giving the "abnormal exit" text.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = s.getLocalPort();
        }
        Message down = post("http://127.0.0.1:" + closed + "/", form);
        assertEquals(HttpsPostThread.ERROR, down.what);
        assertEquals("請求失敗,異常退出", down.obj);
    }

    @Test
    public void xmlParserReadsTheKthTagText() throws Exception {
        XmlParser parser = new XmlParser();
        // Before any parse there is nothing to find, so the lookup gives null rather than
        // throwing.
        assertNull(parser.getTagText("a", 0));
        parser.parse("<r><a>1</a><a>二</a><b><c/></b></r>");
        // The index counts matching tags from 0, so 1 is the second <a>.
        assertEquals("二", parser.getTagText("a", 1));
        assertNull(parser.getTagText("a", 2));
        // An element whose only child is another element has no text, so the lookup gives null.
        assertNull(parser.getTagText("b", 0));
    }

    @Test
    public void utilChecksAndConversions() throws Exception {
        assertEquals(5, Util.isqrt(25));
        // isqrt rounds down, so 24 gives 4.
        assertEquals(4, Util.isqrt(24));
        // Surrounding spaces are ignored. The id must be one letter and nine digits, so eight
        // digits fail.
        assertTrue(Util.checkIdno(" A123456789 "));
        assertFalse(Util.checkIdno("A12345678"));
        assertTrue(Util.checkIsName("王明"));
        assertFalse(Util.checkIsName(" 王 "));
        // Each item becomes title;url;date, with any ";" inside a field removed: "a;b" becomes
        // "ab". An empty object gives three empty fields, ";;".
        assertEquals(Arrays.asList("ab;http://x;2024/01/01", ";;"), Util.getNewsListfromJSON(
                "{\"jsonDataResult\":[{\"pushTitle\":\"a;b\",\"pushURL\":\"http://x\",\"pushDate\":\"2024/01/01\"},{}]}"));
        assertTrue(Util.getNowDateTime().matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void paramInfoSurvivesAParcel() {
        ParamInfo info = new ParamInfo("uKey", "k1", new ArrayList<>(Arrays.asList(new NameSpace("q", "urn:q"))));
        Parcel p = Parcel.obtain();
        info.writeToParcel(p, 0);
        // The parcel is rewound to the start before it is read back.
        p.setDataPosition(0);
        ParamInfo back = ParamInfo.CREATOR.createFromParcel(p);
        assertEquals("uKey", back.getTag());
        assertEquals("k1", back.getText());
        assertEquals("urn:q", back.getNameSpaces().get(0).getUri());
        assertEquals("q", back.getNameSpaces().get(0).getPrefix());
    }

    @Test
    public void chatAdapterShowsReceivedLeftAndOwnRight() {
        ChatMsgViewAdapter adapter = new ChatMsgViewAdapter(RuntimeEnvironment.getApplication(), Arrays.asList(
                new ChatMsgEntity("10:00", "請說明位置", true), new ChatMsgEntity("10:01", "我在路口", false)));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // Entries flagged true take the received (COM) type, and those flagged false take the own
        // (TO) type.
        assertEquals(ChatMsgViewAdapter.IMsgViewType.IMVT_COM_MSG, adapter.getItemViewType(0));
        assertEquals(ChatMsgViewAdapter.IMsgViewType.IMVT_TO_MSG, adapter.getItemViewType(1));
        View left = adapter.getView(0, null, parent);
        View right = adapter.getView(1, null, parent);
        assertEquals("請說明位置", ((TextView) left.findViewById(R.id.chatcontent)).getText().toString());
        assertEquals("10:01", ((TextView) right.findViewById(R.id.sendtime)).getText().toString());
        assertEquals(Gravity.LEFT, ((LinearLayout) left).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals(Gravity.RIGHT, ((LinearLayout) right).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        // A convertView that is passed back in is reused rather than inflated again.
        assertSame(left, adapter.getView(0, left, parent));
    }
}
