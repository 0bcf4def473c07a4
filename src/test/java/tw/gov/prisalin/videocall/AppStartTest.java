/*
 * Robolectric checks on startup. Application onCreate sets up SipLib and seeds default
 * preferences, and the main screen shows its title bar. On a first run the main screen opens the
 * terms screen, whose claim button leads to the details screen and sets the application's
 * input-shown flag. A denied permission leads through a dialog to the app settings page. Started
 * intents are read from the shadow application's queue through nextStarted, which consumes them as
 * it searches.
 */
package tw.gov.prisalin.videocall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import tw.com.zaldavan.SipLib;
import tw.gov.prisalin.videocall.activities.ConditionActivity;
import tw.gov.prisalin.videocall.activities.EditPhoneNumberActivity;
import tw.gov.prisalin.videocall.sip.MapActivity;

import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 and 2: the app starts, and a first run leads through the terms screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startInitsSipLibAndShowsMainScreenWithTitleBar() {
        // SipLib keeps the first Application of this JVM in a static (one process on a device);
        // start this test's one as a fresh process would, whichever test ran first.
        ReflectionHelpers.setStaticField(SipLib.class, "context", null);
        // onCreate is called again by hand so that, with the static cleared, SipLib's setup and
        // the preference seeding run against this test's application.
        RuntimeEnvironment.getApplication().onCreate();
        assertNotNull(SipLib.getLc());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertEquals("11001", prefs.getString("SIP_01", ""));
        // Only the start of the county list is checked.
        assertTrue(prefs.getString("CityName", "").startsWith("台北市,高雄市,"));
        assertEquals("我受傷了", prefs.getString("CAN_1", ""));

        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        TextView title = map.findViewById(R.id.textMainTitle);
        assertNotNull(title);
        assertTrue(title.isShown());
    }

    @Test
    public void firstRunOpensTermsThenClaimOpensDetails() {
        // Building the main screen is what starts the terms screen, because this run has not yet
        // set the input-shown flag.
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        Intent terms = nextStarted(ConditionActivity.class.getName());

        ConditionActivity condition = Robolectric.buildActivity(ConditionActivity.class, terms).setup().get();
        View claim = condition.findViewById(R.id.btnClaim);
        assertEquals(View.VISIBLE, claim.getVisibility());
        // On a first run the terms screen hides Edit Phone and offers only Claim.
        assertEquals(View.GONE, condition.findViewById(R.id.btnEditPhone).getVisibility());
        claim.performClick();
        assertNotNull(nextStarted(EditPhoneNumberActivity.class.getName()));
        assertTrue(condition.isFinishing());
        assertTrue(((MyApplication) RuntimeEnvironment.getApplication()).getInputShowOnce());
    }

    @Test
    public void deniedPermissionShowsSettingsDialog() {
        ConditionActivity condition = Robolectric.buildActivity(ConditionActivity.class).setup().get();
        String[] asked = shadowOf(condition).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.CAMERA, asked[0]);

        // The results grant the first and third permissions and deny the second; a single denial
        // is enough for the settings dialog to appear.
        condition.onRequestPermissionsResult(1, asked,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The settings intent is started from work posted to the main looper, so the looper is
        // drained before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(nextStarted(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS));
    }

    /** The next started intent whose component class or action is the given name (others skipped). */
    static Intent nextStarted(String name) {
        Intent i;
        // Each intent that does not match is discarded, so a later call cannot find an intent that
        // an earlier call skipped.
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // A match is either an implicit intent whose action is the name, or an explicit one
            // whose component class is the name.
            if (name.equals(i.getAction()) || (i.getComponent() != null && name.equals(i.getComponent().getClassName()))) {
                return i;
            }
        }
        throw new AssertionError("not started: " + name);
    }
}
