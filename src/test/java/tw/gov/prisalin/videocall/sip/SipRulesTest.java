/*
 * Checks the rules calls rest on. The caller id comes from scrambling the device id, and table and
 * canned-message updates arrive as dispatcher MESSAGEs and are stored in the default shared
 * preferences. The area-code map is built from those preferences, and the INVITE's encrypted
 * P-Called-Party-ID details change in private mode. The chat length filter and YouTube id parsing
 * are checked too. Each test owns a fresh Dispatch, which answers calls, records the requests it
 * receives and sends MESSAGEs on demand. Tests that need dispatcher messages first place a call
 * through SipLib and wait for its ACK, then poll preferences with await until the expected value
 * appears.
 */
package tw.gov.prisalin.videocall.sip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tw.gov.prisalin.videocall.sip.Dispatch.await;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.EditText;

import java.lang.reflect.Method;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import tw.com.zaldavan.SipLib;
import tw.gov.prisalin.videocall.MyApplication;
import tw.gov.prisalin.videocall.R;
import tw.gov.prisalin.videocall.util.AES256Cipher;

/** The rules calls rest on: SIP id, dispatch tables, the INVITE's details, chat input, clip ids. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rTW")
public class SipRulesTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private Dispatch dispatch;

    @Before
    public void setUp() throws Exception {
        dispatch = new Dispatch();
        // These static flags outlive a single test in the shared JVM, so they are reset before
        // each one.
        MapActivity.mute = false;
        MapActivity.isVoiceOnly = false;
    }

    @After
    public void tearDown() {
        // Calls are ended before the dispatcher closes, and isPrivate is reset because the INVITE
        // test turns it on.
        SipLib.getInstance().terminateAllCalls();
        MyApplication.isPrivate = false;
        dispatch.close();
    }

    @Test
    public void sipIdSwapsHalvesThenEachPair() {
        SipLib sip = SipLib.getInstance();
        // Worked example: swapping the halves gives 89abcdef01234567, and swapping each pair then
        // gives 98badcfe10325476.
        assertEquals("98badcfe10325476", sip.transformString("0123456789abcdef"));
        // With an odd length the second half takes the extra character: abcde becomes cde+ab,
        // which is cdeab. Swapping pairs gives dc, ae and the lone b, so the result is dcaeb.
        assertEquals("dcaeb", sip.transformString("abcde"));
        try {
            // An empty id must throw IllegalArgumentException. The AssertionError is thrown only
            // if it does not.
            sip.transformString("");
            throw new AssertionError("empty id accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void sipTableFromDispatcherAppliesNewRevisionsOnly() throws Exception {
        callDispatcher();
        // The body is a revision, a comma, then entries separated by semicolons, each an area
        // code, an optional SIP number and a city name. Entry 05 has no number and is stored as an
        // empty string.
        dispatch.say("sip_table_request 20260201,01:11111:台北市;05:台中市");
        await("table", () -> "20260201".equals(prefs.getString("revision", "")));
        assertEquals("11111", prefs.getString("SIP_01", null));
        assertEquals("", prefs.getString("SIP_05", null));
        assertArrayEquals(new String[] {"台北市", "台中市"}, SipLib.getInstance().getCityName());
        Map<String, String> areas = SipLib.getInstance().getAreaCodeMap();
        assertEquals(2, areas.size());
        assertEquals("05", areas.get("台中市"));

        // An equal revision, an uptodate reply, an entry with a fourth field, and a revision with
        // no entries must all leave the table and its revision unchanged.
        dispatch.say("sip_table_request 20260201,01:22222:台北市");
        dispatch.say("sip_table_request uptodate");
        dispatch.say("sip_table_request 20260202,01:33333:台北市:x");
        dispatch.say("sip_table_request 20260203");
        // This later message acts as a barrier: once its effect is visible, the four before it
        // have been handled, assuming messages are handled in the order they were sent.
        dispatch.say("can_message 20260301||甲");
        await("later message", () -> "甲".equals(prefs.getString("CAN_1", "")));
        assertEquals("11111", prefs.getString("SIP_01", null));
        assertEquals("20260201", prefs.getString("revision", ""));
    }

    @Test
    public void cannedMessagesFromDispatcherApplyNewRevisionsOnly() throws Exception {
        callDispatcher();
        // The revision is followed by "||" and items separated by "|". They are stored as
        // can_count and CAN_1 to CAN_3, counted from 1.
        dispatch.say("can_message 20260301||快來|我在這|救命");
        await("canned", () -> prefs.getInt("can_count", 0) == 3);
        assertEquals("我在這", prefs.getString("CAN_2", ""));
        assertEquals("20260301", prefs.getString("can_revision", ""));

        // The same revision, an uptodate reply, and a revision with no items must not replace the
        // three stored messages.
        dispatch.say("can_message 20260301||別的");
        dispatch.say("can_message uptodate");
        dispatch.say("can_message 20260302");
        dispatch.say("sip_table_request 20260201,01:11111:台北市");
        await("later message", () -> "11111".equals(prefs.getString("SIP_01", "")));
        assertEquals(3, prefs.getInt("can_count", 0));
        assertEquals("快來", prefs.getString("CAN_1", ""));
    }

    @Test
    public void areaCodeMapPairsCityNamesWithCodes() {
        // With no table from the dispatcher yet, the built-in map answers both Chinese and English
        // city names.
        Map<String, String> areas = SipLib.getInstance().getAreaCodeMap();
        assertEquals("01", areas.get("台北市"));
        assertEquals("01", areas.get("Taipei City"));
        assertEquals("25", areas.get("金門縣"));
        // Two codes paired with one name, or an empty name list, make getAreaCodeMap return null
        // rather than a partial map.
        prefs.edit().putString("CityCode", "01,02,").putString("CityName", "台北市,").commit();
        assertNull(SipLib.getInstance().getAreaCodeMap());
        prefs.edit().putString("CityName", "").commit();
        assertNull(SipLib.getInstance().getAreaCodeMap());
    }

    @Test
    public void inviteCarriesEscapedDetailsOrOnlyTheAreaInPrivateMode() throws Exception {
        // This is the same id as in the transformString test, so CALLERID must come out as
        // 98badcfe10325476.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        save("my_phone", "0912345678");
        save("my_name", "王<小>明&");
        save("my_hint", "過敏\n藥物");
        save("emerg_name", "陳媽媽");
        save("emerg_relation", "母親");
        save("emerg_phone", "0922333444");
        save("emerg_address", "信義路一段1號");
        String tail = "<DEV>5.0</DEV><TYPE>A</TYPE><TIME>2026-01-02 03:04:05</TIME>";
        // The markup characters in the name are escaped as &lt;, &gt; and &#38;, and the newline
        // in the hint as &#13;. The fields are joined into REMARK with fixed labels.
        assertEquals("<TEL>0912345678</TEL><REMARK>來話者：王&lt;小&gt;明&#38;，重要提醒：過敏&#13;藥物，"
                + "緊急聯絡人：陳媽媽(母親)，緊急聯絡人電話： 0922333444，緊急聯絡人地址：信義路一段1號</REMARK>"
                + "<AREA>01</AREA><CALLERID>98badcfe10325476</CALLERID><X>121.5637</X><Y>25.0375</Y><A>12.0</A>" + tail,
                inviteDetails(1));

        // In private mode TEL and REMARK vanish, as do X, Y and A. Only AREA, CALLERID and the
        // same tail are sent. This is the second INVITE with details, because the first is still
        // on record.
        MyApplication.isPrivate = true;
        assertEquals("<AREA>01</AREA><CALLERID>98badcfe10325476</CALLERID>" + tail, inviteDetails(2));
    }

    @Test
    public void chatInputKeepsAtMostHundredCharacters() {
        EditText edit = new EditText(app);
        edit.setFilters(new android.text.InputFilter[] {new CallActivity.EditMessageLengthFilter()});
        // A setText of 120 characters is cut to the first 100.
        edit.setText("0123456789".repeat(12));
        assertEquals(100, edit.length());
        edit.setText("x".repeat(95));
        // The append is cut to the 5 characters that still fit, giving 95 + 5 = 100.
        edit.append("0123456789");
        assertEquals("x".repeat(95) + "01234", edit.getText().toString());
        // ASCII letters count 1 each and 中 counts 2 here, so "ab中" is 4. Null counts as 0.
        assertEquals(4, CallActivity.EditMessageLengthFilter.getCharacterNum("ab中"));
        assertEquals(0, CallActivity.EditMessageLengthFilter.getCharacterNum(null));
    }

    @Test
    public void youtubeIdFromUrlsElseBundledClip() throws Exception {
        // The method is private and static, so it is reached by reflection and invoked with a null
        // receiver.
        Method parse = CallActivity.class.getDeclaredMethod("utubeParseUrl", String.class);
        parse.setAccessible(true);
        // A watch URL, a short link, an embed URL and a bare 11-character id all give the same id,
        // and query parameters are ignored.
        assertEquals("dQw4w9WgXcQ", parse.invoke(null, "https://www.youtube.com/watch?v=dQw4w9WgXcQ&t=5"));
        assertEquals("dQw4w9WgXcQ", parse.invoke(null, "https://youtu.be/dQw4w9WgXcQ?si=abc"));
        assertEquals("dQw4w9WgXcQ", parse.invoke(null, "https://www.youtube.com/embed/dQw4w9WgXcQ"));
        assertEquals("dQw4w9WgXcQ", parse.invoke(null, "dQw4w9WgXcQ"));
        // A URL from another site, a too-short string and null all give the fallback "X".
        assertEquals("X", parse.invoke(null, "https://example.com/clip.mp4"));
        assertEquals("X", parse.invoke(null, "short"));
        assertEquals("X", parse.invoke(null, (Object) null));
    }

    /** A call placed through SipLib, as the call screen does, so the dispatcher can send MESSAGEs. */
    private void callDispatcher() throws Exception {
        SipLib.getInstance().makeCall("11001", "<NEWSIPCALL>x</NEWSIPCALL>");
        // One ACK shows that the dispatcher answered and the dialog is up, which it needs before
        // it can send MESSAGEs.
        await("answered", () -> dispatch.requests("ACK").size() == 1);
    }

    /** The details of the n-th call's INVITE, sent by the call screen as the main screen opens it. */
    private String inviteDetails(int n) throws Exception {
        ActivityController<CallActivity> call = Robolectric.buildActivity(CallActivity.class, Dispatch.callIntent(false)).setup();
        // Only INVITEs carrying P-Called-Party-ID count, and Dispatch keeps every request of the
        // test. The n-th such INVITE therefore belongs to the n-th call opened here.
        await("INVITE", () -> dispatch.requests("INVITE").stream().filter(r -> r.containsKey("P-Called-Party-ID")).count() == n);
        call.pause().stop().destroy();
        return Dispatch.decrypt(dispatch.requests("INVITE").stream().filter(r -> r.containsKey("P-Called-Party-ID"))
                .skip(n - 1).findFirst().get().get("P-Called-Party-ID"), "NEWSIPCALL");
    }

    private void save(String key, String value) throws Exception {
        // Values are stored encrypted in the "report" preferences under MyApplication's key and
        // the test01 string, so the call screen's INVITE picks them up.
        String encrypted = AES256Cipher.encrypt(value, MyApplication.getSecureKkeeyy(), app.getString(R.string.test01));
        app.getSharedPreferences("report", 0).edit().putString(key, encrypted).commit();
    }
}
