/*
 * Robolectric walkthroughs of whole user journeys. They cover entering details until they are
 * stored encrypted, test-mode calls, the guide screen, the develop button, leaving the main screen
 * with repeated Back, blocking of covered touches on three screens, the proximity sensor switching
 * the speaker, the wake-lock service, alert-video commands, and the chat's unread badge. Before
 * each test the first run is marked done, permissions are granted and the main screen's static
 * flag is reset; after each test the develop flag is cleared. The static helpers here are shared
 * with ScreenRulesTest.
 */
package tw.gov.prisalin.videocall.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;

import com.readystatesoftware.viewbadger.BadgeView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import tw.gov.prisalin.videocall.MyApplication;
import tw.gov.prisalin.videocall.R;
import tw.gov.prisalin.videocall.activities.BaseActivity;
import tw.gov.prisalin.videocall.activities.ConditionActivity;
import tw.gov.prisalin.videocall.activities.EditPhoneNumberActivity;
import tw.gov.prisalin.videocall.activities.SipCallUserGuideActivity;
import tw.gov.prisalin.videocall.sip.CallActivity;
import tw.gov.prisalin.videocall.sip.MapActivity;
import tw.gov.prisalin.videocall.sip.WakeLockService;
import tw.gov.prisalin.videocall.sip.YoutubeFragment;
import tw.gov.prisalin.videocall.util.AES256Cipher;

