/*
 * Shows a map, finds the device's administrative area from its location or from a point the user
 * taps, and starts CallActivity with that location and a SIP number stored for the area. After
 * onCreate and onResume set up the map, each location fix or map tap starts a
 * ReverseGeocodingTask. Its result goes into admin_area, and updateServiceStatus turns admin_area
 * and the network state into a ServiceStatus. The three call buttons read that status and either
 * warn, offer a city list, or go through checkNetworkValidAndMakeCall to makeCall. The fields
 * clickable, status, has_marker and admin_area are shared by these paths, and all of them run on
 * the main thread except doInBackground.
 */
package tw.gov.prisalin.videocall.sip;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.CellSignalStrength;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import tw.com.zaldavan.Utils;
import tw.gov.prisalin.videocall.MyApplication;
import tw.gov.prisalin.videocall.R;
import tw.gov.prisalin.videocall.activities.BaseActivity;
import tw.gov.prisalin.videocall.activities.ConditionActivity;
import tw.gov.prisalin.videocall.activities.SipCallUserGuideActivity;
import tw.gov.prisalin.videocall.util.CityGeoBoundaryHelper;
import tw.gov.prisalin.videocall.util.HttpsPostThread;
import tw.gov.prisalin.videocall.util.NetworkUtil;
import tw.gov.prisalin.videocall.util.Util;

public class MapActivity extends BaseActivity implements OnMapReadyCallback{

	private static final String TAG = MapActivity.class.getSimpleName();
	private static final boolean D = false;
	
	/**
	 * Created in setHttpsHandler during onCreate. It handles HTTPS post results and also schedules
	 * the toast cancel, so showToast needs onCreate to have reached setHttpsHandler first.
	 */
	private static Handler mHandler;
	/**
	 * One toast is shared by every instance. A new message replaces its text instead of queueing
	 * another toast behind it.
	 */
	private static Toast mToast;
	/**
	 * Posted by showToast so the shared toast is cut off after the number of seconds the caller
	 * asked for.
	 */
	private static Runnable toastCancelRunnable = new Runnable() {
        public void run() { mToast.cancel(); }
     };
     
	/**
	 * Only PUBLIC_IP and NAT_NETWORK let canMakeSipCall pass. NOT_GET_GEOINFO makes the call
	 * buttons offer the manual city list instead of a toast.
	 */
	public enum ServiceStatus {
		PUBLIC_IP,
		NAT_NETWORK,
		NO_NETWORKING,
		NOT_IN_SUPPORTED_AREA,
		NOT_GET_GEOINFO,
	}

	/**
	 * Last GPS fix read by the countdown timer as a fallback. MyLocationSource.activate reads it,
	 * so it must be non-null before that source is installed.
	 */
	private Location sysLocation;
	private GoogleMap googleMap;
	private TelephonyManager tel;
	private static final int REQUEST_CODE_OVERLAY_PERMISSION=1001;
	private static final int CHECK_PERMISSION_CONST = 1;
    private boolean isFirst = false;
    /**
     * Static, so it is shared by every instance. The first non-test instance claims it in onCreate
     * and releases it in onDestroy, and any later non-test instance finishes itself while it is
     * set.
     */
    private static boolean isLaunched = false;
    /**
     * True only in the instance that claimed isLaunched, so only that instance clears it on
     * destroy.
     */
    private boolean isMainActivity = false;
    private boolean doSystemGc = false;
	/**
	 * Set by the three call buttons just before a call. isVoiceOnly is also copied into the
	 * CallActivity intent.
	 */
	public static boolean mute = false;
	public static boolean isVoiceOnly = false;

    private MyPhoneStateListener MyListener = new MyPhoneStateListener();
    /**
     * Strongest cell signal in dBm, written by MyPhoneStateListener. It starts at 0, so the -110
     * dBm check in checkNetworkValidAndMakeCall passes until the first callback arrives.
     */
    private int signaldbm = 0;
	/**
	 * Both values are in seconds and are multiplied by 1000 when the timer is built, giving a 10 s
	 * window with a tick every 1 s.
	 */
	private long cDStartTime = 10;
	private long cDInterval = 1;
	private CountDownTimer countDownTimer;
	/**
	 * True once the fix came from the timer's last-known GPS fallback. In that case updateLocation
	 * installs MyLocationSource on the map.
	 */
	private boolean useSysLocation = false;
	/**
	 * Set before getMapAsync so that later resumes do not request the map again.
	 */
	private boolean haveInitMap = false;
	/**
	 * Uptime in ms before which dispatchTouchEvent drops touches. It is set to 1000 ms after each
	 * resume.
	 */
	private long resumeTime = 0;
    
    private boolean isTesting = false;
	private boolean haveCheckPermission = false;

    /***Info Variables***/
    private String original_location = "";
    /**
     * Last automatic fix. dismissOrHide redraws it when a manual marker is removed.
     */
    private Location current_location = null;
    /**
     * True while the shown marker is the automatic one. makeMarker switches it, and updateLocation
     * redraws only while it is true.
     */
    private boolean usingCurrentLocation = true;
    /**
     * Becomes true on the first fix and never goes back. It stops the timer's fallback and the
     * first-fix camera move.
     */
    boolean location_updated = false;
	private ServiceStatus status = ServiceStatus.NO_NETWORKING;
	/**
	 * Timestamp of the last automatic fix, as yyyy-MM-dd HH:mm:ss in the device's default time
	 * zone.
	 */
	private String info_time = "1970-01-01 00:00:00";
	private double info_latitude = 0;
	private double info_longitude = 0;
	private double info_altitude = 0;
	private float info_accuracy = 0;
	/**
	 * Point the user tapped. makeCall sends it instead of info_latitude/info_longitude while
	 * has_marker is true.
	 */
	private double marker_latitude;
	private double marker_longitude;
	/**
	 * Area name used to look up the area code. It comes from geocoding, from the city list, or
	 * from original_location when the manual marker is removed.
	 */
	private String admin_area = "";
	/**
	 * Two-digit code from areaCodeMap. It is null when admin_area is not in the map.
	 */
	private String area_code = "";
	/**
	 * True while a manual marker stands on the map. It decides which coordinates and which
	 * info_type makeCall sends, and whether automatic fixes update the info fields.
	 */
	private boolean has_marker = false;
 
	/**
	 * Request times of the newest geocoding results applied for each kind. onPostExecute drops any
	 * older result that finishes later.
	 */
	private long my_location_last_request_reverse_geocoding_time = 0;
	private long marker_last_request_reverse_geocoding_time = 0;

	/**
	 * SIP number read from preferences for area_code. An empty value means the area is not
	 * supported.
	 */
	private String area_sip_number = ""; // for real/testing both
    private NetworkReceiver receiver = null;
	private LocationManager lms;

