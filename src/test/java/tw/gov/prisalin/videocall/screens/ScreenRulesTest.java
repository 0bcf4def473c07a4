/*
 * Robolectric checks of the details screen's rules: phone format, characters forbidden in any
 * field, input filters that drop text and cap length, and settings read back from encrypted
 * storage. They also cover ScreenOverlayDetector: its WARNING, SILENT and BLOCKING modes, its
 * 10-second dialog cooldown, the values it reports to its listener, and its periodic scan for
 * overlay apps. The helpers idle, latestDialog, title and obscuredTouch come from ScreensJobsTest.
 * Which rule fired is read from the title of the dialog that save causes.
 */
package tw.gov.prisalin.videocall.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.gov.prisalin.videocall.screens.ScreensJobsTest.idle;
import static tw.gov.prisalin.videocall.screens.ScreensJobsTest.latestDialog;
import static tw.gov.prisalin.videocall.screens.ScreensJobsTest.obscuredTouch;
import static tw.gov.prisalin.videocall.screens.ScreensJobsTest.title;

import android.app.AlertDialog;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import java.util.ArrayList;
import java.util.List;

import tw.gov.prisalin.videocall.MyApplication;
import tw.gov.prisalin.videocall.R;
import tw.gov.prisalin.videocall.activities.EditPhoneNumberActivity;
import tw.gov.prisalin.videocall.activities.SipCallUserGuideActivity;
import tw.gov.prisalin.videocall.util.AES256Cipher;
import tw.gov.prisalin.videocall.util.ScreenOverlayDetector;
import tw.gov.prisalin.videocall.util.ScreenOverlayDetector.OverlayDialogMode;

