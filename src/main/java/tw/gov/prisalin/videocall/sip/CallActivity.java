/*
 * Runs the in-call screen of an emergency call placed over SIP through SipLib and its Linphone
 * core. It places the call with an encrypted header of caller details and location, then lets the
 * user move between video, map and chat views while the call lasts. Linphone callbacks in
 * onCallStateChanged and onMessageReceived drive the flow, and >>command<< messages from a
 * system_channel sender reveal the chat controls, open or close alert videos and switch the
 * camera. Once the call progresses, a background thread sends encrypted location INFO every 5 s
 * until the call ends or the activity is destroyed. The proximity sensor, speaker routing and a
 * wake lock service follow the activity's resume and stop, and onCallEnd turns the screen into a
 * chat transcript with no call controls.
 */
package tw.gov.prisalin.videocall.sip;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.readystatesoftware.viewbadger.BadgeView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.linphone.core.Account;
import org.linphone.core.Address;
import org.linphone.core.Alert;
import org.linphone.core.AudioDevice;
import org.linphone.core.AuthInfo;
import org.linphone.core.AuthMethod;
import org.linphone.core.Call;
import org.linphone.core.CallLog;
import org.linphone.core.CallStats;
import org.linphone.core.ChatMessage;
import org.linphone.core.ChatMessageReaction;
import org.linphone.core.ChatRoom;
import org.linphone.core.Conference;
import org.linphone.core.ConferenceInfo;
import org.linphone.core.ConfiguringState;
import org.linphone.core.Content;
import org.linphone.core.Core;
import org.linphone.core.CoreListener;
import org.linphone.core.EcCalibratorStatus;
import org.linphone.core.Event;
import org.linphone.core.Friend;
import org.linphone.core.FriendList;
import org.linphone.core.GlobalState;
import org.linphone.core.InfoMessage;
import org.linphone.core.MessageWaitingIndication;
import org.linphone.core.PresenceModel;
import org.linphone.core.ProxyConfig;
import org.linphone.core.PublishState;
import org.linphone.core.RegistrationState;
import org.linphone.core.SubscriptionState;
import org.linphone.core.VersionUpdateCheckResult;
import org.linphone.mediastream.video.AndroidVideoWindowImpl;
import org.linphone.mediastream.video.capture.CaptureTextureView;

import tw.com.zaldavan.SipLib;
import tw.gov.prisalin.videocall.MyApplication;
import tw.gov.prisalin.videocall.R;
import tw.gov.prisalin.videocall.activities.BaseActivity;
import tw.gov.prisalin.videocall.activities.ChatMsgEntity;
import tw.gov.prisalin.videocall.activities.ChatMsgViewAdapter;
import tw.gov.prisalin.videocall.util.AES256Cipher;
import tw.gov.prisalin.videocall.util.ScreenOverlayDetector;
import tw.gov.prisalin.videocall.util.ToastUtil;
import tw.gov.prisalin.videocall.util.Util;

public class CallActivity extends BaseActivity implements CoreListener, OnMapReadyCallback {
    private static final boolean D = false;
    private static final int OVERLAY_CHECK_INTERVAL = 2000;
    private static final String TAG = "CallActivity";
    /**
     * Application context, kept static so the static getAppContext works and so the clipboard and
     * audio lookups can use it; each onCreate overwrites it.
     */
    private static Context context;
    /**
     * Static so that headphoneControl, itself static, can replay the last reading through it; each
     * onCreate replaces it with a new listener.
     */
    private static MySensorEventListener mSensorListener;
    /**
     * Whether the speakerphone is on, as last set by toggleHandFree; being static, the value
     * outlives a recreated activity.
     */
    private static boolean isHandFree = false;
    /**
     * Last proximity reading, kept only so headphoneControl can replay it.
     */
    private static SensorEvent lastEvent;
    /**
     * Screen width in pixels, refreshed in onCreate and in onConfigurationChanged.
     */
    public static int screenWidth;
    /**
     * Voice-call volume saved by openSpeaker before it raises the volume, and restored by
     * closeSpeaker.
     */
    int currVolume;
    //視訊
    private CaptureTextureView videoView;
    /**
     * Local camera preview surface; videoView above shows the remote stream.
     */
    private CaptureTextureView captureView;
    /**
     * Dialpad popup; each open makes a new one and only the latest is kept, for onCallEnd to
     * dismiss.
     */
    private PopupWindow mPopupWindow;
    /**
     * Handler and runnable of the overlay loop, created on first use and reused on later resumes.
     */
    private Handler overlayCheckHandler;
    private Runnable overlayCheckRunnable;
    /**
     * Red banner built in code and shown when the overlay detector reports an overlay.
     */
    private TextView overlayWarningBanner;
    /**
     * Looping ringback player, created by the first startRingTone and released by stopRingTone.
     */
    private MediaPlayer mediaPlayer = null;
    /**
     * Current call, fetched again on Connected and StreamsRunning to switch its camera.
     */
    private Call videoCall;
    private AndroidVideoWindowImpl androidVideoWindowImpl;
    /**
     * Chat transcript behind mAdapter; every add is followed by notifyDataSetChanged on the UI
     * thread.
     */
    private ArrayList<ChatMsgEntity> chatMsglist = new ArrayList<ChatMsgEntity>();
    private ChatMsgViewAdapter mAdapter;
    /**
     * Set by onCallEnd; from then on every proximity reading stops the wake lock service.
     */
    private boolean isCallEnd = false;
    /**
     * Set when the sip_talk command arrives; until then switchToVideo keeps the transfer logo
     * visible.
     */
    private boolean isCallConnected = false;
    /**
     * Keeps promptEndCallDialog from showing the dialog while it is already up; both buttons clear
     * it.
     */
    private boolean endDialogShow = false;
    /**
     * View currently in front; the map listeners act only in MAP and enableFuncView only in VIDEO.
     */
    private ActiveView current_active_view;
    //SensorManager
    private SensorManager mSensorManager;
    //定位資訊
    private double info_latitude;
    /**
     * These fields start from the launching extras in onCreate and are overwritten on each
     * my-location change from the map; sendSipInfo reports whatever they hold every 5 s.
     */
    private double info_longitude;
    private double info_altitude;
    private float info_accuracy;
    private String info_type;
    private String info_time;
    /**
     * Notice for the last manual location send; sendLocationInfo posts it once and then resets it.
     */
    private String locationInfoMsg;
    //Google Map
    private GoogleMap googleMap;
    /**
     * Map centre and zoom restored by the camera listener whenever the camera moves while the map
     * is not in front.
     */
    private LatLng previousLatlng;
    private float previousZoomLevel;
    /**
     * Set on the first StreamsRunning so pauseOrResumeCall runs only that once, or set straight
     * away when a recreated activity finds a call in progress.
     */
    private boolean isConnected = false;
    private SipLib sipLib;
    private Bundle bundle_extras;
    private ChatMsgEntity chatMsgEntity;
    /**
     * Location sender thread, at most one per instance; see startSendSipInfo.
     */
    private Thread thread_infoSender = null;
    /**
     * End-call confirmation, built once in onCreate by createEndCallDialog.
     */
    private AlertDialog alertDialog;
    private String videoUrl = "";
    /**
     * Auto-hide timer for the video controls; replaced every time the controls are shown and
     * interrupted whenever the video view is left.
     */
    private ShowBtnThread threads = null;
    /**
     * Canned messages offered by onBtnShowMsgDialog, filled in onCreate.
     */
    private Vector<String> canMsgVec = new Vector<String>();
    private boolean msgDialogShow = false;
    /**
     * Uptime before which dispatchTouchEvent drops touches; onResume sets it 1 s ahead.
     */
    private long resumeTime = 0;
    /**
     * Uptime of the last camera switch, used for the 200 ms debounce on taps and on
     * sip_switchlens.
     */
    private long switchCameraTime = 0;
    /**
     * Taken from the isVoiceOnly extra; a voice-only call hides every video surface and camera
     * control.
     */
    private boolean isVoiceOnly = false;
    private String copyMsg;
    boolean copyChk = true;
    /**
     * Whether the video windows are attached; enableVideo and disableVideo set it and switchCamera
     * only acts while it is true.
     */
    private boolean videoOn = true;
    private final long video_switching_timeout;
    private boolean video_is_hidden;
    private boolean video_just_switched;
    private boolean video_switching_requested;
    private boolean video_enable_requested;

    private Button btn_map;
    private TextView center_Text;
    private Button btn_chat;
    private Button btn_video;
    private Button btn_send;
    private Button btn_text;
    private EditText edit_message;
    private Button video_switch;
    private RelativeLayout cam_function;
    private RelativeLayout closeLayout;
    private RelativeLayout layout_vedio_map_wrapper;
    private RelativeLayout layout_bottom;
    private RelativeLayout layout_chat;
    private RelativeLayout layout_alert_youtube;
    private RelativeLayout layout_alert_video;
    private Dialog msgDialog;
    private SupportMapFragment fragment_map;
    private RelativeLayout layout_message_control_wrapper;
    private LinearLayout transfer_logo;
    private LinearLayout ll_enableFunc;
    private LinearLayout ll_cam_function;
    private ListView chat_listview;
    /**
     * Unread-count badge, created on the first unread message and dropped when the chat opens.
     */
    private BadgeView badge_unread = null;
    private int unread_message_count = 0;
    /**
     * Audio mode read in makeCall just before the call switches to communication mode.
     */
    private int modeBeforeCall = AudioManager.MODE_NORMAL;
    /**
     * YouTube fragment, its player and the handler that polls for the player, all set by
     * openAlertVideo; the close paths pause the player and clear the handler.
     */
    private YoutubeFragment ytfragment;
    private YouTubePlayer ytPlayer;
    private Handler ytHandler;
    private VideoView alertVideoView;
    protected Dialog keyboardDialog;
    /**
     * Receives the empty message that ShowBtnThread sends every 5 s and hides the bars and camera
     * controls, showing ll_enableFunc so that a tap brings them back through enableFuncView. Built
     * with no looper argument, so it runs on the thread that creates the activity, the main
     * thread, and may touch views.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            layout_vedio_map_wrapper.setVisibility(View.INVISIBLE);
            layout_bottom.setVisibility(View.INVISIBLE);
            setBarVisibility(View.GONE);
            ll_enableFunc.setVisibility(View.VISIBLE);
            cam_function.setVisibility(View.INVISIBLE);
        }

    };

    /**
     * callAccepted starts false so the first OutgoingProgress or OutgoingEarlyMedia posts the
     * ringing notice and starts location reporting.
     */
    public CallActivity() {
        video_switching_timeout = 1000;
        video_is_hidden = false;
        video_just_switched = false;
        video_switching_requested = false;
        video_enable_requested = false;
        callAccepted = false;
    }