	boolean geoChk = true;
	/**
	 * Set by the first ReverseGeocodingTask to finish, even one that found nothing. Until then the
	 * call buttons only show the locating toast.
	 */
	boolean already_Geo = false;
	/**
	 * True when the last applied geocoding result named an area. The city list dialog opens only
	 * while it is false.
	 */
	boolean getGeoInfo = false;
	/**
	 * True after the user picks a city. It makes updateServiceStatus report NOT_IN_SUPPORTED_AREA
	 * instead of NOT_GET_GEOINFO, so the list does not reopen. resetChoiceDialog clears it again.
	 */
	boolean already_Choice = false;
	/**
	 * Index of the last city picked, preselected the next time the list opens. It always indexes
	 * defaultCitys.
	 */
	private int cityChoice = 0;
	private CityGeoBoundaryHelper cityGeoBoundaryHelper;
	/**
	 * Maps both the Chinese and the English name of each area to its two-digit code. setAreaCode
	 * builds it from tmpCitys.
	 */
	Map<String, String> areaCodeMap = new HashMap<String, String>();
	/**
	 * English names in the same order as defaultChineseCitys. The dialog may show the Chinese
	 * list, but the picked index is always read from this one.
	 */
	private String [] defaultCitys = { 
			"Taipei City",
			"Kaohsiung City",
			"Keelung City",
			"Hsinchu City",
			"Taichung City",
			"Chiayi City",
			"Tainan City",
			"New Taipei City",
			"Taoyuan City",
			"Hsinchu County",
			"Miaoli County",
			"Changhua County",
			"Nantou County",
			"Yunlin County",
			"Chiayi County",
			"Pingtung County",
			"Yilan County",
			"Hualien County",
			"Taitung County",
			"Penghu County",
			"Lianjiang County",
			"Kinmen County",
	};
	private String [] defaultChineseCitys = { 
			"台北市", 
			"高雄市",
			"基隆市", 
			"新竹市",
			"台中市",
			"嘉義市",
			"台南市",
			"新北市",
			"桃園縣",
			"新竹縣",
			"苗栗縣",
			"彰化縣",
			"南投縣",
			"雲林縣",
			"嘉義縣",
			"屏東縣",
			"宜蘭縣",
			"花蓮縣",
			"台東縣",
			"澎湖縣",
			"連江縣",
			"金門縣",
	};
	
	/**
	 * Each entry holds four colon-separated fields. Fields 0, 2 and 3 are read. For example,
	 * "01:11001:台北市:Taipei City" maps both 台北市 and Taipei City to "01", and area code "01" then
	 * selects preference key "SIP_01".
	 */
	private String [] tmpCitys = { 
			"01:11001:台北市:Taipei City",
			"02:11002:高雄市:Kaohsiung City",
			"03:11003:基隆市:Keelung City",
			"04:11004:新竹市:Hsinchu City",
			"05:11005:台中市:Taichung City",
			"06:11006:嘉義市:Chiayi City",
			"07:11007:台南市:Tainan City",
			"08:11008:新北市:New Taipei City",
			"09:11009:桃園市:Taoyuan City",
			"10:11010:新竹縣:Hsinchu County",
			"11:11011:苗栗縣:Miaoli County",
			"13:11013:彰化縣:Changhua County",
			"14:11014:南投縣:Nantou County",
			"15:11015:雲林縣:Yunlin County",
			"16:11016:嘉義縣:Chiayi County",
			"19:11019:屏東縣:Pingtung County",
			"20:11020:宜蘭縣:Yilan County",
			"21:11021:花蓮縣:Hualien County",
			"22:11022:台東縣:Taitung County",
			"23:11023:澎湖縣:Penghu County",
			"24:11024:連江縣:Lianjiang County",
			"25:11025:金門縣:Kinmen County",
	};

	private final float locationThreshold = 0.0005f;
	/**
	 * Each way of leaving the GPS dialog sets this, and so does showing it. The dialog is
	 * therefore offered at most once per instance.
	 */
	private boolean gpsDialogShow = false;
	private AlertDialog gpsDialog;
	/**
	 * Limits the offline toast from the timer to one showing per instance.
	 */
	private boolean showOnlineToast = false;
	/**
	 * Gives the map one fixed location, copied from sysLocation when the map activates the source.
	 * It sends no further updates.
	 */
	private class MyLocationSource implements LocationSource {
		@Override
		public void activate(LocationSource.OnLocationChangedListener listener) {
		    // Only latitude, longitude and accuracy are copied from the GPS fix.
		    Location _Location = new Location("MyLocation");
		    _Location.setLatitude(sysLocation.getLatitude());
		    _Location.setLongitude(sysLocation.getLongitude());
		    _Location.setAccuracy(sysLocation.getAccuracy());
		    listener.onLocationChanged(_Location);
		}

		@Override
		public void deactivate() {
			
		}
	}
    /**
     * Runs for the first 10 s after onCreate. Each tick may fall back to the last known GPS fix,
     * and the finish step makes sure at least one geocoding attempt happens. updateLocation
     * cancels it on the first fix.
     */
    public class myCountDownTimer extends CountDownTimer{

    	public myCountDownTimer(long millisInFuture, long countDownInterval) {
    		super(millisInFuture, countDownInterval);
    	}

    	@Override
    	public void onFinish() {
    		// Geocoding (0,0) falls outside both fixed boxes in ReverseGeocodingTask, so the
    		// result depends on the local data and the Geocoder. Either way already_Geo becomes
    		// true, so the call buttons stop showing the locating toast.
    		if (!location_updated && !has_marker) {
	    		LatLng _LatLng = new LatLng(0, 0);
	    		new ReverseGeocodingTask(false).execute(_LatLng);
    		}	
    	}

		@Override
		public void onTick(long millisUntilFinished) {
			if (!location_updated) {
				// With cDStartTime 10 this is 9000 ms. The first tick fires at about 10000 ms
				// remaining, so the system location is used from the second tick onward. It is the
				// last GPS fix that the LocationManager knows.
				if (millisUntilFinished < 1000 * (cDStartTime-1)) {
					try {
						sysLocation = lms.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					} catch (SecurityException e) {
						// no location permission: no system location
					}
					// The fallback fix is used only while online, so the following geocoding
					// lookup has a network.
					if (sysLocation != null && isOnline()) {
						source = new MyLocationSource();
						useSysLocation = true;
						updateLocation(sysLocation);
					}
				}
			}
			// With cDStartTime 10, 1500 * 9 = 13500 ms, which is more than the whole 10000 ms
			// timer. The time test therefore holds on every tick, and only the two flags limit the
			// toast and the dialog. The offline toast takes precedence over the GPS dialog.
			if (millisUntilFinished < 1500 * (cDStartTime-1) && !isOnline() && !showOnlineToast) {
				showToast(getResources().getString(R.string.str_mapactivity_05),5);
				showOnlineToast = true;
			} else if (millisUntilFinished < 1500 * (cDStartTime-1) && !lms.isProviderEnabled(LocationManager.GPS_PROVIDER) && !gpsDialogShow) {
				showGpsDialog();
			}
		}
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The "testmode" extra starts a test instance. It places test calls and can run alongside
		// the main instance.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null ) {
			isTesting = bundle.getBoolean("testmode");
		}

		// isMainActivity is false in a new instance, so this test always runs. If another non-test
		// instance already holds isLaunched, this non-test instance finishes.
		if (!isMainActivity) {
			if (isLaunched) {
				if (!isTesting) {
					finish();
				}
			} else {
				isMainActivity = true;
				isLaunched = true;
			}
		}
		
		// On the first run, ConditionActivity opens over the map without an animation.
		boolean inputShowOnce = ((MyApplication) this.getApplicationContext()).getInputShowOnce();
		isFirst = !inputShowOnce;
		