/** The rules the details screen and the overlay protection rest on. */
@RunWith(RobolectricTestRunner.class)
public class ScreenRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each call builds a fresh details screen with no intent extras.
     */
    private EditPhoneNumberActivity details() {
        return Robolectric.buildActivity(EditPhoneNumberActivity.class).setup().get();
    }

    /** Fills the phone, presses Save and answers the title of the dialog that shows. */
    private String save(EditPhoneNumberActivity edit, String phone) {
        ((EditText) edit.findViewById(R.id.edit_my_phone)).setText(phone);
        // Save is the title bar's right button.
        edit.findViewById(R.id.btnMainRight).performClick();
        // latestDialog returns the most recent dialog of the whole run, so a save that showed no
        // dialog would still return an earlier dialog's title.
        return title(latestDialog());
    }

    @Test
    public void phoneMustBeTenDigitsFrom09() {
        EditPhoneNumberActivity edit = details();
        String bad = app.getString(R.string.str_edit_01);
        // The cases are empty, the wrong prefix, nine digits, and a dash inside the number. Each
        // phone is passed as the assertion message, so a failure names the case.
        for (String phone : new String[] {"", "0812345678", "091234567", "09-2345678"}) {
            assertEquals(phone, bad, save(edit, phone));
        }
        // Ten digits starting 09 reach the confirmation dialog.
        assertEquals(app.getString(R.string.str_edit_03), save(edit, "0912345678"));
    }

    @Test
    public void forbiddenCharactersInAnyFieldShowFormatDialogAndFocusIt() {
        EditPhoneNumberActivity edit = details();
        String format = app.getString(R.string.str_edit_07);
        EditText name = edit.findViewById(R.id.edit_my_name);
        name.setText("王!");                            // passes the input filter, not the save check
        assertEquals(format, save(edit, "0912345678"));
        // The save check moves focus to the field that failed.
        assertTrue(name.isFocused());
        name.setText("王小明");
        EditText emergPhone = edit.findViewById(R.id.edit_emerg_phone);
        // Spaces and parentheses fail the save check in the emergency phone field.
        emergPhone.setText("02 2345(6789)");
        assertEquals(format, save(edit, "0912345678"));
        assertTrue(emergPhone.isFocused());
        emergPhone.setText("02-23456789");             // dashes, digits and Chinese are allowed
        assertEquals(app.getString(R.string.str_edit_03), save(edit, "0912345678"));
    }

    @Test
    public void inputFiltersDropForbiddenChunksAndCapLength() {
        EditPhoneNumberActivity edit = details();
        EditText name = edit.findViewById(R.id.edit_my_name);
        // Each append passes through the field's input filter on its own. The space, the newline
        // and "#" are rejected, leaving 王 so far.
        name.getText().append("王");
        name.getText().append(" ");
        name.getText().append("\n");
        name.getText().append("#");
        name.getText().append("小明@家");                  // one forbidden character drops the whole chunk
        name.getText().append("小明");
        assertEquals("王小明", name.getText().toString());

        StringBuilder longText = new StringBuilder();
        // 120 characters: the name field keeps 50 and the address field keeps 100.
        for (int i = 0; i < 120; i++) longText.append('字');
        name.setText(longText);
        assertEquals(50, name.length());
        EditText address = edit.findViewById(R.id.edit_emerg_address);
        address.setText(longText);
        assertEquals(100, address.length());
    }

    @Test
    public void encryptedIntSettingsAreReadBackAndFallBackToDefault() throws Exception {
        // A value encrypted with the app's key and the test01 string must be decrypted back to a
        // spinner position of 2. The hint-lines entry is plain text, cannot be decrypted, and
        // falls back to a default that shows here as a hint box about 36 dp tall.
        String enc2 = AES256Cipher.encrypt("2", MyApplication.getSecureKkeeyy(), app.getString(R.string.test01));
        app.getSharedPreferences("report", Context.MODE_PRIVATE).edit()
                .putString("emerg_relation_pos", enc2).putString("my_hint_lines", "not-encrypted").commit();
        EditPhoneNumberActivity edit = details();
        assertEquals(2, ((Spinner) edit.findViewById(R.id.spin_emerg_relation)).getSelectedItemPosition());
        // The pixel height divided by display density gives dp, compared within 1 dp.
        assertEquals(36f, edit.findViewById(R.id.edit_my_hint).getLayoutParams().height
                / app.getResources().getDisplayMetrics().density, 1f);

        // A plain int stored under the same key, instead of an encrypted string, must still leave
        // the spinner at position 1.
        app.getSharedPreferences("report", Context.MODE_PRIVATE).edit().putInt("emerg_relation_pos", 1).commit();
        assertEquals(1, ((Spinner) details().findViewById(R.id.spin_emerg_relation)).getSelectedItemPosition());
    }

    @Test
    public void overlayDetectorModesAndCooldown() {
        SipCallUserGuideActivity screen = Robolectric.buildActivity(SipCallUserGuideActivity.class).setup().get();
        // The listener records every value the detector reports, in order.
        ScreenOverlayDetector detector = new ScreenOverlayDetector(screen);
        List<Boolean> heard = new ArrayList<>();
        detector.setOnOverlayDetectedListener(heard::add);

        // WARNING (the default): blocked, a cancelable dialog that lets the user go on
        assertFalse(detector.checkTouchEventSecurity(obscuredTouch(MotionEvent.ACTION_DOWN)));
        AlertDialog warning = latestDialog();
        assertTrue(shadowOf(warning).isCancelable());
        assertEquals(app.getString(R.string.overlay_warning_continue), warning.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Pressing Continue closes the warning; idle runs what the click posted.
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // within 10 s of a warning no new dialog shows, though every touch is blocked and heard
        assertFalse(detector.checkTouchEventSecurity(obscuredTouch(MotionEvent.ACTION_MOVE)));
        assertFalse(detector.checkSecurityBeforeSensitiveAction(obscuredTouch(MotionEvent.ACTION_DOWN)));
        assertSame(warning, latestDialog());
        // The first touch check, the move check and the sensitive-action check were all reported:
        // the two touch checks gave false and the sensitive check gave true.
        assertEquals(List.of(false, false, true), heard);

        // a touch point that is not covered passes (a window over the edges only); so does no event
        MotionEvent edges = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1,
                new MotionEvent.PointerProperties[] {new MotionEvent.PointerProperties()}, new MotionEvent.PointerCoords[] {new MotionEvent.PointerCoords()},
                0, 0, 1, 1, 0, 0, 0, MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED);
        assertTrue(detector.checkTouchEventSecurity(edges));
        assertTrue(detector.checkSecurityBeforeSensitiveAction(null));
        // Checks that passed reported nothing to the listener.
        assertEquals(3, heard.size());

        // SILENT: blocked, no dialog
        ScreenOverlayDetector silent = new ScreenOverlayDetector(screen);
        silent.setDialogMode(OverlayDialogMode.SILENT);
        assertFalse(silent.checkTouchEventSecurity(obscuredTouch(MotionEvent.ACTION_DOWN)));
        // assertSame proves that no new dialog was built.
        assertSame(warning, latestDialog());

        // a sensitive action gets its own dialog, which always lets the user go on
        ScreenOverlayDetector sensitive = new ScreenOverlayDetector(screen);
        // Even in BLOCKING mode, the sensitive-action check shows the paused dialog with Continue
        // instead of the exit dialog.
        sensitive.setDialogMode(OverlayDialogMode.BLOCKING);
        assertFalse(sensitive.checkSecurityBeforeSensitiveAction(obscuredTouch(MotionEvent.ACTION_DOWN)));
        AlertDialog paused = latestDialog();
        assertEquals(app.getString(R.string.overlay_sensitive_blocked_title), title(paused));
        assertEquals(app.getString(R.string.overlay_warning_continue), paused.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        // BLOCKING: a dialog only Exit (or Settings) closes; Exit ends the screen
        ScreenOverlayDetector blocking = new ScreenOverlayDetector(screen);
        blocking.setDialogMode(OverlayDialogMode.BLOCKING);
        assertFalse(blocking.checkTouchEventSecurity(obscuredTouch(MotionEvent.ACTION_DOWN)));
        AlertDialog exit = latestDialog();
        assertFalse(shadowOf(exit).isCancelable());
        assertEquals(app.getString(R.string.overlay_warning_exit), exit.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Exit closed the dialog and finished the guide screen.
        assertTrue(screen.isFinishing());

        // the periodic scan sees a listed overlay app in use lately (the process list holds only this app)
        PackageInfo lux = new PackageInfo();
        lux.packageName = "com.urbandroid.lux";
        lux.applicationInfo = new ApplicationInfo();
        lux.applicationInfo.packageName = lux.packageName;
        // The package counts as installed, overlay drawing is allowed, and usage stats show it
        // used one second ago inside a one-minute window.
        shadowOf(app.getPackageManager()).installPackage(lux);
        ShadowSettings.setCanDrawOverlays(true);
        long now = System.currentTimeMillis();
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                UsageStatsBuilder.newBuilder().setPackageName(lux.packageName).setFirstTimeStamp(now - 60000).setLastTimeStamp(now)
                        .setLastTimeUsed(now - 1000).build());
        // A new screen is needed here because the one above has finished.
        new ScreenOverlayDetector(Robolectric.buildActivity(SipCallUserGuideActivity.class).setup().get()).performPeriodicCheck();
        // Only the start of the message is checked.
        assertTrue(shadowOf(latestDialog()).getMessage().toString().startsWith(app.getString(R.string.overlay_suspicious_apps_message)));
    }
}
