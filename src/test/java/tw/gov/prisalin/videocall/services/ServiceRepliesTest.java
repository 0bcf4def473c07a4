/*
 * Runs each background service the way a caller would: it builds the caller's intent, starts the
 * service through Robolectric, and collects what the service posts back. Replies land on one
 * handler, registered both under the id ME and as EventHandler.mainActivityHandler. reply(n) pumps
 * the main looper until the n-th message has arrived, so a test numbers its expected replies in
 * order, even across repeated starts of the same service. The location manager, geocoder, call log
 * and outgoing-call broadcast are driven through Robolectric shadows or a test ContentProvider.
 * @After clears both handler registrations and Util.phoneNumber so nothing carries into the next
 * test.
 */
package tw.gov.prisalin.videocall.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.CallLog;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.w3c.dom.Document;

import tw.gov.prisalin.videocall.EventHandler;
import tw.gov.prisalin.videocall.R;
import tw.gov.prisalin.videocall.modules.entities.NameSpace;
import tw.gov.prisalin.videocall.modules.entities.ParamInfo;
import tw.gov.prisalin.videocall.services.entities.AsynGetPhoneCallInfoResp;
import tw.gov.prisalin.videocall.services.entities.AsynGoogleAddressResp;
import tw.gov.prisalin.videocall.services.entities.LocateResp;
import tw.gov.prisalin.videocall.services.entities.OutGogingCallReceiverReq;
import tw.gov.prisalin.videocall.services.entities.OutGogingCallReceiverResp;
import tw.gov.prisalin.videocall.services.entities.SoapEncodeReq;
import tw.gov.prisalin.videocall.services.entities.SoapEncodeResp;
import tw.gov.prisalin.videocall.services.entities.XmlParseReq;
import tw.gov.prisalin.videocall.services.entities.XmlParseResp;
import tw.gov.prisalin.videocall.util.Util;