		if(!inputShowOnce) {
			ConditionActivity.fromActivity = this; 
			startActivity( new Intent(this, ConditionActivity.class) );
			overridePendingTransition(0, 0);
		}
		isMapActivity = true;
		// requestWindowFeature must come before setContentView, or the window rejects it. Its
		// result decides which inset handling is set up below.
		boolean hasCustomTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		// Set status bar color for Android 15+
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
	        getWindow().setStatusBarColor(Color.BLACK);
	        getWindow().setNavigationBarColor(Color.BLACK);
	    }
		
		setContentView(R.layout.activity_map);
		if(hasCustomTitle){
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.maintitlebar);
			
			// Handle window insets for activities with custom title bar
            setupWindowInsetsForCustomTitleActivity();
		}else{
			// Enable edge-to-edge for proper inset handling
	        enableEdgeToEdge();
	        
	        // Handle window insets for the bottom LinearLayout
            setupWindowInsetsForBottomView(R.id.linearLayout1);
		}

		// areaCodeMap must be filled before updateServiceStatus below looks up admin_area in it.
		setAreaCode();
		
		lms = (LocationManager)getSystemService(LOCATION_SERVICE);
		try{
		    // Every connectivity broadcast recomputes the service status through NetworkReceiver.
		    // onDestroy unregisters the receiver.
		    IntentFilter _Filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"); 
		    receiver = new NetworkReceiver();
		    registerReceiver(receiver, _Filter);
		    SharedPreferences _Pref = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
		    
		    final int can_count = _Pref.getInt("can_count", 0);
		    
		    for (int i=1; i<=can_count; i++) {
		    	_Pref.getString("CAN_"+i, "");
		    }
		    
		    _initControls();
		    
		    // Initialize city boundary helper for local geolocation
		    cityGeoBoundaryHelper = CityGeoBoundaryHelper.getInstance();
		    // Loads the local boundary data that ReverseGeocodingTask tries first. The task checks
		    // isDataLoaded, so it falls back to the Geocoder if loading has not finished.
		    cityGeoBoundaryHelper.loadGeoData(this);
		    
		    updateServiceStatus();
		    // Must run before the timer starts, because onTick may call showToast, and showToast
		    // uses mHandler.
		    setHttpsHandler();
		    // 10 s timer with a tick every 1 s. See myCountDownTimer.
		    countDownTimer = new myCountDownTimer(cDStartTime * 1000, cDInterval * 1000).start();
		    // Sets tel. onResume and onPause use it right away to register and unregister the
		    // listener.
		    signalListen();
		    
		}catch(Exception e){
			// Any failure during setup is printed, and the activity stays open with whatever was
			// set up.
			e.printStackTrace();
		}
	}
	
	/**
	 * Set up window insets for activities that use Custom Title Bar
	 */
	private void setupWindowInsetsForCustomTitleActivity() {
		// Apply insets on the main content
		View contentView = findViewById(android.R.id.content);
		if (contentView != null) {
			ViewCompat.setOnApplyWindowInsetsListener(contentView, (v, windowInsets) -> {
				// Only the navigation bar's bottom inset is used. The custom title bar already
				// sits below the status bar.
				Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());
				int bottomInset = systemBars.bottom;
				Log.d(TAG, "Custom Title Activity - Navigation Bar Bottom: " + bottomInset);
				
				// Apply insets to the bottom layout
				LinearLayout bottomLayout = findViewById(R.id.linearLayout1);
				if (bottomLayout != null && bottomLayout.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
					ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) bottomLayout.getLayoutParams();
					// Lifts the bottom button row above the navigation bar by exactly its height.
					params.bottomMargin = bottomInset;
					bottomLayout.setLayoutParams(params);
					Log.d(TAG, "Bottom layout margin set to: " + bottomInset);
				}
				
				// Also set background view height
				View backgroundView = findViewById(R.id.navigation_bar_background);
				if (backgroundView != null) {
					ViewGroup.LayoutParams params = backgroundView.getLayoutParams();
					// Sizes the background strip to the same inset, so it fills the gap left under
					// the buttons.
					params.height = bottomInset;
					backgroundView.setLayoutParams(params);
					Log.d(TAG, "Navigation bar background height set to: " + bottomInset);
				}
				
				// Returns the insets unconsumed so child views still receive them.
				return windowInsets;
			});
		}
		
		// Set navigation bar color
		getWindow().setNavigationBarColor(Color.BLACK);
	}
	
	private void setHttpsHandler() {
		// Bound to the calling thread's looper, which is the main thread because onCreate calls
		// it. handleMessage can therefore show dialogs and start calls.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				try {
					// msg.obj is expected to hold the JSON response text. A non-string value
					// throws, and the outer catch prints it.
					String result = (String) msg.obj;
					switch (msg.what) {     //handle message  
						case HttpsPostThread.SUCCESS:   
							Gson gson = new Gson();
					        JsonObject jsonObj = gson.fromJson(result, JsonObject.class);

					        try {
								// busySec is optional. A missing key makes get return null, the
								// call throws, and only this block is skipped, so the state check
								// below still runs.
								String busySec = jsonObj.get("busySec").getAsString();
								if (busySec != null) {
								    Util.busySec = Integer.parseInt(busySec);
								}
					        } catch (Exception e) {
					            e.printStackTrace();
					        }

					        try {
				        		// A "Y" state with a network class of 3 or more leads to the call.
				        		// Any other state, or a lower class, shows the network warning
				        		// dialog first.
				        		String state = jsonObj.get("state").getAsString();
					            if ("Y".equals(state)) {
					                int networkClass = NetworkUtil.getNetworkClass(MapActivity.this);
					                if (networkClass < 3) {
					                    alertNetworkDialog();
					                } else {
					                    makeCall();
					                }
					            } else {
					            	alertNetworkDialog();
					            }
					        }catch (Exception e) {
					            e.printStackTrace();
					        }

					        break; 
						// A failed post does not block the call. The call goes ahead without the
						// server's check.
						case HttpsPostThread.ERROR:
							makeCall();
							Log.e(TAG, "Post error!");
					    default:  
					    	break;   
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	}
	
	/**
	 * Fills a new map and swaps it in whole, so areaCodeMap is never read while half built.
	 */
	private void setAreaCode() {
		Map<String, String> map = new HashMap<String, String>();
		for (final String a : tmpCitys) {
			// split(":") gives four parts. Index 0 is the code, index 2 the Chinese name and index
			// 3 the English name.
			final String [] tmp = a.split(":");
			map.put(tmp[2], tmp[0]);
			map.put(tmp[3], tmp[0]);
		}
		areaCodeMap = map;
	}
	
	/**
	 * With is_check true, once any check has run this returns true without checking again.
	 * onResume relies on that to go on to map setup after the first request. makeCall passes
	 * false, so it always checks and asks again.
	 */
	private boolean checkPermission(boolean is_check) {
		// The flag is set on the first call whatever the outcome.
		if (haveCheckPermission && is_check) {
			return true;
		}
		haveCheckPermission = true;
		boolean rt = true;
		int hasCameraPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
		int hasRecord_audioPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
		int hasAccess_fine_LocationPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
		
		int hasReadPhoneStatePermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
		
		List<String> permissions = new ArrayList<String>();
		if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
			rt = false;
			permissions.add(Manifest.permission.CAMERA);
		}
		if (hasRecord_audioPermission != PackageManager.PERMISSION_GRANTED) {
			rt = false;
			permissions.add(Manifest.permission.RECORD_AUDIO);
		}
		if (hasAccess_fine_LocationPermission != PackageManager.PERMISSION_GRANTED) {
			rt = false;
			permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
		}
		if (hasReadPhoneStatePermission != PackageManager.PERMISSION_GRANTED) {
			rt = false;
			permissions.add(Manifest.permission.READ_PHONE_STATE);
		}
		// Asks for all missing permissions in one request. The answer arrives in
		// onRequestPermissionsResult with CHECK_PERMISSION_CONST.
		if (!rt) ActivityCompat.requestPermissions(this, permissions.toArray(new String[] {}), CHECK_PERMISSION_CONST);
		// False means a request is pending, so the caller must stop and wait.
		return rt;
	}
	
	/**
	 * Non-cancelable dialog for denied permissions. The positive button opens this app's system
	 * settings page, and the negative one just closes it.
	 */
	private void alertPermissionDialog () {
        DialogInterface.OnClickListener mClick= new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    startActivity(new Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:"+MapActivity.this.getPackageName())));
                
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                
                    break;
                }
            
            }
        };
        AlertDialog.Builder _Builder = new AlertDialog.Builder(this);
        _Builder.setTitle(R.string.str_mapactivity_01);
        _Builder.setMessage(R.string.str_mapactivity_02);
        _Builder.setIcon(android.R.drawable.ic_dialog_info);
        _Builder.setPositiveButton(R.string.str_mapactivity_03, mClick);
        _Builder.setNegativeButton(R.string.str_mapactivity_04, mClick);
        _Builder.create();
        _Builder.setCancelable(false);
        _Builder.show();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case CHECK_PERMISSION_CONST: {
				// Arrays of different length are treated as a denial and show the settings dialog.
				if(permissions.length != grantResults.length){
					alertPermissionDialog();
					break;
				}
				
				boolean allGranted = true;
				
				for (int i = 0; i < grantResults.length; i++) {
					allGranted = allGranted && (grantResults[i] == PackageManager.PERMISSION_GRANTED);
				}
				
				// One refusal among the results is enough to show the settings dialog.
				if (!allGranted) alertPermissionDialog();
				
			    break;
			}
		} 
	}
	
	/**
	 * Offers the location settings screen when GPS is off. Every way out of the dialog sets
	 * gpsDialogShow, so onTick never builds a second one.
	 */
	private void showGpsDialog() {
		AlertDialog.Builder _Builder = new AlertDialog.Builder(this);
		_Builder.setTitle(R.string.str_mapactivity_06);
		_Builder.setMessage(R.string.str_mapactivity_07);
		_Builder.setCancelable(false);
		_Builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				gpsDialogShow = true;
			}
		});
		_Builder.setPositiveButton(getResources().getString(R.string.str_mapactivity_03), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				gpsDialogShow = true;
				startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		});
		gpsDialog = _Builder.create();
		// gpsDialogShow is set before show, so a later tick skips showGpsDialog while this dialog
		// is open.
		if (gpsDialog != null && !gpsDialog.isShowing() && !gpsDialogShow) {
			gpsDialogShow = true;
			gpsDialog.show();
		}
		// The listener is attached after show. The dialog is non-cancelable, so it only matters if
		// cancel is called in code.
		gpsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				gpsDialogShow = true;
			}
		});
		// Unlocks the call buttons in case a button press was waiting.
		clickable = true;
	}
	
	/**
	 * Runs once, for the first fix: it centers on the fix, then animates to zoom 15 from the
	 * overview zoom of 6.5 set in onMapReady.
	 */
	private void locationFirstTimeUpdate(Location location) {
    	final double latitude = location.getLatitude();
		final double longitude = location.getLongitude();
		final LatLng latlng = new LatLng(latitude, longitude);
		googleMap.moveCamera(CameraUpdateFactory.newLatLng(latlng));
		googleMap.animateCamera(CameraUpdateFactory.zoomTo(15));
    }

	/**
	 * The map then calls MyLocationSource.activate, which pushes the fallback fix as the
	 * my-location point.
	 */
	private void setSysLocation() {
		googleMap.setLocationSource(source);
	}
	private MyLocationSource source;
	
    /**
     * Called for each automatic fix. The first call also centers the map and stops the timer. Each
     * call starts a new geocoding task, and onPostExecute drops results that come back out of
     * order.
     */
    private void updateLocation(Location L) {
    	if (!location_updated) {
    		locationFirstTimeUpdate(L);
    		location_updated = true;
    		if (countDownTimer != null) countDownTimer.cancel();
    		// Only a fix taken from the timer's fallback replaces the map's own location source.
    		if (useSysLocation) setSysLocation();
    	}
    	
        // While a manual marker is shown, the map is left alone so the tapped point stays visible.
        // The area of the fix is still geocoded below.
        if (usingCurrentLocation) {
        	googleMap.clear();
            makeMarker(L, true);   
        }
        
    	final double latitude = L.getLatitude();
		final double longitude = L.getLongitude();
		final LatLng latlng = new LatLng(latitude, longitude);

		// Request time is taken now. A later fix's task finishing first makes this one's result
		// stale.
		new ReverseGeocodingTask(false).execute(latlng);
    }
    
    /**
     * A null location draws nothing. This keeps dismissOrHide from failing before any fix has
     * arrived.
     */
    private void makeMarker(Location location, boolean is_current_location) {
    	if (location == null) return;
    	final double latitude = location.getLatitude();
		final double longitude = location.getLongitude();
		final LatLng latlng = new LatLng(latitude, longitude);
		makeMarker(latlng, is_current_location);    	
    }
    
    /**
     * Also sets usingCurrentLocation to match the kind of marker, which updateLocation and
     * dismissOrHide rely on.
     */
    private void makeMarker(LatLng latlng, boolean is_current_location) {
    	MarkerOptions made_marker = new MarkerOptions();
		
		made_marker.position(latlng);
		
		// The automatic marker shows the last fix's accuracy, rounded to whole meters. The manual
		// marker shows none.
		if (is_current_location) {
			usingCurrentLocation = true;
			made_marker.title(getResources().getString(R.string.str_mapactivity_08));
			if (Util.isDeviceUsingChinese()) {
			
				// Coordinates are shown with four decimals. For example, latitude 25.03301 is
				// shown as 25.0330.
				made_marker.snippet("緯度：" + String.format("%.4f", latlng.latitude) 
										+ "度　經度：" + String.format("%.4f", latlng.longitude) 
										+ "度\n精準度：" + String.format("%.0f", info_accuracy)
										+ "公尺\n您可以於地圖上點選手動定位點");
			} else {
				made_marker.snippet("Latitude：" + String.format("%.4f", latlng.latitude) 
						+ "　Longitude：" + String.format("%.4f", latlng.longitude)
						+ "\nAccuracy："+String.format("%.0f", info_accuracy) 
						+" m\nYou may tap on the map "
						+ "\nto change your current position.");
			}
		} else {
			usingCurrentLocation = false;
			made_marker.title(getResources().getString(R.string.str_mapactivity_10));
			if (Util.isDeviceUsingChinese()) {
				made_marker.snippet("緯度：" + String.format("%.4f", latlng.latitude) 
										+ "度　經度：" + String.format("%.4f", latlng.longitude) 
										+ "度\n您可以再點一下標記回復自動定位");
			} else {
				made_marker.snippet("Latitude："+String.format("%.4f", latlng.latitude) 
						+ "　Longitude："+String.format("%.4f", latlng.longitude) 
						+"\nYou may tap on the red pin "
						+ "\nto return to your current location (auto).");
			}
		}
		made_marker.draggable(false);
		// The info window opens at once through the MyInfoWindow adapter set in onMapReady.
		googleMap.addMarker(made_marker).showInfoWindow();
		
    }

    /**
     * Voice-only call. clickable stays false after a call starts, until onResume or one of the
     * dialogs unlocks it, so a quick second tap cannot start two calls.
     */
    public void onBtnVoiceCallClicked(View view) {
    	// Ignored while an earlier press is still being handled.
    	if (!clickable) return;
		clickable = false;

    	mute = false;
    	isVoiceOnly = true;
		// No geocoding attempt has finished yet, so the area is unknown and the user is told to
		// wait.
		if (already_Geo) {
			// If the status does not allow a call, only NOT_GET_GEOINFO opens the city list. Any
			// other status shows a toast: one text for an unsupported area, another for the
			// remaining cases.
			if(!canMakeSipCall()) {
				if (ServiceStatus.NOT_GET_GEOINFO.equals(status) && geoChk) { // 查無地理資訊
					cityChoiceDialogShow();
				} else {
					if (status != ServiceStatus.NOT_IN_SUPPORTED_AREA) {
						showToast(getResources().getString(R.string.str_mapactivity_12), 5);
					} else {
						showToast(getResources().getString(R.string.str_mapactivity_19), 5);
					}
					clickable = true;
				}
				// Runs after each attempt, so a city picked by hand does not carry over to the
				// next press.
				resetChoiceDialog();
			} else {
				checkNetworkValidAndMakeCall();
				resetChoiceDialog();
			}
		} else {
			showToast(getResources().getString(R.string.loc_locating), 2); // please wait, process
			clickable = true;
		}
    }

   
    
    
    /**
     * Same flow as onBtnVoiceCallClicked, but it first lowers the call volume to the stream
     * minimum and marks the call as muted.
     */
    public void onBtnMuteSipCallClicked (View view) {
    	if (!clickable) return;
		clickable = false;

    	mute = true;
    	isVoiceOnly = false;
    	try {
	    	AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
	    	// Ten lowering steps, then a direct set to the minimum. Any audio failure is printed
	    	// and the call flow goes on.
	    	for (int i = 0; i < 10; i++) audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER, AudioManager.FLAG_PLAY_SOUND);
	    	audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audioManager.getStreamMinVolume(AudioManager.STREAM_VOICE_CALL), AudioManager.FLAG_PLAY_SOUND);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
		if (already_Geo) {
			if(!canMakeSipCall()) {
				if (ServiceStatus.NOT_GET_GEOINFO.equals(status) && geoChk) { // 查無地理資訊
					cityChoiceDialogShow();
				} else {
					if (status != ServiceStatus.NOT_IN_SUPPORTED_AREA) {
						showToast(getResources().getString(R.string.str_mapactivity_12), 5);
					} else {
						showToast(getResources().getString(R.string.str_mapactivity_19), 5);
					}
					clickable = true;
				}
				resetChoiceDialog();
			} else {
				checkNetworkValidAndMakeCall();
				resetChoiceDialog();
			}
		} else {
			showToast(getResources().getString(R.string.loc_locating), 2); // please wait, process
			clickable = true;
		}
    }
    
    /**
     * Same flow as onBtnVoiceCallClicked, with video and sound both on.
     */
    public void onBtnMakeSipCallClicked (View view) {
    	if (!clickable) return;
		clickable = false;

    	mute = false;
    	isVoiceOnly = false;
		
    	if (already_Geo) {
    		if(!canMakeSipCall()) {
				if (ServiceStatus.NOT_GET_GEOINFO.equals(status) && geoChk) { // 查無地理資訊
					cityChoiceDialogShow();
				} else {
					if(status != ServiceStatus.NOT_IN_SUPPORTED_AREA) {
						showToast(getResources().getString(R.string.str_mapactivity_12), 5);
					} else {
						showToast("Location is not supported.", 5);
					}
					clickable = true;
				}
				resetChoiceDialog();
			} else {
				checkNetworkValidAndMakeCall();
				resetChoiceDialog();
			}
		} else {
			showToast(getResources().getString(R.string.loc_locating), 2); // please wait, process
			clickable = true;
		}
    }

    /**
     * Opens the guide with FROM_ACTIVITY set to "MAIN".
     */
    public void onbtnGuideClick (View v) {
    	Intent intent = new Intent(this, SipCallUserGuideActivity.class);
    	intent.putExtra("FROM_ACTIVITY", "MAIN");
    	startActivityForResult(intent, 0);
    	this.overridePendingTransition(0, 0);
    }

    /**
     * Skips the area lookup and status checks and calls a fixed number. _initControls shows this
     * button only in develop builds and outside test mode.
     */
    public void onBtnDevelopClicked(View view) {
    	if (isOnline()) {
    		area_sip_number = "11099";// for developing
    		makeCall();
    	} else {
    		showToast(getResources().getString(R.string.str_mapactivity_12), 5);
    	}
    }
    
    /**
     * Clears the manual city choice and recomputes the status, so it falls back to the geocoded
     * area.
     */
    public void resetChoiceDialog () {
    	if (geoChk) {
    		already_Choice = false;
        	updateServiceStatus();
    	}
    }
    
    /**
     * Opens a single-choice list of cities when geocoding found no area. The chosen city stands in
     * for admin_area for one call attempt.
     */
    public void cityChoiceDialogShow () {
    	
    	// If geocoding already named an area, no list is shown and only the buttons are unlocked.
    	if (!getGeoInfo) {
	    	// The displayed names follow the device language. The picked index is still read from
	    	// the English list below.
	    	String[] useCitys = Util.isDeviceUsingChinese() ? defaultChineseCitys : defaultCitys;
			AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.str_mapactivity_14)
			.setSingleChoiceItems(useCitys, cityChoice, new DialogInterface.OnClickListener() {  
				@Override  
				public void onClick(DialogInterface dialog, int which) {  
					cityChoice = which;
					dialog.dismiss();
					// For example, picking the third entry (which = 2) gives "Keelung City", then
					// code "03", then preference key "SIP_03".
					admin_area = defaultCitys[cityChoice];
					already_Choice = true;
					// With already_Choice true, updateServiceStatus cannot return NOT_GET_GEOINFO.
					// So the check below never reopens the list, and an unsupported pick ends in a
					// toast.
					updateServiceStatus();
			    	
					if(!canMakeSipCall()) {
						if (ServiceStatus.NOT_GET_GEOINFO.equals(status) && geoChk) { // 查無地理資訊
							cityChoiceDialogShow();
						} else {
							showToast(getResources().getString(R.string.str_mapactivity_12), 5);
						}
					} else {
						checkNetworkValidAndMakeCall();
					}
					resetChoiceDialog();
				}  
			}) .create();
			dialog.show();
    	}
		// Unlocks the buttons at once, since the rest happens in the list's click handler.
		clickable = true;
    }  
    

    private void alertDialog (final String title, final String [] permission) {
        DialogInterface.OnClickListener mClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(MapActivity.this, permission, CHECK_PERMISSION_CONST);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    
                    break;
                }
            }
        };
        AlertDialog.Builder _Builder = new AlertDialog.Builder(this);
        _Builder.setTitle(title);
        _Builder.setIcon(android.R.drawable.ic_dialog_info);
        _Builder.setPositiveButton(R.string.str_edit_02, mClick);
        _Builder.create();
        _Builder.setCancelable(false);
        
    }
    
    /**
     * Warns that the network may not carry the call. The positive button opens the dialer with a
     * number filled in, and the negative one closes the dialog.
     */
    private void alertNetworkDialog () {
        DialogInterface.OnClickListener mClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    
                    // ACTION_DIAL only fills in the dialer. The user still has to press call.
                    startActivity(new Intent(Intent.ACTION_DIAL , Uri.parse("tel:110")));

                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                
                    break;
                    
                case DialogInterface.BUTTON_NEUTRAL:
                    makeCall();
                    break;
                }
            }
        };
        AlertDialog.Builder _Builder = new AlertDialog.Builder(this);
        _Builder.setTitle(R.string.str_mapactivity_01);
        _Builder.setMessage(R.string.str_mapactivity_16);
        _Builder.setIcon(android.R.drawable.ic_dialog_info);
        _Builder.setPositiveButton(R.string.str_mapactivity_18, mClick);
        _Builder.setNegativeButton(R.string.str_mapactivity_04, mClick);
        _Builder.create();
        _Builder.setCancelable(false);
        _Builder.show();
        // Unlocks the call buttons while the dialog is open.
        clickable = true;
    }
    
    private DialogInterface.OnClickListener _OnDialogDial110Click = new DialogInterface.OnClickListener() {
	  	@Override
	  	public void onClick(DialogInterface dialog, int which) {
	  		switch (which) {
		  		case DialogInterface.BUTTON_POSITIVE:
		   			Intent _Intent = new Intent();
		   			_Intent.setAction(Intent.ACTION_CALL);
		   			_Intent.setData(Uri.parse("tel:110"));
		   			startActivityForResult(_Intent,0);
		           break;
	  		}
	  	}
    };
    
    private Boolean doubleClickExitFlag = false;
    @Override
    public void onBackPressed() {
        if (isTesting)	{
        	isTesting = false;
        	finish();
        	return;
        }
    	
        // Set by the first press and cleared 3 s later by the delayed runnable.
        if (doubleClickExitFlag) {
            finish();
        } else {
            Toast.makeText(MapActivity.this, getResources().getString(R.string.str_mapactivity_15), Toast.LENGTH_SHORT).show();
            doubleClickExitFlag = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleClickExitFlag = false;
                }
            }, 3000);
        }
    }
    

    /**
     * Lock shared by the call buttons, the dialogs and onResume.
     */
    private boolean clickable = true;
    /**
     * Stops before calling when the signal is weak, except on the network class reported as -101.
     * For example, -115 dBm on any other class shows the warning dialog. The initial 0 dBm passes.
     */
    private void checkNetworkValidAndMakeCall() {
    	try {
	    	if (signaldbm < -110 && NetworkUtil.getNetworkClass(this) != -101) {
	    		alertNetworkDialog();
	    		return;
	    	}
	    	
	    	makeCall();
	    	
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
  
    
	/**
	 * Builds the CallActivity intent from the current location state and starts it. The clickable
	 * lock stays set until the next resume.
	 */
	private void makeCall() {
		
		// Always checks the permissions again and asks for any that are missing. If a request is
		// pending, this returns without calling.
		if(!checkPermission(false)) return;
		
		// NAT only adds a warning toast. The call still goes ahead.
		if (status == ServiceStatus.NAT_NETWORK) {
			showToast(getResources().getString(R.string.str_mapactivity_13), 5);
		}

		Intent i = new Intent(this, CallActivity.class);
		try {
			// Before onMapReady googleMap is null. The exception is printed, and the intent goes
			// without the camera extras.
			i.putExtra("gmap_latlng", googleMap.getCameraPosition().target);
			i.putExtra("gmap_zoom", googleMap.getCameraPosition().zoom);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
        // A manual marker's coordinates replace the fix's coordinates. Altitude, accuracy and time
        // below always come from the last automatic fix.
        if (!has_marker) {
            i.putExtra("info_latitude", info_latitude);
            i.putExtra("info_longitude", info_longitude);
        } else {
            i.putExtra("info_latitude", marker_latitude);
            i.putExtra("info_longitude", marker_longitude);
        }
        i.putExtra("info_altitude", info_altitude);
        i.putExtra("info_accuracy", info_accuracy);
        i.putExtra("info_time", info_time);
        // "M" marks a manually chosen point and "A" an automatic fix.
        i.putExtra("info_type", has_marker ? "M" : "A");
        i.putExtra("area_code", area_code);
        // Test mode sends a fixed test SIP number instead of the area's number.
        if (isTesting) {
        	i.putExtra("sip_number", "NPA_110_Test");
        	i.putExtra("testmode", true);
        } else {
        	i.putExtra("sip_number", area_sip_number);
        	i.putExtra("testmode", false);
        }
        i.putExtra("isVoiceOnly", isVoiceOnly);

        
    	startActivity(i);
	}
	
	/**
	 * Connected means the active network reports isConnected. No active network means offline.
	 */
	private boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// if no network is available networkInfo will be null, otherwise check
		// if we are connected
		if (networkInfo != null && networkInfo.isConnected()) {
			return true;
		}
		return false;
	}	
	
	/**
	 * Side effect: sets area_code and area_sip_number, which makeCall then sends. For example,
	 * admin_area "高雄市" gives code "02", read from preference key "SIP_02".
	 */
	private boolean isInSupportedArea() {
		SharedPreferences _Pref = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
		// An area missing from areaCodeMap leaves area_code null.
		area_code = areaCodeMap.get(admin_area);
		area_sip_number = _Pref.getString("SIP_" + area_code, "");
		
		// A supported area is one with a non-empty stored number.
		if (area_sip_number.equals("")) return false;
		
		return true;
	}
	
	public void gotoLocationSettings (View view) {
		startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}
	
	/**
	 * Only the two network statuses reached with a supported area allow a call.
	 */
	private boolean canMakeSipCall() {
		if (status == ServiceStatus.PUBLIC_IP || status == ServiceStatus.NAT_NETWORK) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	/**
	 * Reacts only to broadcasts that carry an action, by recomputing the status.
	 */
	private class NetworkReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			if (intent != null && intent.getAction() != null) {
                updateServiceStatus();
            }
		}
	}
	
    /**
     * Offline always gives NO_NETWORKING. When online with a supported area, the address decides
     * between NAT_NETWORK and PUBLIC_IP. An unknown area gives NOT_GET_GEOINFO only while no area
     * has been found and no city has been picked; otherwise it gives NOT_IN_SUPPORTED_AREA.
     */
    public void updateServiceStatus() {
    	if (isOnline()) {
    		
    		if (isInSupportedArea()) {
    			
    			// A private-network address means the device is behind NAT.
    			if (Utils.isInPrivateNetwork()) {
    				updateServiceStatus(ServiceStatus.NAT_NETWORK);
    			} else {
    				updateServiceStatus(ServiceStatus.PUBLIC_IP);
    			}

    		} else {
				// NOT_GET_GEOINFO is what makes the call buttons offer the city list.
				if (!getGeoInfo && geoChk && !already_Choice) {
					updateServiceStatus(ServiceStatus.NOT_GET_GEOINFO);
				} else {
					updateServiceStatus(ServiceStatus.NOT_IN_SUPPORTED_AREA);
				}
    		}
    	} else {
    		updateServiceStatus(ServiceStatus.NO_NETWORKING);
    	}
    }
	
	private void updateServiceStatus(ServiceStatus new_status) {
		status = new_status;
	}
	
    private boolean hasPhoneAbility(){
		TelephonyManager mTelManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return mTelManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Tapping the automatic marker only toggles its info window. Tapping a manual marker removes
	 * it and returns to the last automatic location and area.
	 */
	private void dismissOrHide(Marker marker) {
		if (usingCurrentLocation) {
            if (marker.isInfoWindowShown()) {
                marker.hideInfoWindow();
            } else {
                marker.showInfoWindow();
            }
            return;
        }
        
        // A manual marker is removed, and the area reverts to the one last geocoded for the
        // automatic fix.
        marker.remove();
        
        // If no automatic area was ever found, original_location is empty, and the title is left
        // as it is.
        admin_area = original_location;
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	if (!original_location.equals("")) {
            		setBarTitle(original_location);
            	}
            	updateServiceStatus();
            }
        });
        // Cleared before redrawing, so the next automatic fixes update the info fields again.
        has_marker = false;
        
        // Draws nothing while current_location is still null.
        makeMarker(current_location, true);
	}
	
	/**
	 * Turns a point into an area name in the background. The result is applied on the main thread
	 * only if it is still the newest of its kind.
	 */
	private class ReverseGeocodingTask extends AsyncTask<LatLng, Void, String> {
		boolean is_marker;
		/**
		 * Taken in the constructor on the main thread, so it orders requests by when they were
		 * made, not by when they finished.
		 */
		long requested_time;
		
		public ReverseGeocodingTask(boolean is_marker) {
			super();
			this.is_marker = is_marker;
			this.requested_time = System.currentTimeMillis();
		}
	    
		@Override
	    protected String doInBackground(LatLng... params) {
	    	
			final double latitude = params[0].latitude;
			final double longitude = params[0].longitude;
			String result_admin_area = "";
			
			// First try using local GeoJSON data
			try {
				// The first source is the local boundary data, once it has loaded. Failures are
				// logged, and the Geocoder is tried next.
				if (cityGeoBoundaryHelper != null && cityGeoBoundaryHelper.isDataLoaded()) {
					result_admin_area = cityGeoBoundaryHelper.getCityByLatLng(latitude, longitude);
					if (result_admin_area != null && !result_admin_area.isEmpty()) {
						// Replace 臺 with 台
						result_admin_area = result_admin_area.replaceAll("臺", "台");
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "Error getting city from local GeoJSON", e);
			}
			
			// If local lookup failed, try Geocoder as fallback
			if (result_admin_area == null || "".equals(result_admin_area)) {
				// The Geocoder is the second source. It needs a network, and an IOException only
				// logs and leaves the result empty.
				Geocoder geocoder = new Geocoder(getBaseContext(), Locale.TAIWAN);
				
				try {
					List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
					if (addresses != null && addresses.size() > 0) {
						final String tmp_admin_area = addresses.get(0).getAdminArea();
						// When the admin area is empty, null or the whole island name, the
						// sub-admin area is used instead.
						if ("".equals(tmp_admin_area) || "台灣".equals(tmp_admin_area) || tmp_admin_area == null) {
							if (addresses.get(0).getSubAdminArea() != null) {
								result_admin_area = addresses.get(0).getSubAdminArea().replaceAll("臺", "台");
							}
						} else {
							result_admin_area = addresses.get(0).getAdminArea().replaceAll("臺", "台");
						}
					}
				} catch (IOException e) {
					Log.e(TAG, "Google Geocoder error", e);
				}
			}

            // Last resort: two fixed boxes. Their latitude ranges do not overlap, so at most one
            // matches. For example, (24.45, 118.30) falls in the second box and gives 金門縣.
            if (result_admin_area == null || "".equals(result_admin_area)) {
            	if (latitude >= 26.1279 && latitude <= 29.2930 && 
    				longitude >= 119.9039 && longitude <= 120.0267 ) {
    				result_admin_area = "連江縣";
    	    	}
	    		if (latitude >= 24.3681 && latitude <= 24.5391 && 
	    				longitude >= 118.2015 && longitude <= 118.5000 ) {
	    			result_admin_area = "金門縣";
	    		}
            }

    		// Set even when no area was found, so the call buttons stop waiting.
    		already_Geo = true;

    		// On non-Chinese devices the name becomes English through tmpCitys. A name without a
    		// match is returned unchanged, and null becomes "".
    		if (Util.isDeviceUsingChinese()) {
    			return result_admin_area;
    		} else {
    			return getEnglishCityNameFromChinese(result_admin_area);
    		}
	    }
	    

	    @Override
	    protected void onPostExecute(final String result_admin_area) {
	    	
	    	// Results are applied only if requested after the last applied result of the same
	    	// kind, because tasks can finish out of order. A marker request made at t=100 that
	    	// finishes after one made at t=200 is dropped here, and so is a marker result that
	    	// arrives after the manual marker was removed.
	    	if (is_marker) {
	            if (requested_time <= marker_last_request_reverse_geocoding_time || !has_marker) {
	                return;
	            }
	            marker_last_request_reverse_geocoding_time = requested_time;
	        } else {
	            if (requested_time <= my_location_last_request_reverse_geocoding_time) {
	                return;
	            }
	            my_location_last_request_reverse_geocoding_time = requested_time;
	        }
	    	
	    	admin_area = result_admin_area;
	    	
	    	// No area found: getGeoInfo false lets updateServiceStatus report NOT_GET_GEOINFO,
	    	// which makes the buttons offer the city list.
	    	if (admin_area == null || admin_area.equals("")) {
	    		if(already_Geo)setBarTitle(R.string.str_mapactivity_11);
	    		getGeoInfo = false;
	    		updateServiceStatus();
	    		return;
	    	}

	    	// The city list is no longer offered.
	    	getGeoInfo = true;

	    	// Only automatic results are kept for dismissOrHide to restore.
	    	if (!is_marker) original_location = result_admin_area;
	    	
	    	// An automatic result that arrives while a manual marker is shown does not change the
	    	// title or recompute the status.
	    	if (!is_marker && has_marker) {return;}
        	 runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                	  if (!"".equals(result_admin_area)) {
                		  setBarTitle(result_admin_area);
                	  } else {
                		  setBarTitle(R.string.str_mapactivity_11);
                	  }

                	  updateServiceStatus();
                  }
              }); 
    		return;
    	}
	}

	/**
	 * duration is in seconds. The shared toast is cancelled duration * 1000 + 1 ms later, so 5
	 * gives 5001 ms.
	 */
	public void showToast (String text, int duration) {
		Context context = getApplicationContext();
	    // Drops the cancel scheduled for an earlier message, so it cannot cut this one short.
	    mHandler.removeCallbacks(toastCancelRunnable);
	    
	    if (mToast != null) {
	    	mToast.setText(text);
	    } else {
	        mToast = Toast.makeText(context, text , Toast.LENGTH_LONG);
	    }
	    // mHandler is set in onCreate through setHttpsHandler, so this needs onCreate to have
	    // reached that step.
	    mHandler.postDelayed(toastCancelRunnable, 1 + (duration * 1000));
	    mToast.show();
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getEventTime() < resumeTime) return true;
		return super.dispatchTouchEvent(ev);
	}
	
	private void systemGCtask() {
	    // Calls System.gc repeatedly while doSystemGc is true. Every caller in this class sets it
	    // false first, so the loop ends at once and only logHeap runs.
	    new AsyncTask<Void,Void,Void>(){
	        
	        @Override
	        protected void onPreExecute() {
	            super.onPreExecute();
	        }


	        @Override
	        protected Void doInBackground(Void... arg0) {
	            while(getDoSystemGc())System.gc();
	            logHeap();
	            System.out.println("system.gc done...");
	            return null;
	        }
	        
	        @Override
	        protected void onPostExecute(Void result) {
	            super.onPostExecute(result);
	        
	        }
	        }.execute();
	}	
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Also unlocks the call buttons after returning from CallActivity.
		clickable = true;
		
		Log.w(TAG, "Map onResume");

		// Registered again here because onPause unregisters it.
		tel.listen(MyListener,PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		// Opens the one-second window in which dispatchTouchEvent drops touches.
		resumeTime = SystemClock.uptimeMillis() + 1000;
		setDoSystemGc(false);
		systemGCtask();

		try {
			// haveInitMap stays false until initGoogleMap runs, so a resume after a Play services
			// error or a permission request tries again.
			if (!haveInitMap) {
			    int errorCode = GooglePlayServicesUtil
			        .isGooglePlayServicesAvailable(getBaseContext());
			    if (errorCode != ConnectionResult.SUCCESS) {
			        GooglePlayServicesUtil.getErrorDialog(errorCode,
			                this, 10).show();
			        // The error dialog from Play services is shown, and map setup waits for a
			        // later resume.
			        return;
			    }
			    
			    // The first check may start a permission request and return false. The next resume
			    // gets the cached true.
			    if(checkPermission(true)) {
			    	initGoogleMap();
			    }
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onPause()
	{
		setDoSystemGc(false);
	    super.onPause();
	    
	    // Stops signal updates while the activity is not in front.
	    tel.listen(MyListener,PhoneStateListener.LISTEN_NONE);
	    
	    Log.w(TAG, "Map onPause");
	}

	@Override
	protected void onStop() {
		setDoSystemGc(false);
	    super.onStop();
	    Log.w(TAG, "Map onStop");
	}

	@Override
	public void onDestroy() {
		setDoSystemGc(false);
		super.onDestroy();
		Log.w(TAG, "Map onDestroy");
		// Only the instance that claimed isLaunched releases it, so a later instance can become
		// the main one.
		if (!isTesting) {
			if (isMainActivity) isLaunched = false;
		}
		// Matches the registerReceiver in onCreate. The timer is cancelled too, so it cannot tick
		// into a destroyed activity.
		if (receiver != null) unregisterReceiver(receiver);
		if (countDownTimer != null) countDownTimer.cancel();
		System.gc();
	}
    
    private void initGoogleMap() {
		// Set before the async request so that a resume during the wait does not request the map a
		// second time.
		haveInitMap = true;

		// Try to obtain the map from the SupportMapFragment.
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
		        .findFragmentById(R.id.google_map);
		// onMapReady is called on the main thread when the map is ready.
		mapFragment.getMapAsync(this);
	}

	@Override
	public void onMapReady(final GoogleMap map) {
		googleMap = map;
		googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		
		UiSettings setting = googleMap.getUiSettings();
		setting.setCompassEnabled(true);
		setting.setRotateGesturesEnabled(false);
		setting.setTiltGesturesEnabled(false);
		setting.setScrollGesturesEnabled(true);
		setting.setZoomGesturesEnabled(true);
		try {
			// Without fine or coarse location permission, the method returns here and none of the
			// listeners below are attached.
			if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) { return; }
			googleMap.setMyLocationEnabled(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		googleMap.setInfoWindowAdapter(new MyInfoWindow(getLayoutInflater()));
		
		// Fixed starting view at zoom 6.5, kept until the first fix zooms in to 15.
		final LatLng camera_latlng = new LatLng(23.88079, 120.984455);
		googleMap.moveCamera(CameraUpdateFactory.newLatLng(camera_latlng));
		googleMap.animateCamera(CameraUpdateFactory.zoomTo(6.5f));
		
		// Each automatic fix recomputes the status. Unless a manual marker is shown, it also
		// records the fix's details and goes through updateLocation.
		googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location ) {
            	
                updateServiceStatus();
                
                // While a manual marker is shown, fixes do not replace the info fields or
                // current_location.
                if (!has_marker) {
                	info_latitude = location.getLatitude();
                	info_longitude = location.getLongitude();
                	info_altitude = location.getAltitude();
                	info_accuracy = location.getAccuracy();
                	Date _Date = new Date(location.getTime());
                	// Uses the device's default time zone and locale.
                	SimpleDateFormat _Format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                	info_time = _Format.format(_Date);
                	
	                current_location = location;
	                updateLocation(location);
	                updateServiceStatus();
                }
            }
		});
		
		// A tap replaces whatever is on the map with a manual marker and starts geocoding that
		// point.
		googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latlng) {
                googleMap.clear();
                
                // The task's onPostExecute runs on the main thread after this handler returns, so
                // it sees has_marker already set to true.
                new ReverseGeocodingTask(true).execute(latlng);
                marker_latitude = latlng.latitude;
                marker_longitude = latlng.longitude;
                makeMarker(latlng, false);
                has_marker = true;
            }
        });
		
		// Every marker click goes to dismissOrHide.
		googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
            	dismissOrHide(marker);
                // Returning true consumes the click, so the map's default centering and info
                // window behavior does not run.
                return true;
            }
        });

		googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker) {
				dismissOrHide(marker);
			}
		});
	}
	
	/**
	 * Sets up the title bar and buttons through BaseActivity. The develop button and test-mode
	 * extras appear only for those cases.
	 */
	private void _initControls() {
		thisActivity = this;
    	setBarTitle(R.string.loc_locating);
    	setBarBackground(R.drawable.top_banner);
    	setLeftButton(R.drawable.info_setting_btn, ConditionActivity.class, 80);
    	setRightButton2(R.drawable.guide_btn, SipCallUserGuideActivity.class, 80);

    	// The develop button is shown only in develop builds and outside test mode.
    	if (MyApplication.isDevelop && !isTesting) {
    		 Button btn = (Button) findViewById(R.id.develop_btn);
     		 btn.setVisibility(Button.VISIBLE);
    	}

    	// Test mode replaces the bar buttons and shows a half-transparent label (alpha 125 of 255)
    	// in the asset font.
    	if (isTesting) {
    		setRightButton("", MapActivity.class);
        	setLeftButton(R.drawable.intro_back_btn, 70);

        	TextView tw_testmode = (TextView)findViewById(R.id.tv_testmode);
    		tw_testmode.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/dftt_r5u.ttc"));
    		tw_testmode.setTextColor(tw_testmode.getTextColors().withAlpha(125));
    		tw_testmode.setVisibility(TextView.VISIBLE);
		}
	}
	
	private void setDoSystemGc(boolean _boolean) {
		doSystemGc = _boolean;
	}
	
	private boolean getDoSystemGc() {
		return doSystemGc;
	}
	
	public void logHeap() {
	    Double allocated = new Double(Debug.getNativeHeapAllocatedSize()) / 1048576.0;
	    Double available = new Double(Debug.getNativeHeapSize()) / 1048576.0;
	    Double free = new Double(Debug.getNativeHeapFreeSize()) / 1048576.0;
	    DecimalFormat df = new DecimalFormat();
	    df.setMaximumFractionDigits(2);
	    df.setMinimumFractionDigits(2);
	}

	/**
	 * 將中文縣市名稱轉換為英文
	 * @param chineseName 中文縣市名稱
	 * @return 英文縣市名稱，如果找不到則返回原中文名稱
	 */
	private String getEnglishCityNameFromChinese(String chineseName) {
		if (chineseName == null) {
			return "";
		}
		// Matches on the Chinese field. For example, "高雄市" returns "Kaohsiung City".
		for (final String a : tmpCitys) {
			final String [] tmp = a.split(":");
			if (tmp.length >= 3 && chineseName.equals(tmp[2])) {
				return tmp[3]; // 返回英文名稱
			}
		}
		return chineseName; // 找不到對應的英文名稱，返回原中文名稱
	}

	private void signalListen() {
		// Sets tel, which onResume and onPause then use to start and stop signal updates.
		tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		tel.listen(MyListener,PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
	}
	
	/**
	 * Keeps signaldbm up to date for the weak-signal check before a call.
	 */
	class MyPhoneStateListener extends PhoneStateListener {
		@Override
		public void onSignalStrengthsChanged(SignalStrength sig) {
			super.onSignalStrengthsChanged(sig);
			// Starting value. If no cell is reported, it stays -200, which is below -110 and
			// triggers the network warning.
			int disbm = -200;
			try {
			// From Android Q the strongest dBm among all reported cells is used. Older versions
			// convert the GSM ASU value.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// Use the strongest signal among all reported cells
				for (CellSignalStrength s : sig.getCellSignalStrengths()) {
					if (s.getDbm() > disbm) {
						disbm = s.getDbm();
					}
	            }
			} else {
		   		int asu = sig.getGsmSignalStrength();
		        // For example, ASU 10 gives -113 + 20 = -93 dBm.
		        disbm = -113 + 2 * asu;
			}
	        // Written only when no exception occurred, so a failed reading keeps the previous
	        // value.
	        signaldbm = disbm;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
