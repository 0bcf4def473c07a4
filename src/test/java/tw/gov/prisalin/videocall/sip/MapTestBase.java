/*
 * Brings up the main map screen under Robolectric in the state it has after the first run: the
 * input prompt is marked as shown, camera, audio, fine location and phone-state permissions are
 * granted, SipLib is bound to this test's application, and AsyncTasks run inline. Subclasses then
 * drive the screen with the helpers. fix feeds GPS locations through the shadow LocationManager,
 * and tap and tapAt send touches through the activity. pins and pin find markers by their content
 * description, and call presses a call button and returns the extras of the CallActivity it
 * started. Every helper advances the paused main looper afterwards, so work posted by the screen
 * runs before the next assertion.
 */
package tw.gov.prisalin.videocall.sip;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import tw.com.zaldavan.SipLib;
import tw.gov.prisalin.videocall.MyApplication;
import tw.gov.prisalin.videocall.R;

/** The main screen after the first run, permissions granted; fixes, taps and call buttons. */
abstract class MapTestBase {
    ActivityController<MapActivity> controller;
    MapActivity map;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        ((MyApplication) app).setInputShowOnce(true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        // One JVM runs many apps: the SIP table goes into this app's preferences, and no main
        // screen is launched yet.
        ReflectionHelpers.setStaticField(SipLib.class, "context", null);
        SipLib.init(app);
        ReflectionHelpers.setStaticField(MapActivity.class, "isLaunched", false);
        // AsyncTask work then runs on the calling thread, so its results are already in place when
        // setup and idle return.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // setup() runs create, start, resume and makes the window visible, so views have a layout
        // and a size before any tap.
        controller = Robolectric.buildActivity(MapActivity.class).setup();
        map = controller.get();
        idle();
    }

    @After
    public void tearDown() {
        // Tearing down the whole lifecycle lets the screen release what it registered before the
        // next test builds a new one.
        controller.pause().stop().destroy();
        ReflectionHelpers.setStaticField(SipLib.class, "context", null);
    }

    /** Clicks the call button and, if given, the county picked in the picker; the call's extras. */
    Bundle call(int button, int... pick) {
        ArrayList<View> found = new ArrayList<>();
        // Buttons are found by their visible text, and the first match is clicked; with no match,
        // get(0) throws.
        map.getWindow().getDecorView().findViewsWithText(found, map.getString(button), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        idle();
        // Only pick[0] is used, as an index into the list of the most recent alert dialog.
        if (pick.length > 0) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(pick[0]);
        Intent started = shadowOf(map).getNextStartedActivity();
        // Null means the click started no activity, so callers can assert that no call was placed.
        if (started == null) return null;
        assertEquals(CallActivity.class.getName(), started.getComponent().getClassName());
        return started.getExtras();
    }

    /** A fix from the GPS provider, a second after the previous one. */
    void fix(double lat, double lng, float accuracy) {
        // The clock moves first and the stamps are read after it, so successive fixes are at least
        // one second apart on both clocks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // simulateLocation reaches the listeners registered for the GPS provider, including those
        // the map registers when my location is on.
        shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        idle();
    }

    static String title(Activity a) {
        return text(a, R.id.textMainTitle);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static ArrayList<View> pins(Activity a, String title) {
        ArrayList<View> found = new ArrayList<>();
        // Marker pins carry their title as content description, which is why they are searched for
        // that way rather than by text.
        a.findViewById(R.id.google_map).findViewsWithText(found, title, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found;
    }

    static View pin(Activity a, String title) {
        ArrayList<View> found = pins(a, title);
        // Exactly one pin must match, so two markers with the same title fail here rather than
        // tapping the wrong one.
        assertEquals(1, found.size());
        return found.get(0);
    }

    static void tap(Activity a, View v) {
        tapAt(a, v, v.getWidth() / 2f, v.getHeight() / 2f);
    }

    /** A finger down and up at (x, y) of view v, sent through the activity (after its 1 s guard). */
    static void tapAt(Activity a, View v, float x, float y) {
        // The pause of 1100 ms is longer than the activity's 1 s guard, so the tap is not dropped
        // as coming too soon after the last one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        int[] at = new int[2];
        v.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        // The coordinates are window-relative, because the event enters through the activity. Down
        // and up fall on the same point 50 ms apart, so the map view sees no movement past the
        // touch slop and treats the gesture as a click.
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0] + x, at[1] + y, 0));
        idle();
    }

    static void idle() {
        // Runs every main-looper task due within 100 ms, including camera-change notices the map
        // posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
