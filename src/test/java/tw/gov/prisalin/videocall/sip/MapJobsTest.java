/*
 * Drives the main map screen and the call screen through helpers inherited from MapTestBase. The
 * tests check marker titles, info-window text and the extras bundle that a call button hands on.
 * The last test points Const.SIP_SERVER_PORT at a UDP socket the test owns, so it can capture the
 * encrypted LOCATIONUPDATE the call screen sends. It restores the port in finally so later tests
 * see the old value. received() reads datagrams until one holds the wanted marker.
 */
package tw.gov.prisalin.videocall.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import tw.com.zaldavan.Const;
import tw.gov.prisalin.videocall.MyApplication;
import tw.gov.prisalin.videocall.R;
import tw.gov.prisalin.videocall.activities.ChatMsgEntity;
import tw.gov.prisalin.videocall.util.AES256Cipher;

/** Jobs 4-6 on the main screen and the call screen's map, driven as a user drives them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rTW")
public class MapJobsTest extends MapTestBase {

    @Test
    public void job4FixGivesMarkerCountyAndNumber() {
        fix(25.0330, 121.5654, 12.6f);
        assertEquals("台北市", title(map));
        assertEquals("您目前的位置", text(map, R.id.info_window_title));
        // The accuracy of 12.6 is rounded to 13 metres in the snippet, while the coordinates are
        // shown to four decimals.
        assertTrue(text(map, R.id.info_window_snippet).startsWith("緯度：25.0330度　經度：121.5654度\n精準度：13公尺"));
        Bundle call = call(R.string.btn_video_call);
        assertEquals("11001", call.getString("sip_number"));
        assertEquals("01", call.getString("area_code"));
        assertEquals(25.0330, call.getDouble("info_latitude"), 0);
        assertEquals(121.5654, call.getDouble("info_longitude"), 0);
        // The bundle keeps the unrounded 12.6 that the snippet showed as 13.
        assertEquals(12.6f, call.getFloat("info_accuracy"), 0);
        assertEquals("A", call.getString("info_type"));

        // After a pause and resume, a second fix must still replace both the county title and the
        // SIP number.
        controller.pause().resume();
        fix(22.6273, 120.3014, 20f);
        assertEquals("高雄市", title(map));
        assertEquals("11002", call(R.string.btn_video_call).getString("sip_number"));
    }

    @Test
    public void job5TapSetsManualPointAndMarkerTapReturnsToAutomatic() {
        fix(25.023, 121.489, 10f);
        assertEquals("台北市", title(map));
        View mapView = map.findViewById(R.id.google_map);
        // 93 px left of the centre at zoom 15 (256 px world at zoom 0, density 1)
        tapAt(map, mapView, mapView.getWidth() / 2f - 93, mapView.getHeight() / 2f);
        assertEquals("新北市", title(map));
        assertEquals("手動定位點", text(map, R.id.info_window_title));
        Bundle call = call(R.string.btn_video_call);
        assertEquals("M", call.getString("info_type"));
        assertEquals("11008", call.getString("sip_number"));
        assertEquals(25.023, call.getDouble("info_latitude"), 1e-6);
        // At zoom 15 the world is 256 << 15 = 8388608 px wide, so 93 px is 93 * 360 / 8388608,
        // about 0.00399 degrees, giving about 121.48501; latitude is unchanged because the tap
        // lies on the centre row.
        assertEquals(121.489 - 93 * 360.0 / (256 << 15), call.getDouble("info_longitude"), 1e-6);

        // Tapping the manual pin drops it, and the title and info window go back to the automatic
        // fix.
        tap(map, pin(map, "手動定位點"));
        assertEquals("台北市", title(map));
        assertEquals("您目前的位置", text(map, R.id.info_window_title));
    }

    @Test
    public void job6NoCountyOpensPickerAndCallsPickedCounty() {
        fix(23.5, 120.0, 10f); // Taiwan Strait
        assertEquals(map.getString(R.string.str_mapactivity_11), title(map));
        // The second argument selects a picker entry; the expected area 02 and number 11002 are
        // those of the county named in the trailing comment.
        Bundle call = call(R.string.btn_voice_call, 1); // 高雄市
        assertEquals("11002", call.getString("sip_number"));
        assertEquals("02", call.getString("area_code"));
        assertTrue(call.getBoolean("isVoiceOnly"));
    }

    @Test
    public void callScreenMapPinSendsPositionAndPinTapRemovesIt() throws Exception {
        // Saved so that finally can restore the shared static, whatever the test's outcome.
        String port = Const.SIP_SERVER_PORT;
        // The socket is bound before the port is set, so every datagram the call screen sends
        // reaches this test.
        try (DatagramSocket dispatch = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            Const.SIP_SERVER_PORT = String.valueOf(dispatch.getLocalPort());
            fix(25.0330, 121.5654, 12.6f);
            Intent intent = new Intent(map, CallActivity.class).putExtras(call(R.string.btn_video_call));
            ActivityController<CallActivity> screen = Robolectric.buildActivity(CallActivity.class, intent).setup();
            CallActivity call = screen.get();
            // Lets the call screen's startup work run before its buttons are used.
            idle();
            call.findViewById(R.id.btn_map).performClick();
            View mapView = call.findViewById(R.id.google_map);
            tapAt(call, mapView, mapView.getWidth() / 2f, mapView.getHeight() / 2f);
            // The click goes to the info window's container, the parent of the title view, which
            // is what sends the position.
            tap(call, (View) call.findViewById(R.id.info_window_title).getParent());

            ListView chat = call.findViewById(R.id.chat_listview);
            // The confirmation is expected as the newest entry, so the last adapter item is read.
            ChatMsgEntity note = (ChatMsgEntity) chat.getAdapter().getItem(chat.getAdapter().getCount() - 1);
            assertTrue(note.getMessage().startsWith("已傳送座標資訊\n經度：121.5654度　緯度：25.0330度"));
            String body = received(dispatch, "<LOCATIONUPDATE>");
            // 16 is the length of "<LOCATIONUPDATE>", so the substring starts just after the open
            // tag.
            body = body.substring(body.indexOf("<LOCATIONUPDATE>") + 16, body.indexOf("</LOCATIONUPDATE>"));
            String plain = AES256Cipher.decrypt(body, MyApplication.getSecureKkeeyy(), call.getString(R.string.test01));
            // Passing plain as the message shows the decrypted text on failure; X holds the
            // longitude and Y the latitude, each with six decimals.
            assertTrue(plain, plain.startsWith("<X>121.565400</X><Y>25.033000</Y><DEV>0</DEV><A>0</A><TYPE>M</TYPE>"));

            tapAt(call, mapView, mapView.getWidth() / 2f, mapView.getHeight() / 2f);
            tap(call, pin(call, call.getString(R.string.str_call_15)));
            // After the pin labelled str_call_15 is tapped, no pin with that label may remain.
            assertEquals(0, pins(call, call.getString(R.string.str_call_15)).size());
            // The screen is torn down inside the try, while the socket it sends to is still open.
            screen.pause().stop().destroy();
        } finally {
            Const.SIP_SERVER_PORT = port;
        }
    }

    /** The first datagram that holds mark (the INVITE and others come first). */
    static String received(DatagramSocket socket, String mark) throws Exception {
        // With a 3 s timeout, receive() throws SocketTimeoutException, so a missing datagram fails
        // the test instead of hanging it.
        socket.setSoTimeout(3000);
        // 65536 bytes holds any UDP datagram; the buffer is shared, but each new packet resets its
        // length.
        byte[] buf = new byte[65536];
        while (true) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            socket.receive(p);
            String s = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
            if (s.contains(mark)) return s;
        }
    }
}
