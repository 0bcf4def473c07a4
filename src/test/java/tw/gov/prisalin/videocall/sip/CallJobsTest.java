/*
 * Drives the call screens end to end under Robolectric in the zh-rTW locale: MapActivity starts
 * calls, and CallActivity carries them to a Dispatch object created fresh for each test. Dispatch
 * answers on loopback, records each SIP request and message it gets, and sends the dispatcher's
 * side of the call through say. Activities are opened through open() so tearDown can pause, stop
 * and destroy them, and Dispatch.await waits on a named condition while the calls run. call()
 * opens CallActivity and waits for three new ACKs, so most tests start from an answered call.
 * Location fixes, cameras and media players come from shadows, and the static call flags and
 * Util.busySec are reset around each test.
 */
package tw.gov.prisalin.videocall.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.gov.prisalin.videocall.sip.Dispatch.await;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.readystatesoftware.viewbadger.BadgeView;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.CoreListener;
import org.linphone.core.Factory;
import org.linphone.core.Transports;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;

import tw.com.zaldavan.SipLib;

import tw.gov.prisalin.videocall.MyApplication;
import tw.gov.prisalin.videocall.R;
import tw.gov.prisalin.videocall.activities.ChatMsgEntity;
import tw.gov.prisalin.videocall.util.AES256Cipher;
import tw.gov.prisalin.videocall.util.Util;