    /**
     * Builds the screen from the launching extras, hands the video surfaces to the library, then
     * places the call on a fresh start or adopts the running call after a recreation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every onCreate installs a new MyUncaughtHandler, which ends the call before the crash is
        // passed on.
        Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtHandler());

        //overlayDetector 可能為 null
        if (overlayDetector != null) {
            // WARNING mode with a listener that only shows the banner; the call carries on.
            overlayDetector.setDialogMode(ScreenOverlayDetector.OverlayDialogMode.WARNING);
            overlayDetector.setOnOverlayDetectedListener(new ScreenOverlayDetector.OnOverlayDetectedListener() {
                @Override
                public void onOverlayDetected(boolean overlayDetected) {
                    showOverlayWarningBanner();
                }
            });
        }

        // requestWindowFeature has to come before setContentView and setFeatureInt after it for
        // the custom title bar to take effect.
        boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        // Android 15+: 設定狀態列和導航列為深色
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            getWindow().setStatusBarColor(Color.BLACK);
            getWindow().setNavigationBarColor(Color.BLACK);
        }
        setContentView(R.layout.activity_call_text_mode);

        if (customTitleSupported) {
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.maintitlebar);
        }
        context = getApplicationContext();

        //在 super.onCreate() 之后初始化 overlay 警告横幅
        initOverlayWarningBanner();

        // Every extra read in this class comes from this bundle, read without a null check, so the
        // launching intent has to carry extras.
        bundle_extras = getIntent().getExtras();
        screenWidth = getScreenWidth();
        // The dialog is built here, so its language follows the device locale at creation.
        this.createEndCallDialog();
        sipLib = SipLib.getInstance();
        this.mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mSensorListener = new MySensorEventListener();

        transfer_logo = (LinearLayout) findViewById(R.id.transfer_logo);
        ll_enableFunc = (LinearLayout) findViewById(R.id.ll_enableFunc);
        btn_map = (Button) findViewById(R.id.btn_map);
        center_Text = (TextView) findViewById(R.id.centerText);
        btn_chat = (Button) findViewById(R.id.btn_chat);
        btn_video = (Button) findViewById(R.id.btn_video);
        fragment_map = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.google_map);
        layout_chat = (RelativeLayout) findViewById(R.id.layout_chat);
        edit_message = (EditText) findViewById(R.id.edit_message);

		// Limits the message box to 100 characters; see EditMessageLengthFilter.
		InputFilter[] filters = new InputFilter[1];
		filters[0] = new EditMessageLengthFilter();
		edit_message.setFilters(filters);

        btn_send = (Button) findViewById(R.id.btn_send);
        layout_message_control_wrapper = (RelativeLayout) findViewById(R.id.layout_message_control_wrapper);
        chat_listview = (ListView) findViewById(R.id.chat_listview);
        btn_text = (Button) findViewById(R.id.btn_text);
        layout_vedio_map_wrapper = (RelativeLayout) findViewById(R.id.layout_vedio_map_wrapper);
        layout_bottom = (RelativeLayout) findViewById(R.id.layout_bottom);
        chat_listview.setDivider(null);

        // Test mode only adds the watermark shown by _initControls.
        isTesting = this.bundle_extras.getBoolean("testmode");

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
        // On a Chinese-language device the canned messages come from default preferences:
        // can_count gives the number stored as CAN_1 to CAN_n, so a count of 3 reads CAN_1, CAN_2
        // and CAN_3, and a missing key adds an empty entry.
        if (Util.isDeviceUsingChinese()) {
            int can_count = settings.getInt("can_count", 0);
            for (int i = 1; i <= can_count; i++) {
                String canMsg = settings.getString("CAN_" + i, "");
                canMsgVec.add(canMsg);
            }
        }
        else {
        	// Any other language gets these five fixed English messages.
        	canMsgVec.add("Injuries");
        	canMsgVec.add("Car collisions");
        	canMsgVec.add("Fire");
        	canMsgVec.add("Ambulance");
        	canMsgVec.add("SOS. Unable to talk.");
        }

        mAdapter = new ChatMsgViewAdapter(this, chatMsglist);
        chat_listview.setAdapter(mAdapter);
        // Keeps the list scrolled to the newest entry as messages are added.
        chat_listview.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

        videoView = (CaptureTextureView) findViewById(R.id.video_surface);
        captureView = (CaptureTextureView) findViewById(R.id.video_capture_surface);

        // 點擊到 list view 時隱藏鍵盤
        chat_listview.setOnTouchListener(new View.OnTouchListener() {
            // Returns false so the list still scrolls and handles clicks after the keyboard is
            // hidden.
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(edit_message.getWindowToken(), 0);
                return false;
            }
        });


        if (copyChk == true) {
            // A long press on an entry offers to copy its text; text that is blank after trimming
            // opens no dialog.
            chat_listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    copyMsg = ((ChatMsgEntity) mAdapter.getItem(position)).getMessage();
                    if (!"".equals(copyMsg.trim())) {
                        onShowCopyDialog();
                    }
                    return true;
                }
            });
        }

    	keyboardDialog = new Dialog(this,R.style.FullHeightDialog);

        //確認一下 google play service
        int errcode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
        // Without Google Play services the error dialog is shown and the map is never requested,
        // so googleMap stays null and onMapReady never runs.
        if (errcode != ConnectionResult.SUCCESS) {
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(errcode, this, 10);
            dialog.show();
        } else {//啟動map
            initGoogleMap();
        }

        // Starting location from the launching screen; the sender reports these values until the
        // map delivers its own fix.
        this.info_latitude = this.bundle_extras.getDouble("info_latitude");
        this.info_longitude = this.bundle_extras.getDouble("info_longitude");
        this.info_altitude = this.bundle_extras.getDouble("info_altitude");
        this.info_accuracy = this.bundle_extras.getFloat("info_accuracy");
        this.info_type = this.bundle_extras.getString("info_type");
        this.info_time = this.bundle_extras.getString("info_time");

        // Voice-only also changes the video button's image below.
        isVoiceOnly = bundle_extras.getBoolean("isVoiceOnly", false);

        if (isVoiceOnly) {
            btn_video.setBackgroundResource(R.drawable.voice_btn_btn);
        } else {
            btn_video.setBackgroundResource(R.drawable.video_btn_btn);
        }

        cam_function = (RelativeLayout) findViewById(R.id.cam_function);
        ll_cam_function = (LinearLayout) findViewById(R.id.ll_cam_function);
        video_switch = (Button) findViewById(R.id.video_switch);
        layout_alert_youtube = (RelativeLayout) findViewById(R.id.layout_alert_youtube);
        // Both alert players start hidden; openAlertVideo shows one of them.
        layout_alert_youtube.setVisibility(View.GONE);

        layout_alert_video = (RelativeLayout) findViewById(R.id.layout_alert_video);
        alertVideoView = (VideoView) findViewById(R.id.VideoView);
        layout_alert_video.setVisibility(View.GONE);
        alertVideoView.setVisibility(View.GONE);
        closeLayout = (RelativeLayout) findViewById(R.id.closeYouTubeLayout);

        // _initControls needs cam_function, video_switch and the other views looked up above, so
        // it runs after them.
        this._initControls();

        // A video call gives both surfaces to the library before the call is placed; a voice-only
        // call hides them together with the video button and camera controls.
        if (sipLib != null) {
            if (!isVoiceOnly) {
                sipLib.setVideoWindow(videoView);
                sipLib.setPreviewWindow(captureView);

            } else {
                videoView.setVisibility(View.GONE);
                captureView.setVisibility(View.GONE);
                btn_video.setVisibility(View.GONE);
                video_switch.setVisibility(View.GONE);
                cam_function.setVisibility(View.GONE);
            }

        }


        // A fresh start places the call. A recreation, such as after rotation, adopts the call the
        // old instance left running, because onDestroy does not end it during a configuration
        // change.
        if (savedInstanceState == null) {
            // Listen before placing the call, so its first states (OutgoingInit sets the call
            // that pauseOrResumeCall uses) reach this screen.
            sipLib.addListener(this);
            makeCall();
        } else {
            Log.w(TAG, "Activity recreated by configuration change - skip makeCall()");
            if (sipLib != null && sipLib.isInCall()) {
                // callAccepted true keeps the Outgoing states from repeating the ringing notice,
                // and isConnected true keeps StreamsRunning from calling pauseOrResumeCall a
                // second time.
                callAccepted = true;
                //restart sending location
                startSendSipInfo();
                Log.w(TAG, "Restarted location reporting after recreation");
                isConnected = true;
            }
        }

        //wait no answer
        new Thread(() -> {
            try {
                // Waits Util.busySec seconds off the UI thread, then replaces the centre text with
                // str_call_16 whatever state the call has reached by then.
                Thread.sleep(Util.busySec * 1000);
                runOnUiThread(() -> {
                    center_Text.setTextSize(20);
                    center_Text.setText(getResources().getString(R.string.str_call_16));
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    //Encrypt function
    private String encrypt(String data) {
        // Encrypts with the key from MyApplication.getSecureKkeeyy and the test01 string resource
        // as AES256Cipher's third argument; the invite header and every location INFO body pass
        // through here.
        try {
            String secure_key = MyApplication.getSecureKkeeyy();
            String test01 = getResources().getString(R.string.test01);
            return AES256Cipher.encrypt(data, secure_key, test01);
        } catch (Exception ex) {
            ex.printStackTrace();
            return data;
        }

    }

    private String encryptInt(int num) {
        String data = "" + num;
        try {
            String secure_key = MyApplication.getSecureKkeeyy();
            String test01 = getResources().getString(R.string.test01);
            return AES256Cipher.encrypt(data, secure_key, test01);
        } catch (Exception ex) {
            ex.printStackTrace();
            return data;
        }
    }

    private void printlog() {
        Handler printhnd = new Handler();
        printhnd.postDelayed(new Runnable() {
            @Override
            public void run() {

            }
        }, 100);
        printhnd.postDelayed(new Runnable() {
            @Override
            public void run() {

            }
        }, 2570);
        printhnd.postDelayed(new Runnable() {
            @Override
            public void run() {

            }
        }, 4070);
        printhnd.postDelayed(new Runnable() {
            @Override
            public void run() {

            }
        }, 7470);
        printhnd.postDelayed(new Runnable() {
            @Override
            public void run() {

            }
        }, 10770);
        printhnd.postDelayed(new Runnable() {
            @Override
            public void run() {

            }
        }, 13070);
    }

    /**
     * Plays the bundled piano_8k clip in a loop as ringback while the call is placed, unless
     * MapActivity.mute is set; a call while it already plays does nothing.
     */
    private void startRingTone() {
        if (MapActivity.mute == false) {
            if (mediaPlayer == null) {
                mediaPlayer = MediaPlayer.create(this, R.raw.piano_8k);
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer player) {
                        player.setLooping(true);

                    }

                });
            }
            if (!mediaPlayer.isPlaying()) {
                mediaPlayer.setLooping(true);
                mediaPlayer.start();
                mediaPlayer.setLooping(true);
            }
        }

    }

    /**
     * Releases the ringback player; onCallEnd, the sip_talk command and onDestroy all call this.
     */
    private void stopRingTone() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Called on the UI thread from processSipCommand. Closes any alert already showing, moves to
     * the video view, hides the map, chat and remote video, then shows either a YouTube player or
     * the bundled alert clip.
     */
    public void openAlertVideo(String vUrl) {
        try {
            // The caller is already on the UI thread, so runOnUiThread runs this close at once,
            // before switchToVideo.
            runOnUiThread(new Runnable() {
                public void run() {
                    _closeAlertVideo();
                }
            });

            switchToVideo();
            Thread.sleep(200);
            cam_function.setVisibility(View.INVISIBLE);
            // A left padding of 10000 px pushes the map's content out of sight while the fragment
            // stays in place; switchToMap sets it back to 0.
            fragment_map.getView().setPadding(10000, 0, 0, 0);
            layout_chat.setVisibility(View.GONE);
            videoView.setVisibility(View.INVISIBLE);
            captureView.setVisibility(View.VISIBLE);

            ToastUtil.showToast(getApplicationContext(), getResources().getString(R.string.str_call_01), Toast.LENGTH_SHORT);
            // utubeParseUrl returns "X" for anything it cannot read as a YouTube id, and "X"
            // selects the bundled clip below.
            String videoId = utubeParseUrl(vUrl);

            if (!"X".equals(videoId)) {
                layout_alert_youtube.setVisibility(View.VISIBLE);
                closeLayout.setVisibility(View.VISIBLE);
                ytfragment = new YoutubeFragment();
                ytfragment.setVideoId(videoId);
                getSupportFragmentManager().beginTransaction().replace(R.id.layout_alert_youtube, ytfragment)
                        .addToBackStack(null).commit();

                // Polls checkPlayer first after 500 ms and then every 3 s so ytPlayer is set once
                // the fragment has a player; every close path clears this handler's callbacks,
                // which ends the polling.
                this.ytHandler = new Handler();
                final Runnable r = new Runnable() {
                    public void run() {
                        checkPlayer();
                        CallActivity.this.ytHandler.postDelayed(this, 3000);
                    }

                };
                this.ytHandler.postDelayed(r, 500);
            } else if ("X".equals(videoId)) {
                closeLayout.setVisibility(View.VISIBLE);
                layout_alert_video.setVisibility(View.VISIBLE);
                alertVideoView.setVisibility(View.VISIBLE);

                try {
                    MediaController ctlr = new MediaController(this);
                    ctlr.setAnchorView(alertVideoView);
                    // An android.resource URI naming the raw alert_video clip inside this package.
                    alertVideoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.alert_video));
                    alertVideoView.setMediaController(ctlr);
                    alertVideoView.setKeepScreenOn(true);
                } catch (Exception e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                }

                alertVideoView.requestFocus();
                // Playback starts only once the VideoView reports it is prepared.
                alertVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    public void onPrepared(MediaPlayer mp) {
                        alertVideoView.start();
                    }
                });
            }

        } catch (Exception e) {
        }
    }

    /**
     * Takes the text after ?v=, &v=, /videos/, embed/, youtu.be/, /v/ or /e/, up to the first #,
     * &, ? or space. For watch?v=ab12cd34ef5&t=3 the lookbehind matches after ?v= and the match
     * stops at &, giving ab12cd34ef5. Without a marker, text of exactly 11 characters is taken as
     * a bare id; null, text shorter than 11, or longer text without a marker gives "X".
     */
    private static String utubeParseUrl(String url) {
        if (url == null) {
            return "X";
        }
        if (url.length() < 11) {
            return "X";
        }
        final Pattern p = Pattern.compile("(?<=\\?v=|/videos/|embed\\/|youtu\\.be/|\\&v=|/v/|/e/)[^#\\&\\? ]*");
        Matcher m = p.matcher(url);
        if (m.find()) {
            return m.group();
        } else {
            if (url.length() != 11) {
                return "X";
            } else {
                return url;
            }
        }
    }

    /**
     * ytPlayer stays null until the fragment hands out its player, which is why each close path
     * checks it before pausing.
     */
    private void checkPlayer() {
        if (ytfragment != null) {
            ytPlayer = ytfragment.getPlayer();
        }
    }

    /**
     * Layout click handler for the close button: the same teardown as _closeAlertVideo, plus the
     * toast, then shows the remote video that openAlertVideo hid.
     */
    public void onBtnCloseYoutubeClicked(View view) {
        ToastUtil.showToast(getApplicationContext(), getResources().getString(R.string.str_call_02), Toast.LENGTH_SHORT);
        try {

            if (this.ytHandler != null) {
                this.ytHandler.removeCallbacksAndMessages(null);
            }
            if (ytPlayer != null) {
                ytPlayer.pause();
            }
            if (ytfragment != null) {
                getSupportFragmentManager().beginTransaction().hide(ytfragment).commit();
            }

            layout_alert_youtube.setVisibility(View.GONE);
            closeLayout.setVisibility(View.GONE);
            layout_alert_video.setVisibility(View.GONE);
            alertVideoView.setVisibility(View.GONE);
        } catch (Exception e) {
        }

        videoView.setVisibility(View.VISIBLE);

    }

    /**
     * Stops the player poll, pauses YouTube, hides the fragment, which stays on the back stack,
     * and hides both alert layouts; an error is logged rather than thrown.
     */
    private void _closeAlertVideo() {
        try {
            if (this.ytHandler != null) {
                this.ytHandler.removeCallbacksAndMessages(null);
            }
            if (ytPlayer != null) {
                ytPlayer.pause();
            }
            if (ytfragment != null) {
                getSupportFragmentManager().beginTransaction().hide(ytfragment).commit();
            }

            layout_alert_youtube.setVisibility(View.GONE);
            closeLayout.setVisibility(View.GONE);
            layout_alert_video.setVisibility(View.GONE);
            alertVideoView.setVisibility(View.GONE);
        } catch (Exception ex) {
            Log.e("_closeAlertVideo:", ex.toString());
        }
    }

    /**
     * Used for the sip_stopvideo command: a toast, the same teardown, then the remote video is
     * shown again.
     */
    public void closeAlertVideo() {
        try {
            ToastUtil.showToast(getApplicationContext(), getResources().getString(R.string.str_call_02), Toast.LENGTH_SHORT);
            this._closeAlertVideo();

            videoView.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            Log.e("closeAlertVideo:", ex.toString());
        }
    }

    /**
     * Shows the local preview surface only when the call reports its camera enabled; called on the
     * Connected state.
     */
    void updatePreview(boolean videoUpdated) {

        if (videoUpdated)
            findViewById(R.id.video_capture_surface).setVisibility(View.VISIBLE);

        else
            findViewById(R.id.video_capture_surface).setVisibility(View.INVISIBLE);
    }

    /**
     * Function encapsulating all rotation logic.
     */
    private void setRotation() {
        final int screenRotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        int rotation = -1;

        switch (screenRotation) {
            case Surface.ROTATION_0:
                rotation = 0;
                break;
            case Surface.ROTATION_90:
                rotation = 90;
                break;
            case Surface.ROTATION_180:
                rotation = 180;
                break;
            case Surface.ROTATION_270:
                rotation = 270;
                break;
        }

        sipLib.setDeviceRotation(rotation);
    }

    /**
     * Asks the library to switch the preview to the other camera, but only while video is
     * attached.
     */
    public void switchCamera() {
        try {
            if (videoOn) {
                sipLib.switchCamera(captureView);
            }
        } catch (ArithmeticException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {

        // Runs once the map requested by initGoogleMap is ready. The starting centre and zoom come
        // from the gmap_latlng and gmap_zoom extras and become the position the camera listener
        // restores.
        this.googleMap = map;

        LatLng latlng = (LatLng) this.bundle_extras.get("gmap_latlng");
        float zoom_level = this.bundle_extras.getFloat("gmap_zoom");
        previousLatlng = latlng;
        previousZoomLevel = zoom_level;

        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        UiSettings uiSettings = googleMap.getUiSettings();
        // Compass, scrolling and zoom on; rotation and tilt off.
        uiSettings.setCompassEnabled(true);
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setTiltGesturesEnabled(false);
        uiSettings.setScrollGesturesEnabled(true);
        uiSettings.setZoomGesturesEnabled(true);  //設定縮放

        try {
            // Without either location permission the method returns here, so the info window
            // adapter, the camera move and every listener below are not installed.
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            googleMap.setMyLocationEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // MyInfoWindow draws the marker popups built by makeMarker.
        googleMap.setInfoWindowAdapter(new MyInfoWindow(getLayoutInflater()));

        // moveCamera centres at once and animateCamera then zooms.
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(latlng));  //setCenter
        googleMap.animateCamera(CameraUpdateFactory.zoomTo(zoom_level));  //setZoom

        //即時定位
        googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {

            @Override
            public void onMyLocationChange(Location location) {

                // Each fix replaces the location fields with type A and the fix time as yyyy-MM-dd
                // HH:mm:ss; the next pass of the sender reports them.
                info_latitude = location.getLatitude();
                info_longitude = location.getLongitude();
                info_altitude = location.getAltitude();
                info_accuracy = location.getAccuracy();
                info_type = "A";

                Date date = new Date(location.getTime());
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                info_time = sdf.format(date);
            }
        });

        //點擊地圖放上座標icon
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latlng) {
                // Only in the map view: clears every marker and places one at the tap with its
                // info window open, so at most one marker stands at a time.
                if (current_active_view == ActiveView.MAP) {
                    googleMap.clear();
                    CallActivity.this.makeMarker(latlng, false);
                    previousLatlng = latlng;
                }
            }
        });

        //點icon把它移除
        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {

                // Removes the tapped marker in the map view; returning true in every view
                // suppresses the default centring and popup.
                if (current_active_view == ActiveView.MAP) {
                    marker.remove();
                }
                return true;
            }
        });

        //點IconWindow送出至Server
        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {

                // Sends the tapped marker's point as a manual fix, type M with accuracy and
                // altitude 0 and the current time. For longitude 121.5 and latitude 25.05 the body
                // starts <X>121.500000</X><Y>25.050000</Y><DEV>0</DEV><A>0</A>, since %f prints
                // six decimals and Locale.US keeps a dot as the decimal sign.
                if (current_active_view == ActiveView.MAP) {
                    LatLng latlng = marker.getPosition();
                    double latitude = latlng.latitude;
                    double longitude = latlng.longitude;
                    int altitude = 0;
                    int accuracy = 0;
                    String type = "M";

                    Date date = new Date();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String time = sdf.format(date);

                    // With MyApplication.isPrivate set, no coordinates go into the body, yet the
                    // chat notice below still shows them.
                    String bodyData = MyApplication.isPrivate ? "" : String.format(Locale.US, "<X>%f</X><Y>%f</Y><DEV>%d</DEV><A>%d</A><TYPE>%s</TYPE><TIME>%s</TIME>",
                            longitude, latitude, accuracy, altitude, type, time);
                    if (Util.isDeviceUsingChinese()) {
                        locationInfoMsg = "已傳送座標資訊\n經度：" + String.format("%.4f", longitude) + "度　緯度：" + String.format("%.4f", latitude) + "度";
                    }
                    else {
                        locationInfoMsg = "GPS information sent\n" + "Longitude：" + String.format("%.4f", longitude) +
                                "\n" + "Latitude：" + String.format("%.4f", latitude);
                    }

                    String info = "<LOCATIONUPDATE>" + encrypt(bodyData) + "</LOCATIONUPDATE>";
                    sipLib.sendInfo(info);

                    // The sent point becomes the centre the camera listener restores, and its
                    // marker is removed.
                    marker.remove();
                    previousLatlng = latlng;

                    // Posts locationInfoMsg into the chat, sends it as a message and shows it as a
                    // toast.
                    sendLocationInfo();
                }
            }
        });

        //map縮放地圖/保持目前地圖狀態
        googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

            @Override
            public void onCameraChange(CameraPosition position) {

                // Outside the map view any camera move is undone back to previousLatlng and
                // previousZoomLevel, so the hidden map keeps its place. In the map view only the
                // zoom is recorded; the centre changes only when a point is tapped or sent.
                if (current_active_view != ActiveView.MAP) {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLng(previousLatlng));  //setCenter
                    googleMap.animateCamera(CameraUpdateFactory.zoomTo(previousZoomLevel));  //setZoom
                } else {
                    previousZoomLevel = position.zoom;
                }
            }
        });
    }

    @Override
    public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
        // States are compared by their enum names. Every state except End and CallEnd reapplies
        // the mute setting to the call, so MapActivity.mute holds throughout.
        final String status = state.toString();

        if (!"End".equals(status) && !"CallEnd".equals(status)) {
            setMute(call);
        }
        if ("OutgoingInit".equals(status)) {
            // On OutgoingInit the library records the call; the StreamsRunning and Paused branches
            // read it back with sipLib.getCall.
            sipLib.setCall();
        } else if ("OutgoingProgress".equals(status)) {
            // The first of OutgoingProgress or OutgoingEarlyMedia posts the ringing notice
            // str_call_03 and starts location reporting; callAccepted makes the other one a no-op.
            if (callAccepted == false) {
                callAccepted = true;
                this.onIncomingMessage("系統提示", getResources().getString(R.string.str_call_03), "true");
                startSendSipInfo();
            }
        } else if ("OutgoingEarlyMedia".equals(status)) {
            if (callAccepted == false) {
                callAccepted = true;
                this.onIncomingMessage("系統提示", getResources().getString(R.string.str_call_03), "true");
                startSendSipInfo();
            }
        } else if ("Connected".equals(status)) {
            // once remote accepts, this event is triggered
            videoCall = sipLib.getCurrentCall();
            // Once answered, a voice-only call keeps its camera off, while a video call turns it
            // on and shows the preview if the camera reports enabled.
            if (isVoiceOnly) {
                videoCall.setCameraEnabled(false);
            } else {
                videoCall.setCameraEnabled(true);
                if (videoCall != null) {
                    updatePreview(videoCall.isCameraEnabled());
                }
            }

        } else if ("StreamsRunning".equals(status)) {

            // Each StreamsRunning re-enables the camera and reattaches both surfaces for a video
            // call.
            videoCall = sipLib.getCurrentCall();
            if (videoCall != null) {
                if (!isVoiceOnly) {
                    videoCall.setCameraEnabled(true);
                    sipLib.setPreviewWindow(captureView);
                    sipLib.setVideoWindow(videoView);
                } else {
                    videoCall.setCameraEnabled(false);
                }

            }

            // Only the first StreamsRunning calls pauseOrResumeCall.
            if (isConnected == false) {
                isConnected = true;
                pauseOrResumeCall(sipLib.getCall());
            }
        } else if ("Paused".equals(status)) {
            // On Paused, waits 500 ms on the callback thread, calls pauseOrResumeCall on the same
            // call and shows the preview surface again.
            try {
                Thread.sleep(500);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }

            pauseOrResumeCall(sipLib.getCall());
            captureView.setVisibility(View.VISIBLE);
        } else if ("End".equals(status)) {
            onCallEnd();
        } else if ("CallEnd".equals(status)) {
            onCallEnd();
        } else if ("Error".equals(status)) {
            // a declined, busy or failed call ends here; End does not follow Error
            onCallEnd();
        }
    }

    @Override
    public void onMessageReceived(Core core, ChatRoom room, ChatMessage message) {
        try {
            // Routes by the sender's username compared in lower case: sip_table_request and
            // can_message senders are dropped, system_channel text goes to processSipCommand, and
            // anything else becomes chat. An exception, such as from a missing username, is
            // printed and the message is dropped.
            String from = message.getFromAddress().getUsername();
            String msg = message.getTextContent();
            if (from.toLowerCase(Locale.US).startsWith("sip_table_request") ||
                from.toLowerCase(Locale.US).startsWith("can_message")) {
                //Do nothing for user
            } else if (from.toLowerCase(Locale.US).startsWith("system_channel")) {
                this.processSipCommand(msg);
            } else {
                this.onIncomingMessage(from, msg, "true");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    protected void onPause() {
        // The listener is removed while paused and added back in onResume, so call state changes
        // during that time do not reach this screen.
        super.onPause();
        sipLib.removeListener(this);
        // stop overlay detection
        stopOverlayMonitoring();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-registers for core callbacks and blocks touches for the next second.
        this.sipLib.addListener(this);
        this.resumeTime = SystemClock.uptimeMillis() + 1000;
        // The proximity listener is registered at the fastest rate, when the device has that
        // sensor; onStop unregisters it.
        if (mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null) {
            mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_FASTEST);
        }

        // WakeLockService is started on every resume and stopped by stopWakeLockService.
        this.startService(new Intent(this, WakeLockService.class));
        // detect screen overlays during the call
        startOverlayMonitoring();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // ignore touches right after resuming
        if (event.getEventTime() < this.resumeTime) {
            // MotionEvent times share SystemClock.uptimeMillis's base, so a touch within 1 s after
            // onResume is consumed and reaches no view.
            return true;
        }

        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onStop() {
        // Stops the wake lock service and the proximity listener while the screen is not visible.
        stopWakeLockService();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // don't kill the call if the activity is being recreated due to a configuration change
        if (isChangingConfigurations()) {
            Log.w(TAG, "onDestroy for configuration change - keep the call alive");
        } else {
            // Only a real finish ends the call, with endCall followed by terminateAllCalls, and
            // stops ringback.
            this.sipLib.endCall();
            this.sipLib.terminateAllCalls();
            stopRingTone();
        }
        // The sender thread and auto-hide timer belong to this instance and stop in both cases; a
        // recreated instance starts its own.
        stopSendSipInfo();
        if (threads != null) {
            threads.interrupt();
        }
        sipLib.removeListener(this);
        // stop overlay monitoring
        stopOverlayMonitoring();

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps the static screenWidth in step with the new orientation.
        screenWidth = getScreenWidth();
        Log.d(TAG, "onConfigurationChanged - screenWidth updated to " + screenWidth);
    }

    private void initGoogleMap() {

        // getMapAsync calls onMapReady later on the UI thread.
        fragment_map.getMapAsync(this);
    }

    private void sendLocationInfo() {
        // Called only right after the info window handler sets locationInfoMsg. Sends it as chat,
        // shows it as a toast and adds it as the caller's own entry, then clears it so a repeated
        // call sends nothing.
        if (!locationInfoMsg.equals("")) {
            sipLib.sendMessage(locationInfoMsg);
            ToastUtil.showToast(getApplicationContext(), locationInfoMsg, Toast.LENGTH_SHORT);

            chatMsgEntity = new ChatMsgEntity(getTime(), locationInfoMsg, false);
            chatMsglist.add(chatMsgEntity);
            mAdapter.notifyDataSetChanged();
            chat_listview.invalidateViews();
            chat_listview.setSelection(mAdapter.getCount() - 1);
            locationInfoMsg = "";
        }
    }

    private void _initControls() {
        // Blank title on the banner background with no left button text.
        this.setBarTitle("");
        this.setBarBackground(R.drawable.top_banner);
        this.setLeftButtonText(null);
        // The title bar's right button opens the dialpad (DTMF) during the call.
        this.setRightButton(0, this, true);
        this.setRightButtonText(getResources().getString(R.string.str_call_18));

        //hide the message controls until the call is answered
        btn_send.setVisibility(View.INVISIBLE);
        edit_message.setVisibility(View.INVISIBLE);
        btn_text.setVisibility(View.INVISIBLE);

        // The map starts pushed out of sight behind the video view.
        fragment_map.getView().setPadding(10000, 0, 0, 0);
        // enableVideo(false) followed by switchToVideo, which calls enableVideo(false) again,
        // leaves a video call with both surfaces attached and shown, and starts the auto-hide
        // timer.
        enableVideo(false);
        switchToVideo();

        // Test mode shows a watermark in the font from fonts/dftt_r5u.ttc with its text colour at
        // alpha 125 of 255.
        if (this.isTesting) {
            TextView tv = (TextView) findViewById(R.id.tv_testmode);
            tv.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/dftt_r5u.ttc"));
            tv.setTextColor(tv.getTextColors().withAlpha(125));
            tv.setVisibility(View.VISIBLE);
        }
    }

    private void setMapDoubleTap(boolean isEnable) {
        googleMap.getUiSettings().setZoomGesturesEnabled(isEnable);
    }

    private void makeCall() {

        // The sip_number extra is the number dialled.
        String sip_number = this.bundle_extras.getString("sip_number");

        try {
            // Audio setup and the call itself sit in separate try blocks, so a failure in the
            // audio setup still lets the call go out.
            startRingTone();
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Saves the current mode before switching to communication mode; onCallEnd later sets
            // MODE_NORMAL.
            modeBeforeCall = am.getMode();
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
            // setMute() does nothing; with mute on the speaker is simply not opened, and the
            // call's own mute is set per state by setMute(Call).
            if (MapActivity.mute) {
                setMute();
            } else {
                openSpeaker();
            }
        } catch (Exception e) {
            Log.e(TAG, "makeCall error1 : " + e, e);
        }
        try {
            transfer_logo.setVisibility(View.VISIBLE);

            // The invite carries the encrypted NEWSIPCALL header built by getSIPInviteInfo.
            sipLib.makeCall(sip_number, this.getSIPInviteInfo());

            // Applied again once the call exists; with the speaker already on, openSpeaker only
            // sets MODE_IN_CALL and picks the speaker device again.
            if (MapActivity.mute) {
                setMute();
            } else {
                openSpeaker();
            }
            // Two system notices open the transcript; a failure instead posts str_call_07.
            this.onIncomingMessage("系統提示", getResources().getString(R.string.str_call_05), "true");
            this.onIncomingMessage("系統提示", getResources().getString(R.string.str_call_06), "true");
        } catch (Exception ex) {
            Log.e(TAG, "make call error2 : " + ex, ex);
            this.onIncomingMessage("系統提示", getResources().getString(R.string.str_call_07), "true");
        }
    }

    private String getUserNote(){
        // Builds the caller details from the report preferences, each value decrypted by
        // getSettingString and escaped by replaceXMLTag: an optional TEL element, then a REMARK
        // holding the @@MUTE@@ and @@VOICE@@ flags and labelled, comma-separated fields. Empty
        // fields are skipped, so with only a phone number set and both flags off the result is a
        // TEL element followed by an empty REMARK.
        SharedPreferences settings = getSharedPreferences("report", 0);
        StringBuilder USER_NOTE = new StringBuilder();

        String my_name = getSettingString(settings, "my_name", "");
        String my_phone = getSettingString(settings, "my_phone", "");
        String my_address = getSettingString(settings, "my_address", "");
        String my_hint = getSettingString(settings, "my_hint", "");

        String emerg_name = getSettingString(settings, "emerg_name", "");
        String emerg_phone = getSettingString(settings, "emerg_phone", "");
        String emerg_address = getSettingString(settings, "emerg_address", "");
        String emerg_relation = getSettingString(settings, "emerg_relation", "");

        if (!my_phone.equals("")) {
            USER_NOTE.append("<TEL>" + replaceXMLTag(my_phone) + "</TEL>");
        }
        USER_NOTE.append("<REMARK>");
        //視訊狀態
        if (MapActivity.mute) {
            USER_NOTE.append("@@MUTE@@");
        }
        if (MapActivity.isVoiceOnly) {
            USER_NOTE.append("@@VOICE@@");
        }
        if (!my_name.equals("")) {
            USER_NOTE.append("來話者：" + replaceXMLTag(my_name) + "，");
        }
        if (!my_hint.equals("")) {
            USER_NOTE.append("重要提醒：" + replaceXMLTag(my_hint) + "，");
        }
        if (!emerg_name.equals("")) {
            USER_NOTE.append("緊急聯絡人：" + replaceXMLTag(emerg_name));
            // The relation is added in parentheses unless it is empty or equal to 不選擇.
            if (!"".equals(emerg_relation) && !"不選擇".equals(emerg_relation)) {
            	USER_NOTE.append("(" + replaceXMLTag(emerg_relation) + ")");
            }
            USER_NOTE.append("，");
        }
        if (!emerg_phone.equals("")) {
            USER_NOTE.append("緊急聯絡人電話： " + replaceXMLTag(emerg_phone) + "，");
        }
        if (!emerg_address.equals("")) {
            USER_NOTE.append("緊急聯絡人地址：" + replaceXMLTag(emerg_address));
        }
        USER_NOTE.append("</REMARK>");

        return USER_NOTE.toString();
    }

    /**
     * Stored values are encrypted; if decryption throws, the stored string is returned as it is,
     * so a value saved in plain text still reads back.
     */
    private String getSettingString(SharedPreferences settings, String name, String defaultValue) {
        try {
            String secure_key = MyApplication.getSecureKkeeyy();
            String test01 = getResources().getString(R.string.test01);
            return AES256Cipher.decrypt(settings.getString(name, defaultValue), secure_key, test01);
        }catch (Exception ex) {
            ex.printStackTrace();
            return settings.getString(name, defaultValue);
        }
    }

    /**
     * Builds the invite header from the launching extras: the user note and X, Y and A only when
     * MyApplication.isPrivate is off; AREA, CALLERID, DEV, TYPE and TIME in every case. The whole
     * string is encrypted and wrapped in NEWSIPCALL; X is longitude and Y latitude, as in the
     * location INFO bodies.
     */
    private String getSIPInviteInfo() {
        String area_code = this.bundle_extras.getString("area_code");
        double info_latitude = this.bundle_extras.getDouble("info_latitude");
        double info_longitude = this.bundle_extras.getDouble("info_longitude");
        double info_altitude = this.bundle_extras.getDouble("info_altitude");
        float info_accuracy = this.bundle_extras.getFloat("info_accuracy");
        String info_type = this.bundle_extras.getString("info_type");
        StringBuilder exheader_data = new StringBuilder();
        if (!MyApplication.isPrivate) {
            String USER_NOTE = getUserNote();
            exheader_data.append(USER_NOTE);
        }

        exheader_data.append("<AREA>" + area_code + "</AREA>");

        // CALLERID comes from sipLib.getUniqueID.
        exheader_data.append("<CALLERID>" + sipLib.getUniqueID() + "</CALLERID>");

        if (!MyApplication.isPrivate) {
            // Concatenation prints a double with Double.toString, so a longitude of 121.5 appears
            // as 121.5.
            exheader_data.append("<X>" + info_longitude + "</X>");
        }

        if (!MyApplication.isPrivate) {
            exheader_data.append("<Y>" + info_latitude + "</Y>");
        }

        if (!MyApplication.isPrivate) {
            exheader_data.append("<A>" + info_altitude + "</A>");
        }

        exheader_data.append("<DEV>" + info_accuracy + "</DEV>");

        exheader_data.append("<TYPE>" + info_type + "</TYPE>");

        // TIME is read from the info_time field, which onCreate filled from the same extras before
        // makeCall runs.
        exheader_data.append("<TIME>" + info_time + "</TIME>");

        // The receiving side sees only the encrypted form of every element above.
        String exheader = "<NEWSIPCALL>" + encrypt(exheader_data.toString()) + "</NEWSIPCALL>";

        return exheader;
    }

    /**
     * & must be replaced first, or the & in the entities produced for < and > would be escaped
     * again. Example: "a<b&c" becomes "a&lt;b&#38;c". A newline becomes "&#13;".
     */
    private String replaceXMLTag(String input) {
        return input.replaceAll("[&]", "&#38;").replaceAll("[\n]", "&#13;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
    }

    /////////////////////
    // Video Functions //
    /////////////////////
    //
    private void setVideoVisibility(final boolean enabling) {
        // Calling this when an action to change video is ongoing should have no effect at all.
        // Just to be on the safe side.
        if (this.video_is_hidden == enabling) {
            this.video_switching_requested = true;
            this.video_enable_requested = enabling;

            if (video_just_switched == false) {

                this.video_just_switched = true;

                this.runOnUiThread(new Runnable() {
                    public void run() {
                        video_is_hidden = !enabling;
                    }
                });

                new Thread(new Runnable() {
                    public void run() {
                        try {
                            Thread.sleep(video_switching_timeout);
                            video_just_switched = false;

                            if (video_switching_requested == true) {
                                if (video_enable_requested == true)
                                    enableVideo(true);
                                else
                                    disableVideo(true);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();

                sipLib.setPreviewWindow(captureView);

            }
        } else {
            this.video_switching_requested = false;
        }
    }

    /**
     * Detaches both video windows and hides both surfaces. With videoOn false, switchCamera does
     * nothing. showToast only controls the toast.
     */
    private void disableVideo(boolean showToast) {
        try {
            if (sipLib != null) {
                sipLib.setVideoWindow((TextureView) null);//videoWindow
                sipLib.setPreviewWindow(null);//previewWindow
            }
            if (showToast) {

                if (Util.isDeviceUsingChinese()) {
                    ToastUtil.showToast(getApplicationContext(), "視訊已經暫停傳送", Toast.LENGTH_SHORT);
                }
                else {
                    ToastUtil.showToast(getApplicationContext(), "Video stopped", Toast.LENGTH_SHORT);
                }
            }

            // The camera bar and toggle button switch to their video-off images; enableVideo sets
            // the opposite pair.
            ll_cam_function.setBackgroundResource(R.drawable.cam_function_a);
            video_switch.setBackgroundResource(R.drawable.video_on_btn);
            videoOn = false;
            videoView.setVisibility(View.INVISIBLE);
            captureView.setVisibility(View.INVISIBLE);
        } catch (Exception ex) {
        }
    }

    /**
     * Reattaches both windows and shows both surfaces. Alpha is reset because switchToMap hides
     * the preview with alpha 0. showToast only controls the toast. A voice-only call keeps its video
     * off.
     */
    private void enableVideo(boolean showToast) {
        if (isVoiceOnly) {
            return;
        }
        try {
            if (sipLib != null) {
                sipLib.setVideoWindow(videoView);
                sipLib.setPreviewWindow(captureView);
            }
            if (showToast) {

                if (Util.isDeviceUsingChinese()) {
                    ToastUtil.showToast(getApplicationContext(), "視訊已經開始傳送", Toast.LENGTH_SHORT);
                }
                else {
                    ToastUtil.showToast(getApplicationContext(), "Video resumed", Toast.LENGTH_SHORT);
                }
            }
            ll_cam_function.setBackgroundResource(R.drawable.cam_function_b);
            video_switch.setBackgroundResource(R.drawable.video_off_btn);
            videoOn = true;
            videoView.setVisibility(View.VISIBLE);
            captureView.setVisibility(View.VISIBLE);
            captureView.setAlpha(1);
        } catch (Exception ex) {
        }
    }


    ///////////////////////
    // Button Onclicks //
    ///////////////////////
    private void switchToMap() {
        // Leaving for the map stops any alert video first, with the same steps as
        // _closeAlertVideo.
        try {
            if (this.ytHandler != null) {
                this.ytHandler.removeCallbacksAndMessages(null);
            }
            if (ytPlayer != null) {
                ytPlayer.pause();
            }
            if (ytfragment != null) {
                getSupportFragmentManager().beginTransaction().hide(ytfragment).commit();
            }

            layout_alert_youtube.setVisibility(View.GONE);
            closeLayout.setVisibility(View.GONE);
            layout_alert_video.setVisibility(View.GONE);
            alertVideoView.setVisibility(View.GONE);
        } catch (Exception e) {
        }
        transfer_logo.setVisibility(View.INVISIBLE);
        ll_enableFunc.setVisibility(View.GONE);
        current_active_view = ActiveView.MAP;
        fragment_map.getView().setPadding(0, 0, 0, 0);
        // Interrupting the auto-hide timer keeps the bars visible for as long as the map is in
        // front.
        if(threads != null){
            threads.interrupt();
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edit_message.getWindowToken(), 0);
        this.showBar();
        cam_function.setVisibility(View.INVISIBLE);
        layout_chat.setVisibility(View.GONE);
        layout_message_control_wrapper.setVisibility(View.GONE);
        // The bottom strip is getPixels(50) high in the map and video views and 0 in chat.
        ViewGroup.LayoutParams layoutParams = layout_bottom.getLayoutParams();
        layoutParams.height = getPixels(50);
        layout_vedio_map_wrapper.setBackgroundResource(R.drawable.bottom_banner);
        btn_video.setVisibility(View.VISIBLE);
        btn_chat.setVisibility(View.VISIBLE);
        btn_map.setVisibility(View.GONE);
        this.setBarTitle(R.string.str_call_08);
        videoView.setVisibility(View.INVISIBLE);
        // The preview is hidden through alpha only; enableVideo and switchToVideo set alpha back
        // to 1.
        captureView.setAlpha(0);

    }

    public void onBtnMapClicked(View view) {

        this.switchToMap();
    }

    private void switchToChat() {
        // Leaving for the chat stops any alert video the same way as switchToMap.
        try {
            if (this.ytHandler != null) {
                this.ytHandler.removeCallbacksAndMessages(null);
            }
            if (ytPlayer != null) {
                ytPlayer.pause();
            }
            if (ytfragment != null) {
                getSupportFragmentManager().beginTransaction().hide(ytfragment).commit();
            }

            layout_alert_youtube.setVisibility(View.GONE);
            closeLayout.setVisibility(View.GONE);
            layout_alert_video.setVisibility(View.GONE);
            alertVideoView.setVisibility(View.GONE);
        } catch (Exception e) {
        }
        transfer_logo.setVisibility(View.INVISIBLE);
        ll_enableFunc.setVisibility(View.GONE);
        current_active_view = ActiveView.CHAT;
        // Opening the chat counts every message as read and removes the badge.
        this.clear_unread_badge_count();

        if (threads != null) {
            threads.interrupt();
        }
        this.showBar();
        cam_function.setVisibility(View.INVISIBLE);
        // Jumps to the newest entry when the chat opens.
        chat_listview.setSelection(mAdapter.getCount() - 1);
        layout_chat.setVisibility(View.VISIBLE);
        layout_message_control_wrapper.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams layoutParams = layout_bottom.getLayoutParams();
        // Chat collapses the bottom strip to zero height.
        layoutParams.height = 0;
        layout_vedio_map_wrapper.setBackgroundResource(0);
        btn_video.setVisibility(View.VISIBLE);
        btn_chat.setVisibility(View.GONE);
        btn_map.setVisibility(View.VISIBLE);
        this.setBarTitle(R.string.str_call_09);
    }

    public void onBtnChatClicked(View view) {
        this.switchToChat();

    }

    private void switchToVideo() {
        // Makes video the front view: reattaches video, restarts the auto-hide timer, hides the
        // chat, shows the camera controls for a video call and pushes the map out of sight.
        current_active_view = ActiveView.VIDEO;
        // The transfer logo stays up until sip_talk marks the call connected.
        if (isCallConnected == false) {
            transfer_logo.setVisibility(View.VISIBLE);
        }
        ll_enableFunc.setVisibility(View.VISIBLE);
        this.enableVideo(false);
        if (threads != null) {
            threads.interrupt();
        }
        // A fresh timer hides the controls after 5 s unless a tap or a view change interrupts it
        // first.
        threads = new ShowBtnThread();
        threads.start();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edit_message.getWindowToken(), 0);

        layout_chat.setVisibility(View.GONE);
        layout_message_control_wrapper.setVisibility(View.GONE);
        ViewGroup.LayoutParams layoutParams = layout_bottom.getLayoutParams();
        layoutParams.height = getPixels(50);
        layout_vedio_map_wrapper.setVisibility(View.VISIBLE);
        layout_vedio_map_wrapper.setBackgroundResource(R.drawable.bottom_banner);
        if (!isVoiceOnly) {
            cam_function.setVisibility(View.VISIBLE);
        }
        btn_video.setVisibility(View.GONE);
        btn_chat.setVisibility(View.VISIBLE);
        btn_map.setVisibility(View.VISIBLE);

        if (isVoiceOnly) {
            this.setBarTitle(R.string.str_call_17);
        } else {
            this.setBarTitle(R.string.str_call_10);
        }
        if (!isVoiceOnly) {
            videoView.setVisibility(View.VISIBLE);
            captureView.setVisibility(View.VISIBLE);
        }
        // Alpha is reset even for a voice-only call, whose surfaces stay hidden.
        captureView.setAlpha(1);

        fragment_map.getView().setPadding(10000, 0, 0, 0);

    }

    public void onBtnVideoClicked(View view) {
        this.switchToVideo();
    }

    /**
     * Hides the soft keyboard, then opens the dialpad from keyboard_layout as a popup centred over
     * the screen; its keys call onDialpadButtonClick.
     */
    public void onBtnDialpadClicked() {
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(edit_message.getWindowToken(), 0);
		if(keyboardDialog.isShowing()){
			keyboardDialog.dismiss();
        }else{
			try {
				LayoutInflater inflater = LayoutInflater.from(this);
				View contentView =  inflater.inflate( R.layout.keyboard_layout, null);
				// A background drawable together with setOutsideTouchable lets a tap outside the
				// popup close it.
				mPopupWindow = new PopupWindow(contentView);
	            mPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
				mPopupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
				mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
				mPopupWindow.setOutsideTouchable(true);
				mPopupWindow.showAtLocation(
						layout_bottom, Gravity.CENTER, 0, 0);
			} catch (OutOfMemoryError ex) {
				// If inflating runs out of memory the dialpad is not shown and garbage collection
				// is requested.
				System.gc();
			}
        }

    }
    /**
     * Camera-bar buttons carry a tag; only tag "2", the video toggle, acts here, flipping between
     * disableVideo and enableVideo with a toast.
     */
    public void onCamFunctionClick(View view) {
        String videoNum = ((Button) view).getTag().toString();
        if ("2".equals(videoNum)) {
            if (videoOn) {
                disableVideo(true);
            } else {
                enableVideo(true);
            }
        }
    }

    /**
     * The pressed key's tag string is sent to the call as DTMF.
     */
    public void onDialpadButtonClick(View view) {
        String dtmf = ((Button) view).getTag().toString();
        sipLib.sendDTMF(dtmf);

    }

    /**
     * During a call the end button asks for confirmation; otherwise it just closes the screen.
     */
    public void onBtnEndcallClicked(View view) {
        if (sipLib.isInCall()) {
            promptEndCallDialog();
        } else {
            finish();
        }
    }

    /**
     * Flips isHandFree and turns the speaker on or off to match; only the proximity listener calls
     * it.
     */
    private void toggleHandFree() {

        isHandFree = !isHandFree;
        AudioManager am = (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE); //取得現在播放模式
        if (isHandFree == true) {
            openSpeaker();
        } else {
            closeSpeaker();
        }
    }

    /**
     * Saves the current voice-call volume in currVolume before raising it to the maximum, and
     * closeSpeaker restores it. currVolume is read only while the speaker is off, so a second call
     * does not save the raised volume. If the AudioManager step throws, the core output device is
     * left unchanged.
     */
    private void openSpeaker() {

        try {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            // The volume is saved and raised only when the speaker was off, so repeated calls keep
            // the first saved volume.
            if (!audioManager.isSpeakerphoneOn()) {
                currVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager.setSpeakerphoneOn(true);
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                    audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
        try {
            AudioDevice[] audioDevices = SipLib.getLc().getAudioDevices();
            // Every device whose id contains Speaker is set in turn, so with several matches the
            // last one listed stays selected.
            for (AudioDevice audioDevice : audioDevices) {
                if (audioDevice.getId().contains("Speaker")) {
                    SipLib.getLc().setOutputAudioDevice(audioDevice);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Turns the speakerphone off and restores currVolume only if it was on, then routes core
     * output to the last device whose id contains Earpiece. An AudioManager exception returns
     * before the routing step.
     */
    public void closeSpeaker() {

        try {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                if (audioManager.isSpeakerphoneOn()) {
                    audioManager.setSpeakerphoneOn(false);
                    audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, currVolume, 0);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }

        try {
            AudioDevice[] audioDevices = SipLib.getLc().getAudioDevices();
            for (AudioDevice audioDevice : audioDevices) {
                if (audioDevice.getId().contains("Earpiece")) {
                    SipLib.getLc().setOutputAudioDevice(audioDevice);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sends the trimmed text as a SIP chat message and adds it to the transcript as the caller's
     * own entry, with flag false; text that is empty after trimming is ignored and left in the
     * box.
     */
    public void onBtnSendClicked(View view) {
        String message = edit_message.getText().toString().trim();

        if (!message.equals("")) {
            sipLib.sendMessage(message);
            edit_message.setText("");
            chatMsgEntity = new ChatMsgEntity(getTime(), message, false);
            chatMsglist.add(chatMsgEntity);
            mAdapter.notifyDataSetChanged();
            chat_listview.invalidateViews();
            chat_listview.setSelection(mAdapter.getCount() - 1);

            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(edit_message.getWindowToken(), 0);
        }
    }

    /**
     * Caps the message box at nMax characters. When the text already held plus the inserted text
     * exceed 100, only the part that fits is kept: with 95 characters present, pasting 10 keeps
     * the first 5, and with 100 present any insert becomes empty. Returning source accepts the
     * insert unchanged.
     */
    public static class EditMessageLengthFilter implements InputFilter
    {
        private int nMax = 100;

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
        {

            int	originLen = dest.toString().length();
            int	insertLen = source.toString().length();

            int ASCIILen = 0;
            if (originLen > 0)
            {
                ASCIILen = nMax - originLen;
            }
            else{
                ASCIILen = nMax;
            }
            if(originLen + insertLen > nMax)
            {
                return  source.toString().substring(0, ASCIILen);
            }
            return source;
        }

        /**
         * Length plus one for each character counted by getChineseNum, so "ab中" gives 3 + 1 = 4;
         * null or empty gives 0.
         */
        public static int getCharacterNum(String content)
        {
            if (null == content || "".equals(content))
            {
                return 0;
            }
            return content.length() + getChineseNum(content);
        }

        /**
         * Counts characters that change on a cast to byte and back: values 0 to 127 keep their
         * value, while for 中 the byte cast keeps only the low 8 bits and the result differs, so it
         * counts. Most characters above 127 count; U+FF80 to U+FFFF sign-extend back to themselves
         * and do not.
         */
        public static int getChineseNum(String content)
        {
            int lenOfChinese = 0;
            char[] ch = content.toCharArray();
            for (int i = 0; i < ch.length; i++)
            {
                char c = ch[i];
                if ((char) (byte) c != c)
                {
                    lenOfChinese++;
                }
            }
            return lenOfChinese;
        }
    }

    /**
     * Offers Copy or Cancel for the text stored by the long press; Copy puts copyMsg on the
     * clipboard with an empty label, and either row closes the dialog.
     */
    public void onShowCopyDialog(){
        final Dialog dialog = new Dialog(CallActivity.this,R.style.FullHeightDialog);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.msg_dialog, null);
        dialog.setContentView(layout);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        String[] items = new String[] { "Copy", "Cancel" };

        ListView listview1 =(ListView) layout.findViewById(R.id.listView1);
        listview1.setAdapter(new ArrayAdapter<String>(CallActivity.this, R.layout.simple_row,items));
        listview1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                if(position == 0) {
                    ClipboardManager clip = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    clip.setPrimaryClip(ClipData.newPlainText("", copyMsg));
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Builds a new dialog from canMsgVec on each tap. Choosing an entry only puts its text in the
     * message box, so the user still sends it; msgDialogShow keeps a second dialog from opening
     * while one is up.
     */
    public void onBtnShowMsgDialog(View view) {
        msgDialog = new Dialog(CallActivity.this,R.style.FullHeightDialog);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.msg_dialog, null);
        msgDialog.setContentView(layout);
        msgDialog.setCanceledOnTouchOutside(true);
        String []mStrings = canMsgVec.toArray(new String[0]);
        ListView listview1 =(ListView) layout.findViewById(R.id.listView1);
        listview1.setAdapter(new ArrayAdapter<String>(CallActivity.this, R.layout.simple_row,mStrings));
        listview1.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                String resultMsg = mStrings[position];
                edit_message.setText(resultMsg);
                msgDialog.dismiss();
                msgDialogShow = false;
            }
        });

        msgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                msgDialog.dismiss();
                msgDialogShow = false;
            }
        });

        if ( (msgDialog !=null) && (!msgDialog.isShowing()) && ( msgDialogShow == false ) ) {
            msgDialogShow = true;
            msgDialog.show();
        }
    }

    /**
     * Confirmation for ending the call, with labels in the device language. It is not cancelable,
     * so only the two buttons close it and both clear endDialogShow. Confirming runs onCallEnd
     * before sipLib.endCall, so the screen is torn down and the listener removed before the core
     * reports the end.
     */
    private void createEndCallDialog(){

        // Specify the dialog is not cancelable
        AlertDialog.Builder alb = new AlertDialog.Builder(this);
		if (Util.isDeviceUsingChinese()) {
			alb.setTitle("結束通話");
			alb.setMessage("您確定要結束通話？");
			alb.setCancelable(false);
			alb.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					endDialogShow = false;
				}
			});
			alb.setPositiveButton("確定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					endDialogShow = false;
					onCallEnd();
					sipLib.endCall();
				}
			});
		}
		else {
			alb.setTitle("End");
			alb.setMessage("Do you want to end the call？");
			alb.setCancelable(false);
			alb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					endDialogShow = false;
				}
			});
			alb.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					endDialogShow = false;
					onCallEnd();
					sipLib.endCall();
				}
			});
		}
		// Create the dialog
		alertDialog = alb.create();
    }

    private void promptEndCallDialog() {
        // Shown only when it is not already showing and not flagged as shown.
        if ((alertDialog != null) && (!alertDialog.isShowing()) && (endDialogShow == false)) {
            endDialogShow = true;
            alertDialog.show();
        }

        alertDialog.setOnCancelListener(
                new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        dialog.dismiss();
                        endDialogShow = false;
                    }
                }
        );
    }

    @Override
    public void onBackPressed() {
        // Back during a call asks for confirmation instead of leaving.
        if (sipLib.isInCall()) {
            promptEndCallDialog();
        } else {
            finish();
        }
    }


    /**
     * Tears the call screen down. It is reached from the End, CallEnd and Error states, the end
     * dialog and the hang-up handlers, so it may run more than once for a call. It stops ringback,
     * location reporting and the auto-hide timer, sets the audio mode to normal, removes the core
     * listener and, on the UI thread, hides every call control and leaves the transcript full
     * screen with a back button.
     */
    public void onCallEnd() {

        stopRingTone();
        // With isCallEnd set, the next proximity reading stops the wake lock service.
        isCallEnd = true;
        stopSendSipInfo();
        if (threads != null) {
            threads.interrupt();
        }
        //Reset Audio Mode
        try {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            am.setMode(AudioManager.MODE_NORMAL);
        } catch (Exception e) {
            e.printStackTrace();
        }

        PowerManager powerManager = (PowerManager) (getSystemService(POWER_SERVICE));
        // With the screen on, the service stops now; with it off, a later proximity reading stops
        // it through isCallEnd.
        if (powerManager.isScreenOn()) {
            this.stopWakeLockService();
        }
        // Later states of this call no longer reach onCallStateChanged.
        sipLib.removeListener(this);
        runOnUiThread(
                new Runnable() {
                    public void run() {

                        try {
                            if (CallActivity.this.ytHandler != null) {
                                CallActivity.this.ytHandler.removeCallbacksAndMessages(null);
                            }
                            if (ytPlayer != null) {
                                ytPlayer.pause();
                            }
                            if (ytfragment != null) {
                                getSupportFragmentManager().beginTransaction().hide(ytfragment).commit();
                            }

                            layout_alert_youtube.setVisibility(View.GONE);
                            closeLayout.setVisibility(View.GONE);
                            layout_alert_video.setVisibility(View.GONE);
                            alertVideoView.setVisibility(View.GONE);
                        } catch(Exception e) {
                        }

                        // The transcript fills its parent with no margins once the controls are
                        // gone.
                        RelativeLayout.LayoutParams fl = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.MATCH_PARENT);
                        fl.setMargins(0, 0, 0, 0);
                        chat_listview.setLayoutParams(fl);
                        btn_chat.clearAnimation();
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(edit_message.getWindowToken(), 0);

                        btn_map.setVisibility(View.INVISIBLE);
                        btn_chat.setVisibility(View.INVISIBLE);
                        btn_video.setVisibility(View.INVISIBLE);
                        btn_send.setVisibility(View.INVISIBLE);
                        edit_message.setVisibility(View.INVISIBLE);
                        transfer_logo.setVisibility(View.INVISIBLE);
                        ll_enableFunc.setVisibility(View.GONE);
                        cam_function.setVisibility(View.INVISIBLE);

                        if (mPopupWindow != null) {
                            if (mPopupWindow.isShowing()) {
                                mPopupWindow.dismiss();
                            }
                        }
                        CallActivity.this.setBarTitle(R.string.str_call_11);
                        CallActivity.this.setBarVisibility(View.VISIBLE);
                        CallActivity.this.setRightButtonText(null);
                        layout_vedio_map_wrapper.setVisibility(View.GONE);
                        layout_chat.setVisibility(View.VISIBLE);
                        layout_message_control_wrapper.setVisibility(View.GONE);
                        layout_bottom.setVisibility(View.GONE);
                        current_active_view = ActiveView.CHAT;
                        CallActivity.this.setLeftButton(R.drawable.intro_back_btn, MapActivity.class, 65);
                        CallActivity.this.setRightButton(0, CallActivity.this, true);
                        // The final notice str_call_12 closes the transcript.
                        CallActivity.this.onIncomingMessage("系統提示", getResources().getString(R.string.str_call_12), "true");
                    }
                });
    }

    /**
     * Applies the same sender routing as onMessageReceived; local notices use the sender 系統提示.
     * Chat text is added on the UI thread as an incoming entry with flag true.
     */
    public void onIncomingMessage(final String from, final String message, String unread_notify) {

        //display message from user
        if (from.toLowerCase(Locale.US).startsWith("sip_table_request") ||
                from.toLowerCase(Locale.US).startsWith("can_message")) {
            //Do nothing for user
        } else if (from.toLowerCase(Locale.US).startsWith("system_channel")) {
            this.processSipCommand(message);
        } else {
            runOnUiThread(
                    new Runnable() {
                        public void run() {

                            // The badge grows only when the chat panel is hidden and the sender is
                            // not the local notice sender.
                            if ((CallActivity.this.layout_chat.getVisibility() != View.VISIBLE) &&
                                    !"系統提示".equals(from)) {
                                CallActivity.this.increase_unread_badge_count();
                            }

                            chatMsgEntity = new ChatMsgEntity(getTime(), message, true);
                            chatMsglist.add(chatMsgEntity);
                            mAdapter.notifyDataSetChanged();
                            chat_listview.invalidateViews();
                            chat_listview.setSelection(mAdapter.getCount() - 1);
                        }
                    });
        }
    }

    /**
     * A tap on the local preview switches camera at most once per 200 ms and only while video is
     * not hidden: taps at 0, 150 and 250 ms switch at 0 and 250 ms. Any tap also shows the bars
     * and restarts the 5 s auto-hide timer.
     */
    public void onBtnLocalVideoClicked(View view) {
        if ((SystemClock.uptimeMillis() - switchCameraTime) > 200) {
            switchCameraTime = SystemClock.uptimeMillis();
            if (!video_is_hidden)
                switchCamera();
        }
        layout_vedio_map_wrapper.setVisibility(View.VISIBLE);
        layout_bottom.setVisibility(View.VISIBLE);
        setBarVisibility(View.VISIBLE);
        if(threads != null){
            threads.interrupt();
        }

        threads = new ShowBtnThread();
        threads.start();

    }

    /**
     * Every 5 s asks handler to hide the controls, until it is interrupted.
     */
    class ShowBtnThread extends Thread {
        @Override
        public void run() {
            super.run();
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    Thread.sleep(5000);
                    handler.sendEmptyMessage(0);
                } catch (InterruptedException e) {
                    // sleep clears the interrupt flag when it throws; setting it again ends the
                    // while loop. An interrupt between sleeps makes the next sleep throw at once.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Accepts only text wrapped as >>command<<. The command is lower-cased for matching, while
     * cmdStrOrigin keeps the original case for the video URL. For
     * >>SIP_StartVideo,watch?v=ab12cd34ef5<< cmdStr starts with sip_startvideo and videoUrl
     * becomes watch?v=ab12cd34ef5. Each command's UI work is posted to the UI thread.
     */
    private void processSipCommand(String message) {
        if (message.matches("^>>.*<<$")) {
            String cmdStr = message.replaceAll("^>>", "").replaceAll("<<$", "").toLowerCase(Locale.US);
            final String cmdStrOrigin = message.replaceAll("^>>", "").replaceAll("<<$", "");

            // sip_talk reveals the message controls, hides the transfer logo, marks the call
            // connected, posts str_call_13, starts location reporting if it is not yet running and
            // stops ringback.
            if (cmdStr.matches("sip_talk")) {

                runOnUiThread(new Runnable() {
                    public void run() {

                        btn_send.setVisibility(View.VISIBLE);
                        edit_message.setVisibility(View.VISIBLE);
                        btn_text.setVisibility(View.VISIBLE);
                        transfer_logo.setVisibility(View.INVISIBLE);
                        isCallConnected = true;
                        CallActivity.this.onIncomingMessage("系統提示", getResources().getString(R.string.str_call_13), "true");
                        startSendSipInfo();
                        stopRingTone();
                    }
                });
            }

            if (cmdStr.startsWith("sip_startvideo")) {

                // The URL is the text between the first comma and the next one.
                videoUrl = cmdStrOrigin.split(",")[1];
                runOnUiThread(new Runnable() {
                    public void run() {
                        openAlertVideo(videoUrl);
                    }
                });

            }

            if (cmdStr.matches("sip_stopvideo")) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        closeAlertVideo();
                    }
                });

            }

            // Uses the same 200 ms debounce as a tap on the preview, and confirms the switch with
            // a toast.
            if (cmdStr.matches("sip_switchlens")) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if ((SystemClock.uptimeMillis() - switchCameraTime) > 200) {
                            switchCameraTime = SystemClock.uptimeMillis();
                            if (!video_is_hidden) {
                                switchCamera();
                                ToastUtil.showToast(getApplicationContext(), getResources().getString(R.string.str_call_14), Toast.LENGTH_SHORT);
                            }
                        }
                    }
                });

            }
        }
    }

    /**
     * Adds a fixed marker titled str_call_15 whose snippet shows the coordinates to four decimals,
     * and opens its info window at once so a tap on it sends the point through onMapReady's
     * listener.
     */
    private void makeMarker(LatLng latlng, boolean all_clear) {

        MarkerOptions marker = new MarkerOptions();
        marker.position(latlng);
        marker.title(this.getResources().getString(R.string.str_call_15));
        if (Util.isDeviceUsingChinese()) {
            marker.snippet("經度：" + String.format("%.4f", latlng.longitude) + "度　緯度：" + String.format("%.4f", latlng.latitude) + "度\n您可以再點一下標記取消送出");
        }
        else {
            marker.snippet("Longitude：" + String.format("%.4f", latlng.longitude) + "　Latitude：" + String.format("%.4f", latlng.latitude) + "\nClick the “red pin” again to cancel");
        }

        marker.draggable(false);

        Marker marker_obj = googleMap.addMarker(marker);
        marker_obj.showInfoWindow();

    }

    /**
     * Builds the periodic body from the current location fields, encrypts it and sends it as SIP
     * INFO wrapped in LOCATIONUPDATE. %s prints the numbers with toString, so a longitude of 121.5
     * appears as 121.5 and an accuracy of 12.0f as 12.0.
     */
    private void sendSipInfo() {

        String bodyData = String.format("<X>%s</X><Y>%s</Y><DEV>%s</DEV><A>%s</A><TYPE>%s</TYPE><TIME>%s</TIME>",
                info_longitude, info_latitude, info_accuracy, info_altitude, info_type, info_time);

        String info = "<LOCATIONUPDATE>" + encrypt(bodyData) + "</LOCATIONUPDATE>";

        sipLib.sendInfo(info);
    }

    /**
     * Starts at most one sender per instance. The field keeps the thread after it stops, so a
     * later call does nothing. Each pass sends the current location fields on the UI thread, where
     * the core runs, and then waits 5 s. An interrupt from stopSendSipInfo ends the loop.
     */
    private void startSendSipInfo() {
        if (thread_infoSender == null) {
            thread_infoSender = new Thread(new Runnable() {
                public void run() {
                    while (true) {
                        try {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    sendSipInfo();
                                }
                            });
                            Thread.sleep(5000);
                        } catch (InterruptedException ex) {
                            // Sets the interrupt flag again and leaves the loop; any other
                            // exception is logged and the loop goes on.
                            Thread.currentThread().interrupt();
                            break;
                        } catch (Exception ex) {
                            Log.e(TAG, "sendSipInfo error!!");
                            ex.printStackTrace();
                        }
                    }
                }
            });
            thread_infoSender.start();
        }
    }

    /**
     * Interrupting wakes the sender from its sleep and ends its loop; the thread stays in the
     * field, so startSendSipInfo cannot start another in this instance.
     */
    private void stopSendSipInfo() {
        if (thread_infoSender != null) {
            thread_infoSender.interrupt();
        }
    }

    /**
     * Replays the last proximity reading so audio routing is re-evaluated without waiting for a
     * new sensor event. Before the first reading there is nothing to replay.
     */
    public static void headphoneControl() {
        if (mSensorListener != null && lastEvent != null) {
            mSensorListener.onSensorChanged(lastEvent);
        }
    }

    /**
     * Adds one unread message to the badge over tv_badge_host_stub, capped at 9, so a tenth unread
     * message still shows 9.
     */
    private void increase_unread_badge_count() {
        TextView tv_badge_host = (TextView) findViewById(R.id.tv_badge_host_stub);
        unread_message_count += 1;
        if (unread_message_count > 9)
            unread_message_count = 9;

        if (badge_unread == null) {
            badge_unread = new BadgeView(CallActivity.this, tv_badge_host);
        }

        badge_unread.setText(Integer.toString(unread_message_count));
        badge_unread.show();

    }

    /**
     * Resets the count and drops the badge; the next unread message creates a new one.
     */
    private void clear_unread_badge_count() {
        unread_message_count = 0;
        if (badge_unread != null) {
            badge_unread.hide();
            badge_unread = null;
        }
    }

    /**
     * Which panel is in front: map, video or chat.
     */
    private enum ActiveView {
        MAP, VIDEO, CHAT
    }

    /**
     * Routes audio by proximity. A reading above 0, nothing near, turns the speaker on, or off
     * when MyApplication.isHeadPhone reports true; a reading of 0, device at the ear, turns it
     * off. toggleHandFree runs only when the state has to change. After the call has ended, any
     * reading stops the wake lock service.
     */
    private class MySensorEventListener implements SensorEventListener {
        @Override
        public void onSensorChanged(SensorEvent event) {

            final float distance = event.values[0];
            lastEvent = event;
            if (distance > 0.0) { // 遠離感應器
                if (MyApplication.isHeadPhone()) {
                    if (isHandFree) {
                        toggleHandFree();
                    }
                } else {
                    if (!isHandFree) {
                        toggleHandFree();
                    }
                }
                if (isCallEnd) {
                    stopWakeLockService();
                }
            } else { // 接近感應器
                if (isHandFree) {
                    toggleHandFree();
                }
                if (isCallEnd) {
                    stopWakeLockService();
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }

    /**
     * Unregisters the proximity listener, when the device has that sensor, and stops
     * WakeLockService; onResume starts both again.
     */
    public void stopWakeLockService() {
        if (mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null) {
            mSensorManager.unregisterListener(mSensorListener);
        }
        this.stopService(new Intent(this, WakeLockService.class));
    }

    /**
     * Ends the call without asking when one is running, otherwise closes the screen; in both cases
     * the audio mode goes back to normal.
     */
    public void onBtnHangUpClicked(View view) {
        try {
            if (sipLib.isInCall()) {
                onCallEnd();
                sipLib.endCall();
                ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
            } else {
                ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
                this.finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same steps as onBtnHangUpClicked.
     */
    public void toTextRecordView() {
        try {
            if (sipLib.isInCall()) {
                onCallEnd();
                sipLib.endCall();
                ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
            } else {
                ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
                this.finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Time as HH:mm with leading zeros, so 9:05 gives 09:05; used as the timestamp of each chat
     * entry.
     */
    private String getTime() {
        Calendar c = Calendar.getInstance();
        int	hour = c.get(Calendar.HOUR_OF_DAY);
        int minutes = c.get(Calendar.MINUTE);
        String hour_str = hour<10 ? "0" + hour : "" + hour;
        String minute_str = minutes<10? "0" + minutes : "" + minutes;
        return hour_str + ":" + minute_str;
    }

    /**
     * Shows the bars without touching the auto-hide timer.
     */
    private void showBar() {

        layout_vedio_map_wrapper.setVisibility(View.VISIBLE);
        layout_bottom.setVisibility(View.VISIBLE);
        setBarVisibility(View.VISIBLE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only touches no child view consumed reach here; a press brings back the controls in the
        // video view.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                enableFuncView(null);
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * In the video view, shows the bars and the camera controls (video calls only) and restarts
     * the 5 s auto-hide timer; in the map or chat view it does nothing.
     */
    public void enableFuncView(View view) {
        if (current_active_view == ActiveView.VIDEO) {
            layout_vedio_map_wrapper.setVisibility(View.VISIBLE);
            layout_bottom.setVisibility(View.VISIBLE);
            setBarVisibility(View.VISIBLE);
            ll_enableFunc.setVisibility(View.GONE);
            if (!isVoiceOnly) {
                cam_function.setVisibility(View.VISIBLE);
            }
            if (threads != null) {
                threads.interrupt();
            }
            threads = new ShowBtnThread();
            threads.start();
        }
    }

    /**
     * Width in pixels of the default display.
     */
    private int getScreenWidth() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    /**
     * Context stored by the latest onCreate; null before any onCreate has run.
     */
    public static Context getAppContext() {
        return context;
    }

    /**
     * Ends the call first, hands the exception to the handler that was the default before any
     * MyUncaughtHandler (it reports the crash), then kills the process.
     */
    public class MyUncaughtHandler implements Thread.UncaughtExceptionHandler {
        /**
         * Each onCreate installs a new handler, so an existing MyUncaughtHandler is unwrapped to
         * its saved handler; the chain never nests and the saved handler is the one in place
         * before the first of them.
         */
        private final Thread.UncaughtExceptionHandler defaultHandler =
                Thread.getDefaultUncaughtExceptionHandler() instanceof MyUncaughtHandler
                        ? ((MyUncaughtHandler) Thread.getDefaultUncaughtExceptionHandler()).defaultHandler
                        : Thread.getDefaultUncaughtExceptionHandler();

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {

            if (sipLib != null) {
                sipLib.endCall();
            }
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(thread, ex);
            }
            // The process is killed whether or not a previous handler existed.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }
    /**
     * Set from the testmode extra; only switches on the watermark.
     */
    private boolean isTesting;

    //pause/resume call
    private boolean callAccepted;

    /**
     * Hands the call to the library; used on the first StreamsRunning and on each Paused.
     */
    public void pauseOrResumeCall(Call call) {
        sipLib.pauseOrResumeCall(call);
    }

    private void setMute() {
        // muting is applied per call in setMute(Call)
    }

    /**
     * Applies MapActivity.mute to the call's speaker; onCallStateChanged calls this at every state
     * except End and CallEnd, so the setting is applied again each time.
     */
    private void setMute(Call call) {
        if (MapActivity.mute == true) {
            try {
                call.setSpeakerMuted(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            call.setSpeakerMuted(false);
        }
    }

    // ====== Overlay warning feature methods ======

    private void initOverlayWarningBanner() {
        // Builds the hidden warning banner in code and adds it last to the content frame with top
        // gravity, so it draws over the layout from setContentView; a failure is logged and leaves
        // the banner unattached.
        try {
            overlayWarningBanner = new TextView(this);
            overlayWarningBanner.setText(R.string.overlay_call_warning);
            // Opaque red given as ARGB.
            overlayWarningBanner.setBackgroundColor(0xFFFF6B6B); // red background
            overlayWarningBanner.setTextColor(Color.WHITE);
            overlayWarningBanner.setPadding(20, 10, 20, 10);
            overlayWarningBanner.setGravity(Gravity.CENTER);
            overlayWarningBanner.setVisibility(View.GONE);

            // add banner at top of the content layout
            View rootView = findViewById(android.R.id.content);
            if (rootView instanceof ViewGroup) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.TOP;
                ((ViewGroup) rootView).addView(overlayWarningBanner, params);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to init overlay warning banner", e);
        }
    }

    /**
     * Posts to the UI thread so the detector may call from any thread; the banner stays until
     * stopOverlayMonitoring hides it.
     */
    private void showOverlayWarningBanner() {
        if (overlayWarningBanner != null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    overlayWarningBanner.setVisibility(View.VISIBLE);
                    Log.w(TAG, "Screen overlay warning banner shown during call");
                }
            });
        }
    }

    private void hideOverlayWarningBanner() {
        if (overlayWarningBanner != null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    overlayWarningBanner.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Creates the handler and runnable once and reuses them; each run posts itself again after
     * OVERLAY_CHECK_INTERVAL ms, 2 s, until stopOverlayMonitoring removes it.
     */
    private void startOverlayMonitoring() {
        if (overlayCheckHandler == null) {
            overlayCheckHandler = new Handler();
        }

        if (overlayCheckRunnable == null) {
            overlayCheckRunnable = new Runnable() {
                @Override
                public void run() {
                    // keep the monitoring loop alive
                    overlayCheckHandler.postDelayed(this, OVERLAY_CHECK_INTERVAL);
                }
            };
        }

        overlayCheckHandler.post(overlayCheckRunnable);
        Log.d(TAG, "Screen overlay monitoring started");
    }

    /**
     * Removes the pending run and hides the banner; called from onPause and onDestroy.
     */
    private void stopOverlayMonitoring() {
        if (overlayCheckHandler != null && overlayCheckRunnable != null) {
            overlayCheckHandler.removeCallbacks(overlayCheckRunnable);
            Log.d(TAG, "Screen overlay monitoring stopped");
        }
        // also hide the warning banner
        hideOverlayWarningBanner();
    }

    /**
     * The remaining CoreListener callbacks are required by the interface and do nothing here; only
     * onCallStateChanged and onMessageReceived act on core events.
     */
    @Override
    public void onAccountAdded(Core lc, Account account) {

    }

    @Override
    public void onAccountRegistrationStateChanged(Core lc, Account account, RegistrationState state, String message) {

    }

    @Override
    public void onAccountRemoved(Core lc, Account account) {

    }

    @Override
    public void onAudioDeviceChanged(Core core, AudioDevice audioDevice) {

    }

    @Override
    public void onAudioDevicesListUpdated(Core core) {

    }

    @Override
    public void onAuthenticationRequested(Core core, AuthInfo authInfo, AuthMethod authMethod) {

    }

    @Override
    public void onBuddyInfoUpdated(Core core, Friend friend) {

    }

    @Override
    public void onCallCreated(Core core, Call call) {

    }

    @Override
    public void onCallEncryptionChanged(Core core, Call call, boolean mediaEncryptionEnabled, String authenticationToken) {

    }

    @Override
    public void onCallGoclearAckSent(Core core, Call call) {

    }

    @Override
    public void onCallIdUpdated(Core core, String previousCallId, String currentCallId) {

    }

    @Override
    public void onCallLogUpdated(Core core, CallLog callLog) {

    }

    @Override
    public void onCallReceiveMasterKeyChanged(Core core, Call call, String masterKey) {

    }

    @Override
    public void onCallSendMasterKeyChanged(Core core, Call call, String masterKey) {

    }

    @Override
    public void onCallStatsUpdated(Core core, Call call, CallStats callStats) {

    }

    @Override
    public void onChatRoomEphemeralMessageDeleted(Core core, ChatRoom chatRoom) {

    }

    @Override
    public void onChatRoomRead(Core core, ChatRoom chatRoom) {

    }

    @Override
    public void onChatRoomSessionStateChanged(Core core, ChatRoom chatRoom, Call.State state, String message) {

    }

    @Override
    public void onChatRoomStateChanged(Core core, ChatRoom chatRoom, ChatRoom.State state) {

    }

    @Override
    public void onChatRoomSubjectChanged(Core core, ChatRoom chatRoom) {

    }

    @Override
    public void onConferenceInfoReceived(Core core, ConferenceInfo conferenceInfo) {

    }

    @Override
    public void onConferenceStateChanged(Core core, Conference conference, Conference.State state) {

    }

    @Override
    public void onConfiguringStatus(Core core, ConfiguringState configuringState, String message) {

    }

    @Override
    public void onDefaultAccountChanged(Core core, Account account) {

    }

    @Override
    public void onDtmfReceived(Core core, Call call, int dtmf) {

    }

    @Override
    public void onEcCalibrationAudioInit(Core core) {

    }

    @Override
    public void onEcCalibrationAudioUninit(Core core) {

    }

    @Override
    public void onEcCalibrationResult(Core core, EcCalibratorStatus status, int delayMs) {

    }

    @Override
    public void onFirstCallStarted(Core core) {

    }

    @Override
    public void onFriendListCreated(Core core, FriendList friendList) {

    }

    @Override
    public void onFriendListRemoved(Core core, FriendList friendList) {

    }

    @Override
    public void onGlobalStateChanged(Core core, GlobalState state, String message) {

    }

    @Override
    public void onImeeUserRegistration(Core core, boolean status, String userId, String info) {

    }

    /**
     * INFO arriving from the far end is ignored; this screen only sends INFO.
     */
    @Override
    public void onInfoReceived(Core core, Call call, InfoMessage infoMessage) {

    }

    @Override
    public void onIsComposingReceived(Core core, ChatRoom chatRoom) {

    }

    @Override
    public void onLastCallEnded(Core core) {

    }

    @Override
    public void onLogCollectionUploadProgressIndication(Core core, int offset, int total) {

    }

    @Override
    public void onLogCollectionUploadStateChanged(Core core, Core.LogCollectionUploadState state, String info) {

    }

    @Override
    public void onMessageReceivedUnableDecrypt(Core core, ChatRoom chatRoom, ChatMessage chatMessage) {

    }

    @Override
    public void onMessageSent(Core core, ChatRoom chatRoom, ChatMessage chatMessage) {

    }

    @Override
    public void onMessageWaitingIndicationChanged(Core core, Event event, MessageWaitingIndication messageWaitingIndication) {

    }

    /**
     * Chat arrives through onMessageReceived, one message at a time; this batched form does
     * nothing.
     */
    @Override
    public void onMessagesReceived(Core core, ChatRoom chatRoom, ChatMessage[] chatMessages) {

    }

    @Override
    public void onNetworkReachable(Core core, boolean reachable) {

    }

    @Override
    public void onNewAlertTriggered(Core core, Alert alert) {

    }

    @Override
    public void onNewMessageReaction(Core core, ChatRoom chatRoom, ChatMessage chatMessage, ChatMessageReaction chatMessageReaction) {

    }

    @Override
    public void onNewSubscriptionRequested(Core core, Friend friend, String url) {

    }

    @Override
    public void onNotifyPresenceReceived(Core core, Friend friend) {

    }

    @Override
    public void onNotifyPresenceReceivedForUriOrTel(Core core, Friend friend, String uriOrTel, PresenceModel presenceModel) {

    }

    @Override
    public void onNotifyReceived(Core core, Event event, String notifiedEvent, Content content) {

    }

    @Override
    public void onNotifySent(Core core, Event event, Content content) {

    }

    @Override
    public void onPreviewDisplayErrorOccurred(Core core, int errorCode) {

    }

    @Override
    public void onPublishReceived(Core core, Event event, String publishEvent, Content content) {

    }

    @Override
    public void onPublishStateChanged(Core core, Event event, PublishState state) {

    }

    @Override
    public void onPushNotificationReceived(Core core, String payload) {

    }

    @Override
    public void onQrcodeFound(Core core, String result) {

    }

    @Override
    public void onReactionRemoved(Core core, ChatRoom chatRoom, ChatMessage chatMessage, Address address) {

    }

    @Override
    public void onReferReceived(Core core, String referTo) {

    }

    @Override
    public void onRegistrationStateChanged(Core lc, ProxyConfig cfg, RegistrationState state, String message) {

    }

    @Override
    public void onRemainingNumberOfFileTransferChanged(Core core, int downloadCount, int uploadCount) {

    }

    @Override
    public void onSnapshotTaken(Core core, String filePath) {

    }

    @Override
    public void onSubscribeReceived(Core core, Event event, String subscribeEvent, Content content) {

    }

    @Override
    public void onSubscriptionStateChanged(Core core, Event event, SubscriptionState state) {

    }

    @Override
    public void onTransferStateChanged(Core core, Call call, Call.State state) {

    }

    @Override
    public void onVersionUpdateCheckResultReceived(Core core, VersionUpdateCheckResult versionUpdateCheckResult, String version, String url) {

    }

}