/** Job 15: each service started as a caller starts it answers the caller's handler. */
@RunWith(RobolectricTestRunner.class)
public class ServiceRepliesTest {
    /**
     * Handler id used by every request in this class: requests carry it as toHandler, and managers
     * get it in their constructor, so replies come back to registerRequester's handler.
     */
    static final int ME = 7;
    final List<Message> replies = new ArrayList<>();
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void registerRequester() {
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copied because the looper recycles the original message after handleMessage.
                replies.add(Message.obtain(msg));
            }
        };
        // Registered both ways so a reply reaches the list whichever route the service uses.
        EventHandler.setHandler(ME, handler);
        EventHandler.mainActivityHandler = handler;
    }

    @After
    public void unregister() {
        EventHandler.setHandler(ME, null);
        EventHandler.mainActivityHandler = null;
        Util.phoneNumber = null;
    }

    /** The n-th reply, waiting for worker threads. */
    Message reply(int n) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 s, idling the main looper so messages posted from
        // worker threads get delivered.
        for (int i = 0; i < 500 && replies.size() < n; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("no reply " + n, replies.size() >= n);
        return replies.get(n - 1);
    }

    /** Plays Android's part: runs the service the caller asked for with the caller's intent. */
    <T extends android.app.Service> ServiceController<T> run(Class<T> cls, Intent intent) {
        // Start id 1; later starts of the same controller pass 2 so the service sees a new
        // command.
        return Robolectric.buildService(cls, intent).create().startCommand(0, 1);
    }

    @Test
    public void timerTicksThenEndsAfterTimeout() throws Exception {
        // First tick is due after 1000 ms, and the timer is over once 300 ms have passed.
        Intent intent = new Intent(app, TimerService.class).putExtra("delayedMills", 1000).putExtra("timeout", 300);
        ServiceController<TimerService> timer = run(TimerService.class, intent);
        // At 999 ms of looper time nothing has fired; one more millisecond delivers the first
        // MSG_TIMER.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertTrue(replies.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(TimerService.MSG_TIMER, reply(1).what);
        // Real time, past the 300 ms timeout, so the second start command answers MSG_TIMER_END.
        Thread.sleep(400);
        timer.startCommand(0, 2);
        assertEquals(TimerService.MSG_TIMER_END, reply(2).what);
    }

    Message npa(Bundle fix) throws Exception {
        Intent intent = new Intent(app, NpaLocateService.class);
        if (fix != null) {
            intent.putExtras(fix);
        }
        // Position of this call's reply, so earlier replies in the same test are skipped.
        int n = replies.size() + 1;
        run(NpaLocateService.class, intent);
        Message m = reply(n);
        assertEquals(NpaLocateService.MSG_LOC, m.what);
        return m;
    }

    /**
     * Builds the extras the service reads as a position fix, timestamped age milliseconds before
     * now.
     */
    static Bundle fix(long age, double lng, double lat, int accuracy) {
        Bundle b = new Bundle();
        b.putLong("time", System.currentTimeMillis() - age);
        b.putDouble("longitude", lng);
        b.putDouble("latitude", lat);
        b.putInt("accuracy", accuracy);
        return b;
    }

    @Test
    public void npaLocateChecksUserAgeAccuracyAndArea() throws Exception {
        // With no Util.phoneNumber the service answers 0 even for a good fix.
        assertEquals(0, npa(fix(0, 121.5654321, 25.0330, 12)).arg1);
        Util.phoneNumber = "0912345678";
        Message ok = npa(fix(0, 121.5654321, 25.0330, 12));
        assertEquals(1, ok.arg1);
        Bundle d = ok.getData();
        assertEquals("0912345678", d.getString("strPhone_No"));
        // Longitude is cut to six decimals (121.5654321 becomes 121.565432), and latitude 25.0330
        // loses its trailing zero.
        assertEquals("121.565432", d.getString("strApp_Lon"));
        assertEquals("25.033", d.getString("strApp_Lat"));
        assertEquals("12", d.getString("strRadius"));
        // The key sent with the position is the app's longstr2 string.
        assertEquals(app.getString(R.string.longstr2), d.getString("uKey"));
        // Accuracy 3001 answers 2; the same point at accuracy 12 was accepted above.
        assertEquals(2, npa(fix(0, 121.56, 25.03, 3001)).arg1);
        // A point well away from the earlier coordinates answers 3.
        assertEquals(3, npa(fix(0, 139.69, 35.69, 12)).arg1);
        // A fix four minutes old answers 5.
        assertEquals(5, npa(fix(4 * 60 * 1000, 121.56, 25.03, 12)).arg1);
    }

    @Test
    public void npaLocateWithoutExtrasUsesLastKnownFixOrAnswers4() throws Exception {
        Util.phoneNumber = "0912345678";
        // No extras and no last known fix answers 4.
        assertEquals(4, npa(null).arg1);
        LocationManager lm = app.getSystemService(LocationManager.class);
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(22.6273);
        loc.setLongitude(120.3014);
        loc.setAccuracy(30.7f);
        loc.setTime(System.currentTimeMillis());
        // Without extras the service falls back to the GPS provider's last known location.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
        Message m = npa(null);
        assertEquals(1, m.arg1);
        assertEquals("22.6273", m.getData().getString("strApp_Lat"));
        // Accuracy 30.7 is sent as the whole number 30.
        assertEquals("30", m.getData().getString("strRadius"));
    }

    /** Starts what the manager asked Android to start (the next started service) as Android would. */
    ServiceController<LocateService> locate(GoogleLocateServicesManager mgr, ServiceController<LocateService> svc) {
        // The manager only asks for the start; the shadow records the intent, and this helper
        // plays the system's part.
        mgr.startLocateService();
        Intent intent = shadowOf(app).getNextStartedService();
        // The first call builds the service; later calls hand the new intent to the same instance,
        // as the system does for a running service.
        return svc == null ? run(LocateService.class, intent) : svc.withIntent(intent).startCommand(0, 2);
    }

    @Test
    public void locateThroughManagerAnswersProviderInvalidInvalidGotAndExpired() throws Exception {
        LocationManager lm = app.getSystemService(LocationManager.class);
        // With both providers off the first answer is MSG_LOC_PROVIDERINVALID.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // A fix 59 s old is answered GOT and one 61 s old EXPIRED, on either side of the 60000
        // given here.
        GoogleLocateServicesManager mgr = new GoogleLocateServicesManager(app, 60000, ME);
        ServiceController<LocateService> svc = locate(mgr, null);
        assertEquals(LocateService.MSG_LOC, reply(1).what);
        assertEquals(LocateService.MSG_LOC_PROVIDERINVALID, reply(1).arg1);

        // GPS on but no fix yet answers MSG_LOC_INVALID.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locate(mgr, svc);
        assertEquals(LocateService.MSG_LOC_INVALID, reply(2).arg1);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(25.033);
        fix.setLongitude(121.565);
        fix.setTime(System.currentTimeMillis() - 59000);
        shadowOf(lm).simulateLocation(fix);
        // Idling delivers the simulated fix to the service's listener before the next request.
        shadowOf(Looper.getMainLooper()).idle();
        locate(mgr, svc);
        assertEquals(LocateService.MSG_LOC_GOT, reply(3).arg1);
        assertEquals(25.033, ((LocateResp) reply(3).obj).getLocation().getLatitude(), 1e-9);

        // Copy of the accepted fix, dated 61 s back, so only its age differs.
        Location old = new Location(fix);
        old.setTime(System.currentTimeMillis() - 61000);
        old.setElapsedRealtimeNanos(fix.getElapsedRealtimeNanos() + 2_000_000_000L); // past the 1 s update interval
        shadowOf(lm).simulateLocation(old);
        shadowOf(Looper.getMainLooper()).idle();
        locate(mgr, svc);
        assertEquals(LocateService.MSG_LOC_EXPIRED, reply(4).arg1);
        // An expired answer carries no location.
        assertNull(((LocateResp) reply(4).obj).getLocation());
        mgr.stopLocateService();
        // Destroying the service after the manager stops it posts MSG_LOC_DESTROY as the fifth
        // reply.
        svc.destroy();
        assertEquals(LocateService.MSG_LOC_DESTROY, reply(5).arg1);
    }

    /** The device's geocoder backend: answers an address at the asked point. */
    @Implements(Geocoder.class)
    public static class ShadowTaipeiGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            Address a = new Address(Locale.TAIWAN);
            a.setLatitude(lat);
            a.setLongitude(lng);
            a.setAddressLine(0, "臺北市信義區市府路1號");
            return Arrays.asList(a);
        }
    }

    @Test
    @Config(shadows = ShadowTaipeiGeocoder.class)
    public void addressServiceAnswersTheAddressOfALocation() throws Exception {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(25.0375);
        loc.setLongitude(121.5637);
        // The manager records the start, and the next line runs the recorded intent.
        new GoogleLocateServicesManager(app, ME).startAsynGoogleAddressService(loc);
        run(AsynGoogleAddressService.class, shadowOf(app).getNextStartedService());
        Message m = reply(1);
        assertEquals(AsynGoogleAddressService.MSG_GADDR, m.what);
        assertEquals(AsynGoogleAddressService.MSG_GADDR_POSTED, m.arg1);
        Address a = ((AsynGoogleAddressResp) m.obj).getAddress();
        assertEquals("臺北市信義區市府路1號", a.getAddressLine(0));
        // The latitude comes back from the shadow, proving the location reached the geocoder.
        assertEquals(25.0375, a.getLatitude(), 1e-9);
    }

    /** The system call log: outgoing calls newest first when asked so. */
    public static class CallLogProvider extends ContentProvider {
        /**
         * Records the last query's selection, arguments and sort order for the test to check.
         */
        String selection, sort;
        String[] args;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            this.selection = selection;
            this.args = args;
            this.sort = sort;
            // Each row has three values, so the service's projection must list three columns in
            // the order number, date, duration for the asserted values to come back.
            MatrixCursor c = new MatrixCursor(projection);
            // The newer call (date 3000) comes first, matching the newest-first order the service
            // asks for.
            c.addRow(new Object[] {"0933333333", 3000L, 60L});
            c.addRow(new Object[] {"0911111111", 1000L, 30L});
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void phoneCallInfoAnswersTheLastOutgoingCall() throws Exception {
        CallLogProvider log = new CallLogProvider();
        // Registered under the call log authority, so the service's call log query reaches this
        // provider.
        ShadowContentResolver.registerProviderInternal(CallLog.AUTHORITY, log);
        run(AsynGetPhoneCallInfoService.class, new Intent(app, AsynGetPhoneCallInfoService.class).putExtra("toHandler", ME));
        Message m = reply(1);
        assertEquals(AsynGetPhoneCallInfoService.MSG_GPHINFO, m.what);
        assertEquals(AsynGetPhoneCallInfoService.MSG_GPHINFO_POSTED, m.arg1);
        Bundle call = ((AsynGetPhoneCallInfoResp) m.obj).getCallRecord();
        assertEquals("0933333333", call.getString("number"));
        assertEquals(60L, call.getLong("duration"));
        assertEquals("type=?", log.selection);
        assertEquals(String.valueOf(CallLog.Calls.OUTGOING_TYPE), log.args[0]);
        // The service asks only for outgoing calls, newest first, and answers the first row.
        assertEquals("date DESC", log.sort);
    }

    @Test
    public void dialledNumberReachesTheRequester() throws Exception {
        OutGogingCallReceiverReq req = new OutGogingCallReceiverReq();
        req.setToHandler(ME);
        ServiceController<OutGoingCallReciverService> svc = run(OutGoingCallReciverService.class,
                new Intent(app, OutGoingCallReciverService.class).putExtra(EventHandler.outgoingCallReceiverService, req));
        // The service's receiver picks up this broadcast and relays the dialled number to the
        // requester.
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "0912345678"));
        Message m = reply(1);
        assertEquals(OutGoingCallReciverService.MSG_OUTGOINGCALL, m.what);
        assertEquals("0912345678", ((OutGogingCallReceiverResp) m.obj).getOutphone());
        svc.destroy();

        // restarted by the system with no intent, so nothing was registered: it still stops
        ServiceController<OutGoingCallReciverService> restarted = Robolectric.buildService(OutGoingCallReciverService.class).create();
        // onStart is called directly, so the service gets a null intent, as after a system
        // restart.
        restarted.get().onStart(null, 2);
        restarted.destroy();
    }

    @Test
    public void soapEncodeBuildsAParsingEnvelopeWithMethodAndParams() throws Exception {
        SoapEncodeReq req = new SoapEncodeReq();
        req.setToHandler(ME);
        req.setNamespaceUri("http://www.w3.org/2003/05/soap-envelope");
        req.setQualifiedName("soap12:Envelope");
        // Extra namespace declared on the envelope besides the envelope's own.
        req.setNameSpaces(new ArrayList<>(Arrays.asList(new NameSpace("xsi", "http://www.w3.org/2001/XMLSchema-instance"))));
        req.setMethod("InsertGPSDataIntoDB");
        req.setMethodNamespace("http://tempuri.org/");
        req.setParams(new ArrayList<>(Arrays.asList(new ParamInfo("strPhone_No", "0912345678", null),
                new ParamInfo("uKey", "a<b&c", null))));
        Intent intent = new Intent(app, SoapEncodeService.class).putExtra(EventHandler.soapEncodeService, req);
        ServiceController<SoapEncodeService> svc = run(SoapEncodeService.class, intent);
        Message m = reply(1);
        assertEquals(SoapEncodeService.MSG_SOAPEN, m.what);
        assertEquals(SoapEncodeService.MSG_SOAPEN_GOT, m.arg1);
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace-aware parsing, so the method and parameter elements are matched by namespace
        // URI and not by prefix.
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(((SoapEncodeResp) m.obj).getSoap().getBytes("UTF-8")));
        assertEquals("Envelope", doc.getDocumentElement().getLocalName());
        assertEquals(1, doc.getElementsByTagNameNS("http://tempuri.org/", "InsertGPSDataIntoDB").getLength());
        // Text content comes back unescaped, showing the value was escaped once and the envelope
        // is well formed.
        assertEquals("a<b&c", doc.getElementsByTagNameNS("http://tempuri.org/", "uKey").item(0).getTextContent());

        // The next start must answer MSG_SOAPEN_ERROR with no envelope.
        req.setQualifiedName(null);
        svc.startCommand(0, 2);
        assertEquals(SoapEncodeService.MSG_SOAPEN_ERROR, reply(2).arg1);
        assertNull(((SoapEncodeResp) reply(2).obj).getSoap());
    }

    @Test
    public void xmlParseAnswersRequestedTagsAlsoFromEscapedXml() throws Exception {
        XmlParseReq req = new XmlParseReq();
        req.setToHandler(ME);
        req.setTags(new ArrayList<>(Arrays.asList("uKey", "status", "absent")));
        // status appears as a real element, while uKey appears only as escaped text inside p; both
        // are expected back.
        req.setXml("<r><status>1</status><p>&lt;uKey&gt;k1&lt;/uKey&gt;</p></r>");
        ServiceController<XmlParseService> svc = run(XmlParseService.class,
                new Intent(app, XmlParseService.class).putExtra(EventHandler.xmlParseService, req));
        Message m = reply(1);
        assertEquals(XmlParseService.MSG_XMLP, m.what);
        assertEquals(XmlParseService.MSG_XMLP_GOT, m.arg1);
        XmlParseResp resp = (XmlParseResp) m.obj;
        assertEquals("k1", resp.getValues().get("uKey"));
        assertEquals("1", resp.getValues().get("status"));
        // The absent tag is left out of the map rather than mapped to null.
        assertEquals(2, resp.getValues().size());

        // When none of the requested tags is present, the service answers MSG_XMLP_ERROR with null
        // values.
        req.setTags(new ArrayList<>(Arrays.asList("absent")));
        svc.startCommand(0, 2);
        assertEquals(XmlParseService.MSG_XMLP_ERROR, reply(2).arg1);
        assertNull(((XmlParseResp) reply(2).obj).getValues());
    }
}