/** Jobs 3, 13 and 14, the dispatcher's alert video (job 10) and the chat's unread badge, as a user meets them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void pastFirstRun() throws Exception {
        ((MyApplication) app).setInputShowOnce(true);
        // With these permissions already granted, no screen stops to ask for them.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        java.lang.reflect.Field launched = MapActivity.class.getDeclaredField("isLaunched");
        launched.setAccessible(true);
        launched.set(null, false); // the main screen's static flag outlives other tests' instances
    }

    @After
    public void noDevelop() {
        // isDevelop is static, so it is cleared here to keep the develop button out of other
        // tests.
        MyApplication.isDevelop = false;
    }

    static void idle() {
        // Runs everything already posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String title(AlertDialog d) {
        return shadowOf(d).getTitle().toString();
    }

    /** A touch that arrives while another window covers its point. */
    static MotionEvent obscuredTouch(int action) {
        long t = SystemClock.uptimeMillis() + 2000;
        MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords()};
        pc[0].x = 10;
        pc[0].y = 10;
        // FLAG_WINDOW_IS_OBSCURED marks the touch point itself as covered, unlike the partly
        // covered event in ScreenRulesTest.
        return MotionEvent.obtain(t, t, action, 1, pp, pc, 0, 0, 1, 1, 0, 0, 0, MotionEvent.FLAG_WINDOW_IS_OBSCURED);
    }

    private Intent started(Class<?> cls) {
        Intent i;
        // Like AppStartTest.nextStarted, but it matches only explicit intents. It also throws away
        // every intent it passes over.
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) return i;
        }
        throw new AssertionError("not started: " + cls.getSimpleName());
    }

    private ActivityController<CallActivity> call() {
        // The call screen starts in test mode with a fixed number; idle lets its posted setup
        // finish before the test uses it.
        Intent i = new Intent(app, CallActivity.class).putExtra("sip_number", "NPA_110_Test")
                .putExtra("testmode", true).putExtra("info_type", "A").putExtra("info_time", "2025-01-01 00:00:00");
        ActivityController<CallActivity> c = Robolectric.buildActivity(CallActivity.class, i).setup();
        idle();
        return c;
    }

    @Test
    public void job3_detailsAreValidatedSavedEncryptedShownAgainAndLeadToTestMode() throws Exception {
        // later runs: the main screen's title bar, the terms screen, its Edit Phone
        MapActivity main = Robolectric.buildActivity(MapActivity.class).setup().get();
        // After the first run, the left title button is the way to the terms screen, where Edit
        // Phone is now shown.
        main.findViewById(R.id.btnMainLeft).performClick();
        ConditionActivity terms = Robolectric.buildActivity(ConditionActivity.class, started(ConditionActivity.class)).setup().get();
        terms.findViewById(R.id.btnEditPhone).performClick();
        EditPhoneNumberActivity edit = Robolectric.buildActivity(EditPhoneNumberActivity.class, started(EditPhoneNumberActivity.class)).setup().get();
        EditText phone = edit.findViewById(R.id.edit_my_phone);
        EditText emergPhone = edit.findViewById(R.id.edit_emerg_phone);
        View save = edit.findViewById(R.id.btnMainRight);

        // The 08 prefix fails the phone rule.
        phone.setText("0812345678");
        save.performClick();
        assertEquals(app.getString(R.string.str_edit_01), title(latestDialog()));

        phone.setText("0912345678");
        // The '<' fails the character rule in the emergency phone field.
        emergPhone.setText("02-1234<5678");
        save.performClick();
        assertEquals(app.getString(R.string.str_edit_07), title(latestDialog()));

        emergPhone.setText("0223456789");
        ((EditText) edit.findViewById(R.id.edit_my_name)).setText("王小明");
        ((EditText) edit.findViewById(R.id.edit_my_hint)).setText("行動不便\n需要輪椅\n請協助");
        save.performClick();
        AlertDialog confirm = latestDialog();
        assertEquals(app.getString(R.string.str_edit_03), title(confirm));
        SharedPreferences report = app.getSharedPreferences("report", Context.MODE_PRIVATE);
        // Nothing is written until the confirmation is accepted.
        assertFalse(report.contains("my_name"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(edit.isFinishing());

        String stored = report.getString("my_name", "");
        // The stored name is ciphertext, and it decrypts back with the same key and test01 pair.
        assertNotEquals("王小明", stored);
        assertEquals("王小明", AES256Cipher.decrypt(stored, MyApplication.getSecureKkeeyy(), app.getString(R.string.test01)));

        EditPhoneNumberActivity again = Robolectric.buildActivity(EditPhoneNumberActivity.class).setup().get();
        assertEquals("王小明", ((TextView) again.findViewById(R.id.edit_my_name)).getText().toString());
        assertEquals("0223456789", ((TextView) again.findViewById(R.id.edit_emerg_phone)).getText().toString());
        // Three lines of hint text make the box wrap its content, instead of the fixed default
        // height seen in ScreenRulesTest.
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, again.findViewById(R.id.edit_my_hint).getLayoutParams().height);

        again.onBtnTestModeClicked(null);
        MapActivity map = Robolectric.buildActivity(MapActivity.class, started(MapActivity.class)).setup().get();
        TextView watermark = map.findViewById(R.id.tv_testmode);
        assertEquals(View.VISIBLE, watermark.getVisibility());
        assertTrue(watermark.getTypeface() != null);
        // In test mode a single Back finishes the main screen, unlike the repeated presses in
        // job13.
        map.onBackPressed();
        assertTrue(map.isFinishing());
    }

    @Test
    public void job3_testModeCallsGoToTestNumber() throws Exception {
        // SipLib writes its SIP table only for the first application of this JVM
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("SIP_01", "11001").commit();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(25.0330);
        fix.setLongitude(121.5654);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        // The fix is set both as last known and as a live update, so the screen gets a location
        // either way.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        MapActivity map = Robolectric.buildActivity(MapActivity.class, new Intent().putExtra("testmode", true)).setup().get();
        shadowOf(lm).simulateLocation(fix);
        TextView title = map.findViewById(R.id.textMainTitle);
        // Waits up to 100 rounds for the title to leave the locating text. Each round advances the
        // looper 100 ms and sleeps 20 ms of real time, so the background thread can deliver its
        // result.
        for (int i = 0; i < 100 && title.getText().toString().equals(app.getString(R.string.loc_locating)); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the county lookup runs off the main thread
            Thread.sleep(20);
        }
        map.onBtnMakeSipCallClicked(null);
        // In test mode the call goes to the test number.
        assertEquals("NPA_110_Test", started(CallActivity.class).getStringExtra("sip_number"));
    }

    @Test
    public void job13_guideFromTitleBarBackTwiceToLeaveAndDevelopButtonCalls11099() throws Exception {
        MyApplication.isDevelop = true;
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        // the title bar's default colours, set before anything looked up the second right button
        Method setDefault = BaseActivity.class.getDeclaredMethod("setDefault");
        setDefault.setAccessible(true);
        // setDefault is private, so it is called through reflection.
        setDefault.invoke(map);
        assertEquals(Color.WHITE, ((Button) map.findViewById(R.id.btnMainRight2)).getCurrentTextColor());

        map.findViewById(R.id.btnMainRight).performClick();
        SipCallUserGuideActivity guide = Robolectric.buildActivity(SipCallUserGuideActivity.class, started(SipCallUserGuideActivity.class)).setup().get();
        assertTrue(guide.findViewById(R.id.textMainTitle).isShown());
        assertEquals(app.getString(R.string.guide_title), ((TextView) guide.findViewById(R.id.textMainTitle)).getText().toString());
        // The guide text is the first child of the first child of the content view.
        TextView text = (TextView) ((ViewGroup) ((ViewGroup) guide.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals(app.getString(R.string.guide_text), text.getText().toString());
        guide.findViewById(R.id.btnMainLeft).performClick();
        assertTrue(guide.isFinishing());

        View develop = map.findViewById(R.id.develop_btn);
        assertEquals(View.VISIBLE, develop.getVisibility());
        develop.performClick();
        assertEquals("11099", started(CallActivity.class).getStringExtra("sip_number"));

        // The first Back only shows the toast. After 3 s the second press still does not finish
        // the screen, but a third press right after it does.
        map.onBackPressed();
        assertFalse(map.isFinishing());
        assertEquals(app.getString(R.string.str_mapactivity_15), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        map.onBackPressed();
        assertFalse(map.isFinishing());
        map.onBackPressed();
        assertTrue(map.isFinishing());
    }

    @Test
    public void job14_obscuredTouchesAreBlockedOnEveryScreen() {
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        // The touch is consumed on every screen. The main screen shows the continuable warning,
        // the details screen shows the Exit dialog, and the call screen shows a banner instead of
        // a dialog.
        assertTrue(map.dispatchTouchEvent(obscuredTouch(MotionEvent.ACTION_DOWN)));
        AlertDialog warning = latestDialog();
        assertEquals(app.getString(R.string.overlay_warning_title), title(warning));
        assertEquals(app.getString(R.string.overlay_warning_continue), warning.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        EditPhoneNumberActivity edit = Robolectric.buildActivity(EditPhoneNumberActivity.class).setup().get();
        assertTrue(edit.dispatchTouchEvent(obscuredTouch(MotionEvent.ACTION_DOWN)));
        AlertDialog blocking = latestDialog();
        assertEquals(app.getString(R.string.overlay_warning_exit), blocking.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        blocking.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(edit.isFinishing());

        CallActivity call = call().get();
        ViewGroup content = call.findViewById(android.R.id.content);
        // The banner is the last child of the call screen's content view and stays hidden until a
        // covered touch arrives.
        View banner = content.getChildAt(content.getChildCount() - 1);
        assertEquals(View.GONE, banner.getVisibility());
        assertTrue(call.dispatchTouchEvent(obscuredTouch(MotionEvent.ACTION_DOWN)));
        idle();
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(app.getString(R.string.overlay_call_warning), ((TextView) banner).getText().toString());
    }

    @Test
    public void job14_proximityTogglesSpeakerAndWakeLockLastsUntilScreenStops() throws Exception {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(sm).addSensor(proximity);
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

        ActivityController<CallActivity> c = call();
        Intent wake = shadowOf(app).getNextStartedService();
        assertEquals(WakeLockService.class.getName(), wake.getComponent().getClassName());
        ServiceController<WakeLockService> service = Robolectric.buildService(WakeLockService.class, wake).create();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // a headset plugged in before the sensor's first reading: nothing to replay yet
        Field lastEvent = CallActivity.class.getDeclaredField("lastEvent");
        lastEvent.setAccessible(true);
        // The static last sensor event is cleared so that headphoneControl runs with nothing to
        // replay and must not throw.
        lastEvent.set(null, null);
        CallActivity.headphoneControl();

        // a sensor reports its reading when the listener registers: the phone is in the hand
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {5f}).build());
        // A reading of 5 turns the speaker on and a reading of 0 turns it off.
        assertTrue(am.isSpeakerphoneOn());
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {0f}).build());
        assertFalse(am.isSpeakerphoneOn());
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {5f}).build());
        assertTrue(am.isSpeakerphoneOn());

        // Pausing and stopping the call screen stops WakeLockService and unregisters the sensor
        // listener. The wake lock is released only when the service is destroyed.
        c.pause().stop();
        assertEquals(WakeLockService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(sm).getListeners().isEmpty());
        service.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void job10_alertVideoOpensYoutubeOrBundledClipAndCloses() {
        CallActivity call = call().get();
        View youtube = call.findViewById(R.id.layout_alert_youtube);
        View clip = call.findViewById(R.id.layout_alert_video);
        View close = call.findViewById(R.id.closeYouTubeLayout);

        // A system_channel message in the >>sip_startvideo,URL<< form with a YouTube link opens
        // the YouTube fragment and the close button; >>sip_stopvideo<< hides both.
        call.onIncomingMessage("system_channel", ">>sip_startvideo,https://www.youtube.com/watch?v=dQw4w9WgXcQ<<", "true");
        idle();
        assertEquals(View.VISIBLE, youtube.getVisibility());
        assertEquals(View.VISIBLE, close.getVisibility());
        assertTrue(call.getSupportFragmentManager().findFragmentById(R.id.layout_alert_youtube) instanceof YoutubeFragment);
        call.onIncomingMessage("system_channel", ">>sip_stopvideo<<", "true");
        idle();
        assertEquals(View.GONE, youtube.getVisibility());
        assertEquals(View.GONE, close.getVisibility());

        call.onIncomingMessage("system_channel", ">>sip_startvideo,http://127.0.0.1/alert.mp4<<", "true");
        idle();
        assertEquals(View.VISIBLE, clip.getVisibility());
        String uri = shadowOf((VideoView) call.findViewById(R.id.VideoView)).getVideoURIString();
        // Any other URL plays the bundled alert_video resource. Its id is the last path segment of
        // the video URI.
        assertEquals("alert_video", app.getResources().getResourceEntryName(Integer.parseInt(uri.substring(uri.lastIndexOf('/') + 1))));
        close.performClick();
        assertEquals(View.GONE, clip.getVisibility());
        assertEquals(View.GONE, close.getVisibility());
    }

    @Test
    public void unreadBadgeCountsDispatcherMessagesOverChatButtonUntilChatOpens() {
        CallActivity call = call().get();
        View host = call.findViewById(R.id.tv_badge_host_stub);
        // Each message from the dispatcher adds one to the badge, so two messages show "2".
        call.onIncomingMessage("110", "請問您的位置？", "true");
        call.onIncomingMessage("110", "警察已出發", "true");
        idle();
        ViewGroup frame = (ViewGroup) host.getParent();
        // The badge is added as the last child of the frame that holds the host stub.
        BadgeView badge = (BadgeView) frame.getChildAt(frame.getChildCount() - 1);
        assertEquals(View.VISIBLE, badge.getVisibility()); // isShown() would follow the controls' 5 s auto-hide
        assertEquals("2", badge.getText().toString());

        call.findViewById(R.id.btn_chat).performClick();
        // Opening the chat hides the badge.
        assertEquals(View.GONE, badge.getVisibility());
    }
}