/** Jobs 7-12: calls from the main screen to the dispatch stand-in, through CallActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rTW")
public class CallJobsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private Dispatch dispatch;
    /**
     * Every controller opened by the test, closed by tearDown in opening order.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * Each media player the app creates, in creation order; job7 reads the first one as the ring
     * tone.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // A new Dispatch per test, so request and message counts start at zero.
        dispatch = new Dispatch();
        // Static call-mode flags, reset so one test's choice does not carry into the next.
        MapActivity.mute = false;
        MapActivity.isVoiceOnly = false;
        ((MyApplication) app).setInputShowOnce(true);
        // Granted up front so the screens use the camera, microphone, location and phone state
        // without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        // Every media source reports a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : opened) {
            c.pause().stop().destroy();
        }
        dispatch.close();
        // Restores the value job7 lowers to 1.
        Util.busySec = 5;
    }

    @Test
    public void job7_callButtonsInviteTheCountyNumberWithEncryptedDetails() throws Exception {
        // Caller name and phone, stored encrypted as the app keeps them, later show up in the
        // INVITE details.
        save("my_name", "王小明");
        save("my_phone", "0912345678");
        Util.busySec = 1;
        List<Thread> callbackThreads = new CopyOnWriteArrayList<>();
        // Records the thread of every call state callback, checked after the loop.
        SipLib.getLc().addListener(new CoreListener() {
            @Override
            public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
                callbackThreads.add(Thread.currentThread());
            }
        });
        ActivityController<MapActivity> map = open(Robolectric.buildActivity(MapActivity.class));
        // The fix makes the map screen show the county of that point in its title.
        locate(25.0375, 121.5637);
        TextView title = map.get().findViewById(R.id.textMainTitle);
        await("county in the title", () -> "台北市".equals(title.getText().toString()));

        String[] buttons = {"btn_video_call", "btn_mute_call", "btn_voice_call"};
        // The remark prefix each button adds; a plain video call adds none.
        String[] flags = {"", "@@MUTE@@", "@@VOICE@@"};
        for (int i = 0; i < buttons.length; i++) {
            button(map.get().getWindow().getDecorView(), buttons[i]).performClick();
            Intent next = shadowOf(map.get()).getNextStartedActivity();
            assertEquals(CallActivity.class.getName(), next.getComponent().getClassName());
            ActivityController<CallActivity> call = open(Robolectric.buildActivity(CallActivity.class, next));
            final int n = i + 1;
            // Each call yields three INVITEs (the initial one plus the app's pause and resume), so
            // call n is complete at 3n, and i*3 indexes its first INVITE.
            await("INVITE " + n, () -> dispatch.requests("INVITE").size() >= n * 3);

            Map<String, String> invite = dispatch.requests("INVITE").get(i * 3);
            assertTrue(invite.get("Request").startsWith("INVITE sip:11001@127.0.0.1:" + dispatch.port));
            // The called-party header carries the encrypted call details: phone, remark with flag
            // and caller name, area, and the map position as X and Y.
            String details = Dispatch.decrypt(invite.get("P-Called-Party-ID"), "NEWSIPCALL");
            assertTrue(details, details.startsWith("<TEL>0912345678</TEL><REMARK>" + flags[i] + "來話者：王小明，</REMARK><AREA>01</AREA>"));
            assertTrue(details, details.contains("<X>121.5637</X><Y>25.0375</Y>"));
            // the app's own pause and resume after the first StreamsRunning
            assertTrue(dispatch.requests("INVITE").get(i * 3 + 1).get("Body").contains("a=sendonly"));
            assertTrue(dispatch.requests("INVITE").get(i * 3 + 2).get("Body").contains("a=sendrecv"));

            ListView chat = call.get().findViewById(R.id.chat_listview);
            await("progress prompt", () -> shown(chat, app.getString(R.string.str_call_03)));
            TextView center = call.get().findViewById(R.id.centerText);
            await("no answer notice", () -> app.getString(R.string.str_call_16).equals(center.getText().toString()));
            // Only the first call checks the ring tone: the first player plays until the
            // dispatcher's sip_talk, which releases it.
            if (i == 0) {
                assertTrue(players.get(0).isPlaying());
                dispatch.say("system_channel >>sip_talk<<");
                await("ring tone stops", () -> shadowOf(players.get(0)).getState() == ShadowMediaPlayer.State.END);
            }
            // Only the voice call, the third button, hides the video surface.
            assertEquals(i == 2 ? View.GONE : View.VISIBLE, call.get().findViewById(R.id.video_surface).getVisibility());
            call.pause().stop().destroy();
            // Removed so tearDown does not destroy it a second time.
            opened.remove(call);
            await("BYE " + n, () -> dispatch.requests("BYE").size() == n);
            // Pausing and resuming the map screen returns it to the state it was in before the
            // call.
            map.pause().resume();
        }
        // the core runs on the main thread, where the screens call it too
        assertEquals(List.of(Looper.getMainLooper().getThread()), callbackThreads.stream().distinct().collect(Collectors.toList()));

        // the library released and started again still places calls
        SipLib.release();
        SipLib.init(app);
        call(false);
    }

    @Test
    public void job8_positionGoesEveryFiveSecondsWithTheLatestFix() throws Exception {
        long start = System.currentTimeMillis();
        call(false);
        await("first update", () -> updates().size() == 1);
        String sent = Dispatch.decrypt(updates().get(0), "LOCATIONUPDATE");
        assertTrue(sent, sent.startsWith("<X>121.5637</X><Y>25.0375</Y><DEV>5.0</DEV><A>12.0</A><TYPE>A</TYPE>"));
        locate(24.1477, 120.6736);
        await("second update", () -> updates().size() == 2);
        // The second update comes more than 4.5 s after the start, which fits a five-second
        // period.
        assertTrue(System.currentTimeMillis() - start > 4500);
        sent = Dispatch.decrypt(updates().get(1), "LOCATIONUPDATE");
        // The new fix's position replaces the one sent first.
        assertTrue(sent, sent.startsWith("<X>120.6736</X><Y>24.1477</Y><DEV>5.0</DEV><A>0.0</A><TYPE>A</TYPE>"));
    }

    @Test
    public void job9_chatBothWaysWithBadgeCannedMessagesAndCopy() throws Exception {
        CallActivity a = call(false).get();
        // sip_talk opens the chat to the caller, shown by the send button appearing.
        dispatch.say("system_channel >>sip_talk<<");
        Button send = a.findViewById(R.id.btn_send);
        await("chat opened to the caller", () -> send.getVisibility() == View.VISIBLE);
        a.findViewById(R.id.btn_chat).performClick();
        EditText edit = a.findViewById(R.id.edit_message);
        edit.setText("我在捷運站出口");
        send.performClick();
        await("text reaches the dispatcher", () -> dispatch.messages().contains("我在捷運站出口"));

        a.findViewById(R.id.btn_text).performClick();
        // Row 0 of the canned message dialog fills the edit box instead of sending.
        pick(0);
        assertEquals("我受傷了", edit.getText().toString());

        // Back on the video view, a dispatcher text raises the unread badge.
        a.findViewById(R.id.btn_video).performClick();
        dispatch.say("110 請留在原地");
        ListView chat = a.findViewById(R.id.chat_listview);
        // The leading "110 " of the dispatcher's text is not shown in the chat.
        await("dispatcher text in the chat", () -> "請留在原地".equals(last(chat)));
        TextView badge = badge(a);
        assertEquals("1", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());

        // Long-pressing the newest row opens the copy dialog, and row 0 copies the text.
        chat.getOnItemLongClickListener().onItemLongClick(chat, null, chat.getCount() - 1, 0);
        pick(0);
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("請留在原地", clip.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void job10_dispatcherCommandsAndTables() throws Exception {
        // Two cameras, so a lens switch has another device to move to.
        cameras();
        CallActivity a = call(false).get();
        dispatch.say("system_channel >>sip_talk<<");
        await("sip_talk", () -> a.findViewById(R.id.btn_send).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.transfer_logo).getVisibility());

        // A link after the comma opens the clip fragment, and sip_stopvideo hides it again.
        dispatch.say("system_channel >>sip_startvideo,https://www.youtube.com/watch?v=dQw4w9WgXcQ<<");
        await("YouTube clip", () -> a.findViewById(R.id.layout_alert_youtube).getVisibility() == View.VISIBLE);
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.layout_alert_youtube) instanceof YoutubeFragment);
        dispatch.say("system_channel >>sip_stopvideo<<");
        await("clip closed", () -> a.findViewById(R.id.layout_alert_youtube).getVisibility() == View.GONE);
        // With none instead of a link, the bundled video resource plays in the VideoView.
        dispatch.say("system_channel >>sip_startvideo,none<<");
        await("bundled clip", () -> a.findViewById(R.id.layout_alert_video).getVisibility() == View.VISIBLE);
        assertEquals("android.resource://" + app.getPackageName() + "/2131558400",
                shadowOf((VideoView) a.findViewById(R.id.VideoView)).getVideoURIString());

        String before = SipLib.getLc().getVideoDevice();
        // The clock moves on one second before the switch; the switch is then judged only by the
        // device name changing and still starting with Android.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        dispatch.say("system_channel >>sip_switchlens<<");
        await("lens switched", () -> !before.equals(SipLib.getLc().getVideoDevice()));
        assertTrue(SipLib.getLc().getVideoDevice().startsWith("Android"));

        // One message carries a leading field and ';'-separated entries of area, number and name;
        // the other carries '|'-separated canned texts.
        dispatch.say("sip_table_request 20260105,01:11111:台北市;02:11002:高雄市");
        dispatch.say("can_message 20260106||快來|我在這");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Area 01 takes the new number, and the two non-empty canned texts are counted, with the
        // first stored as CAN_1.
        await("tables updated", () -> "11111".equals(prefs.getString("SIP_01", "")) && prefs.getInt("can_count", 0) == 2);
        assertEquals("快來", prefs.getString("CAN_1", ""));
    }

    @Test
    public void job11_autoHideVideoSwitchLensDialpadAndMapPin() throws Exception {
        cameras();
        CallActivity a = call(false).get();
        View bottom = a.findViewById(R.id.layout_bottom);
        // The bottom controls hide themselves after 5 s, and a tap on the function area brings
        // them back.
        await("controls hidden after 5 s", () -> bottom.getVisibility() == View.INVISIBLE);
        a.findViewById(R.id.ll_enableFunc).performClick();
        assertEquals(View.VISIBLE, bottom.getVisibility());

        // The first press detaches both native video windows, and the second reattaches the same
        // two views.
        a.findViewById(R.id.video_switch).performClick();
        assertNull(SipLib.getLc().getNativeVideoWindowId());
        assertNull(SipLib.getLc().getNativePreviewWindowId());
        a.findViewById(R.id.video_switch).performClick();
        assertSame(a.findViewById(R.id.video_surface), SipLib.getLc().getNativeVideoWindowId());
        assertSame(a.findViewById(R.id.video_capture_surface), SipLib.getLc().getNativePreviewWindowId());

        String before = SipLib.getLc().getVideoDevice();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        ((ViewGroup) a.findViewById(R.id.ll_cam_function)).getChildAt(0).performClick();
        assertNotEquals(before, SipLib.getLc().getVideoDevice());
        assertTrue(SipLib.getLc().getVideoDevice().startsWith("Android"));

        a.findViewById(R.id.btnMainRight).performClick();
        // The dialpad popup's key views are found by their tag.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewWithTag("5").performClick();
        await("DTMF 5", () -> dispatch.requests("INFO").size() == 1);
        // DTMF goes as a SIP INFO with a dtmf-relay body: signal 5 for 250 ms.
        assertEquals("Signal=5\\r\\nDuration=250", dispatch.requests("INFO").get(0).get("Body"));
        assertEquals("application/dtmf-relay", dispatch.requests("INFO").get(0).get("Content-Type"));

        a.findViewById(R.id.btn_map).performClick();
        ViewGroup map = (ViewGroup) a.getSupportFragmentManager().findFragmentById(R.id.google_map).getView();
        int pins = map.getChildCount();
        // A tap at the map's center adds two children, and the newest one is the pin clicked
        // below.
        tap(map, map.getWidth() / 2f, map.getHeight() / 2f);
        assertEquals(pins + 2, map.getChildCount());
        int sent = updates().size();
        Locale format = Locale.getDefault(Locale.Category.FORMAT);
        Locale.setDefault(Locale.Category.FORMAT, Locale.GERMANY); // numbers written as 121,5
        // The finally block puts the format locale back even if the click throws, so later tests
        // format numbers normally.
        try {
            map.getChildAt(map.getChildCount() - 1).performClick();
        } finally {
            Locale.setDefault(Locale.Category.FORMAT, format);
        }
        await("pin position sent", () -> updates().size() > sent);
        String pin = Dispatch.decrypt(updates().get(sent), "LOCATIONUPDATE");
        // Decimal points, not commas, prove the pin position is written without the German locale;
        // a pin is sent as type M with zero for DEV and A.
        assertTrue(pin, pin.matches("<X>121\\.56\\d+</X><Y>25\\.03\\d+</Y><DEV>0</DEV><A>0</A><TYPE>M</TYPE><TIME>.+</TIME>"));
        await("position notice", () -> dispatch.messages().stream().anyMatch(m -> m.startsWith("已傳送座標資訊")));
    }

    @Test
    public void job12_endButtonBackAndDispatcherHangUp() throws Exception {
        CallActivity a = call(false).get();
        button(a.getWindow().getDecorView(), "btn_end_call").performClick();
        // Confirming the end dialog sends BYE.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("BYE", () -> dispatch.requests("BYE").size() == 1);
        assertEnded(a);

        a = call(false).get();
        // A bye from the dispatcher ends the call on the app's side.
        dispatch.say("bye");
        CallActivity b = a;
        await("ended by the dispatcher", () -> app.getString(R.string.str_call_11).equals(title(b)));
        assertEnded(a);

        dispatch.close();
        // Built with 60000, and the test waits only for the INVITE, so back is pressed while the
        // call is still unanswered and the app sends CANCEL.
        dispatch = new Dispatch(60000);
        a = open(Robolectric.buildActivity(CallActivity.class, Dispatch.callIntent(false))).get();
        await("ringing", () -> dispatch.requests("INVITE").size() == 1);
        a.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("CANCEL", () -> dispatch.requests("CANCEL").size() == 1);
        assertEnded(a);

        // a busy line: the stand-in core of a phone in no call declines the INVITE with 486
        Core busy = Factory.instance().createCore(null, null, app);
        // The probe finds a free UDP port and is closed before the busy core binds it.
        try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            Transports t = busy.getTransports();
            t.setUdpPort(probe.getLocalPort());
            busy.setTransports(t);
        }
        busy.start();
        // Points the app's SIP server port at the busy core, so the next call reaches it.
        SipLib.getInstance().setSIP_SERVER_PORT(String.valueOf(busy.getTransports().getUdpPort()));
        CallActivity declined = open(Robolectric.buildActivity(CallActivity.class, Dispatch.callIntent(false))).get();
        await("ended after the busy answer", () -> {
            // The busy core is iterated inside the wait, because nothing else drives it.
            busy.iterate();
            return app.getString(R.string.str_call_11).equals(title(declined));
        });
        busy.stop();
        assertEnded(declined);
    }

    private void assertEnded(CallActivity a) {
        // Idles first, so UI updates posted when the call ended have run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.str_call_11), title(a));
        assertEquals(View.GONE, a.findViewById(R.id.layout_bottom).getVisibility());
        assertEquals(app.getString(R.string.str_call_12), last(a.findViewById(R.id.chat_listview)));
        // No call is left in the SIP core.
        assertNull(SipLib.getLc().getCurrentCall());
    }

    /** Opens the call screen and waits until the call is answered (with the app's pause and resume). */
    private ActivityController<CallActivity> call(boolean voiceOnly) {
        // The count before opening, since earlier calls in the test already added ACKs.
        int before = dispatch.requests("ACK").size();
        ActivityController<CallActivity> c = open(Robolectric.buildActivity(CallActivity.class, Dispatch.callIntent(voiceOnly)));
        // Three ACKs: one for the answer and one each for the app's pause and resume re-INVITEs.
        await("call answered", () -> dispatch.requests("ACK").size() == before + 3);
        return c;
    }

    private List<String> updates() {
        List<String> found = new ArrayList<>();
        for (String m : dispatch.messages()) {
            // Only position updates, not chat text, from everything the dispatcher received.
            if (m.startsWith("<LOCATIONUPDATE>")) {
                found.add(m);
            }
        }
        return found;
    }

    private static String last(ListView chat) {
        int n = chat.getAdapter().getCount();
        // Null on an empty chat, otherwise the newest entry's text.
        return n == 0 ? null : ((ChatMsgEntity) chat.getAdapter().getItem(n - 1)).getMessage();
    }

    private static boolean shown(ListView chat, String text) {
        for (int i = 0; i < chat.getAdapter().getCount(); i++) {
            if (text.equals(((ChatMsgEntity) chat.getAdapter().getItem(i)).getMessage())) {
                return true;
            }
        }
        return false;
    }

    private static String title(CallActivity a) {
        return ((TextView) a.findViewById(R.id.textMainTitle)).getText().toString();
    }

    private static TextView badge(CallActivity a) {
        // The badge is a sibling of the stub in the stub's parent; the lookup fails the test if
        // there is none.
        ViewGroup frame = (ViewGroup) a.findViewById(R.id.tv_badge_host_stub).getParent();
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i) instanceof BadgeView) {
                return (TextView) frame.getChildAt(i);
            }
        }
        throw new AssertionError("no badge");
    }

    /** Picks a row of the list dialog shown last (canned messages, copy). */
    private static void pick(int row) {
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView1)).performItemClick(null, row, row);
    }

    private static void cameras() {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
    }

    private static void tap(View view, float x, float y) {
        // A down at time 0 and an up at 10 ms at the same point make a click.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    private <T extends android.app.Activity> ActivityController<T> open(ActivityController<T> controller) {
        // Recorded before setup, so tearDown closes it along with the others.
        opened.add(controller);
        return controller.setup();
    }

    private void save(String key, String value) throws Exception {
        // Encrypted with AES256Cipher using the app's secure key and its test01 string, in the
        // report preferences the app reads.
        String encrypted = AES256Cipher.encrypt(value, MyApplication.getSecureKkeeyy(), app.getString(R.string.test01));
        app.getSharedPreferences("report", 0).edit().putString(key, encrypted).commit();
    }

    private void locate(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        // Delivered to whatever listeners the screens registered with the location manager.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    private Button button(View root, String textName) {
        ArrayList<View> found = new ArrayList<>();
        // Looks up the string resource by its name and finds the first view showing that text; it
        // fails if no view shows it.
        int id = app.getResources().getIdentifier(textName, "string", app.getPackageName());
        root.findViewsWithText(found, app.getString(id), View.FIND_VIEWS_WITH_TEXT);
        return (Button) found.get(0);
    }
}
