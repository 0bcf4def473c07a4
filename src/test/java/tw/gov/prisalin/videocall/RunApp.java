/*
 * Runs a Robolectric test case from a plain main method. The test builds the launcher activity,
 * prints every visible non-empty text in its view tree, then follows the first explicit intent
 * that activity starts and prints that screen too. Failures are printed as stack traces, and the
 * exit code reports success.
 */
package tw.gov.prisalin.videocall;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: Robolectric creates MyApplication and then the launcher activity that the manifest
 * names, as Android does; this prints the visible texts of that first screen and of the screen it
 * opens at once (the terms screen on a first run), then ends.
 * Run: mvn -q test-compile exec:java
 */
public class RunApp {

    public static void main(String[] args) {
        // JUnitCore is needed because the Robolectric runner sets up the Android environment only
        // inside a test run. Exit code 0 means the test passed and 1 means it failed.
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Start {
        @Test
        public void start() {
            String pkg = RuntimeEnvironment.getApplication().getPackageName();
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
            Activity activity = show(launch);
            Intent next;
            // Intents without a component are skipped. Only the first explicit one is shown, so
            // the walk goes one screen deep.
            while ((next = Shadows.shadowOf(activity).getNextStartedActivity()) != null) {
                if (next.getComponent() != null) {
                    show(next);
                    break;
                }
            }
        }

        private Activity show(Intent intent) {
            try {
                // The class comes from the intent's component name. asSubclass throws
                // ClassCastException if that class is not an Activity.
                Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
                // Work the activity posted during setup runs first, so the printed texts reflect
                // it.
                ShadowLooper.idleMainLooper();
                System.out.println("== " + cls.getSimpleName() + " ==");
                print(activity.getWindow().getDecorView());
                return activity;
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }

        private void print(View view) {
            // isShown is false for any view under a hidden parent, so returning here skips the
            // whole hidden subtree.
            if (!view.isShown()) {
                return;
            }
            // Buttons and edit fields are TextViews too, so their labels and contents are printed;
            // empty texts are skipped.
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println(((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    print(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
