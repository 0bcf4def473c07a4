/*
 * Checks the rules beneath the main screen with the helpers of MapTestBase. It covers county
 * lookup on islands and at sea, and that a late geocoding result for an older fix cannot overwrite
 * a newer one. It also checks that a missing SIP preference or lost connectivity stops calls with
 * the right toasts, and covers the startup countdown's prompts. A final test checks English county
 * names under the en-rUS locale. Robolectric's paused main looper only moves forward when a test
 * calls idle or idleFor.
 */
package tw.gov.prisalin.videocall.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import tw.com.zaldavan.Utils;
import tw.gov.prisalin.videocall.R;

/** The rules under jobs 4-6: county lookup, geocoding order, service status, English names. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rTW")
public class MapRulesTest extends MapTestBase {

    @Test
    public void countyFromBoundariesThenIslandBoxes() {
        fix(24.4321, 118.3171, 10f);
        assertEquals("金門縣", title(map));
        fix(23.5655, 119.5793, 10f);
        assertEquals("澎湖縣", title(map));
        // at sea, where neither the boundaries nor the Geocoder answer, but inside an island's box
        fix(26.5, 119.95, 10f);
        assertEquals("連江縣", title(map));
        fix(24.38, 118.21, 10f);
        assertEquals("金門縣", title(map));
    }

    @Test
    public void lateOlderGeocodingResultIsDropped() {
        List<Runnable> tasks = new ArrayList<>();
        // AsyncTask work is queued in tasks instead of being run, so the test chooses the order in
        // which geocoding finishes.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        fix(25.0330, 121.5654, 10f);
        fix(22.6273, 120.3014, 10f);
        tasks.get(1).run();
        idle();
        // The older fix's result arrives last, yet the title must stay with the newer fix.
        tasks.get(0).run();
        idle();
        assertEquals("高雄市", title(map));
    }

    @Test
    public void serviceStatusDecidesWhetherACallGoes() {
        fix(25.0330, 121.5654, 10f);
        // A non-null bundle means the call was allowed to start.
        assertNotNull(call(R.string.btn_mute_call));
        // the NAT notice comes only when the device's own IPv4 address is private
        assertEquals(Utils.isInPrivateNetwork(), map.getString(R.string.str_mapactivity_13).equals(ShadowToast.getTextOfLatestToast()));
        controller.pause().resume();

        // Earlier tests map the Kaohsiung fix to area 02, so removing SIP_02 leaves that area
        // without a service entry, and the voice call must be refused.
        PreferenceManager.getDefaultSharedPreferences(map).edit().remove("SIP_02").commit();
        fix(22.6273, 120.3014, 10f);
        assertNull(call(R.string.btn_voice_call));
        assertEquals(map.getString(R.string.str_mapactivity_19), ShadowToast.getTextOfLatestToast());

        shadowOf((ConnectivityManager) map.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network, the broadcast and the idle() that follows deliver the change to
        // the screen before the next call attempt.
        map.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertNull(call(R.string.btn_video_call));
        assertEquals(map.getString(R.string.str_mapactivity_12), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void countdownShowsOfflineToastThenGpsDialog() {
        shadowOf((ConnectivityManager) map.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Each idleFor(1 s) advances the looper clock by one countdown step: the first shows the
        // offline toast and the second opens the GPS dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(map.getString(R.string.str_mapactivity_05), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(map.getString(R.string.str_mapactivity_06), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void englishNamesOnNonChineseDevice() {
        fix(25.0330, 121.5654, 10f);
        assertEquals("Taipei City", title(map));
        assertEquals("11001", call(R.string.btn_video_call).getString("sip_number"));
        controller.pause().resume();

        fix(23.5, 120.0, 10f);
        // Picker entry 6 is expected to give area 07, and the dialog lists its English name.
        assertEquals("07", call(R.string.btn_video_call, 6).getString("area_code"));
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Tainan City", shadowOf(picker).getItems()[6]);
    }
}
