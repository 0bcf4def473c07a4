/*
 * Wraps one Linphone Core in a lazily created singleton that places SIP audio/video calls to the
 * server held in Const, sends in-call text and SIP INFO, and keeps a city-code table and a
 * canned-message list in the default SharedPreferences. init() stores the Context, builds and
 * starts the core once, and loads the default tables. A Timer posts core.iterate() to the main
 * thread every 20 ms, and that polling is what drives the core and its callbacks into this class.
 * Chat messages from the server's domain replace either table when their revision changes. Static
 * fields call, nowCall and nowMakeCallUri are shared call state, and release() stops the core and
 * clears the singleton so init() can start over.
 */
package tw.com.zaldavan;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.TextureView;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.linphone.core.Account;
import org.linphone.core.AccountParams;
import org.linphone.core.Address;
import org.linphone.core.Alert;
import org.linphone.core.AudioDevice;
import org.linphone.core.AuthInfo;
import org.linphone.core.AuthMethod;
import org.linphone.core.Buffer;
import org.linphone.core.Call;
import org.linphone.core.CallLog;
import org.linphone.core.CallParams;
import org.linphone.core.CallStats;
import org.linphone.core.ChatMessage;
import org.linphone.core.ChatMessageListener;
import org.linphone.core.ChatMessageReaction;
import org.linphone.core.ChatRoom;
import org.linphone.core.Conference;
import org.linphone.core.ConferenceInfo;
import org.linphone.core.ConfiguringState;
import org.linphone.core.Content;
import org.linphone.core.Core;
import org.linphone.core.CoreException;
import org.linphone.core.CoreListener;
import org.linphone.core.EcCalibratorStatus;
import org.linphone.core.Event;
import org.linphone.core.Factory;
import org.linphone.core.Friend;
import org.linphone.core.FriendList;
import org.linphone.core.GlobalState;
import org.linphone.core.InfoMessage;
import org.linphone.core.LogCollectionState;
import org.linphone.core.MediaEncryption;
import org.linphone.core.MessageWaitingIndication;
import org.linphone.core.ParticipantImdnState;
import org.linphone.core.PayloadType;
import org.linphone.core.PresenceModel;
import org.linphone.core.ProxyConfig;
import org.linphone.core.PublishState;
import org.linphone.core.RegistrationState;
import org.linphone.core.SubscriptionState;
import org.linphone.core.TransportType;
import org.linphone.core.Transports;
import org.linphone.core.VersionUpdateCheckResult;
import org.linphone.core.VideoDefinition;
import org.linphone.mediastream.Log;
import org.linphone.mediastream.video.AndroidVideoWindowImpl;

/**
 * Registers itself as the core listener in startLinphone and as the listener of every chat message
 * sent by startChatRoom, so both callback sets land on the single instance.
 */
public class SipLib implements CoreListener, ChatMessageListener {

    private static final String TAG = "SipLib";

    /**
     * Created only by getInstance and reset to null by release; getLc and the static helpers all
     * reach the core through it.
     */
    private static SipLib instance;
    private String tag = "SipLib";

    /**
     * Set only while null, so the first Context passed to init is kept until release clears it.
     * getInstance refuses to build the singleton without it.
     */
    private static Context context;

    /**
     * Drives the 20 ms iteration posts; release cancels it, which stops new posts but not posts
     * already queued on the main thread.
     */
    private static Timer mTimer;

    // 全域變數，可從任何activity或service取用
    public static Call call;

    /**
     * Stays null until startLinphone reaches createCore; if that call throws, getLc returns null
     * and every caller that dereferences it fails.
     */
    private Core lc;

    // 格式為 城市代碼:SIP號碼:城市名稱
    private String defaultSipTable[] = {
            "01:11001:台北市","02:11002:高雄市","03:11003:基隆市","04:11004:新竹市","05:11005:台中市",
            "06:11006:嘉義市","07:11007:台南市","08:11008:新北市","09:11009:桃園市","10:11010:新竹縣",
            "11:11011:苗栗縣","13:11013:彰化縣","14:11014:南投縣","15:11015:雲林縣","16:11016:嘉義縣",
            "19:11019:屏東縣","20:11020:宜蘭縣","21:11021:花蓮縣","22:11022:台東縣","23:11023:澎湖縣",
            "24:11024:連江縣","25:11025:金門縣","01:11001:Taipei City"

    };

    /**
     * Cleared at the end of the first successful pass through startLinphone so that block runs
     * only once per instance.
     */
    public boolean initSendSysMsg = true;

    /**
     * Written by makeCall as sip:number@server:port and reset to an empty string by endCall and by
     * onCallStateChanged on End or Error; sendMessage uses it as the chat target.
     */
    public static String nowMakeCallUri;
    /**
     * Guards init against building a second core; release sets it back to false in its finally
     * block.
     */
    public static boolean isStartLinphone = false;
    /**
     * Only a snapshot: setCall copies the current call into it and getCall returns it, so it can
     * be stale or null while the core's current call differs.
     */
    public static Call nowCall;
    private static boolean showLog;
    /**
     * Index into the core's video device list, shared by switchCamera and
     * resetCameraFromPreferences; 0 is the first device.
     */
    private static int camaraNow = 0;

    // 0~f 對應到 qaz1ws2xedc3rfvt 的字元表
    private static final Map<Character, Character> charMap = new HashMap<>();

    static {
        String hexChars = "0123456789abcdef";
        String mappedChars = "qaz1ws2xedc3rfvt";
        for (int i = 0; i < hexChars.length(); i++) {
            charMap.put(hexChars.charAt(i), mappedChars.charAt(i));
        }
    }


    /**
     * Read by makeCall to decide whether to write its debug lines.
     */
    public static boolean isShowLog() {
        return showLog;
    }

    public static void setShowLog(boolean showLog) {
        SipLib.showLog = showLog;
    }
    /**
     * Private so the only way to get an instance is getInstance, which checks that init stored a
     * Context first.
     */
    private SipLib() {
    }

    /**
     * 啟動 Linphone Lib
     */
    public static void init(Context context) {
        // A later call with another Context does not replace the stored one, but the preference
        // reads below use the parameter, not the stored field.
        if (SipLib.context == null)
            SipLib.context = context;

        // getInstance must run before startLinphone because startLinphone reaches the core through
        // getLc(), which goes through the singleton.
        if (!isStartLinphone) {
            isStartLinphone = true;
            SipLib sipLib = getInstance();
            sipLib.startLinphone(SipLib.context);
        }

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        String revision = prefs.getString("revision", "");

        // "revision" is written only by parseSipTable, and initSipTable does not write it, so the
        // built-in city table is rewritten on every init until a server table has been stored.
        if (revision.equals("")) {
            try {
                // instance is always non-null here because getInstance ran either now or on an
                // earlier init; parse errors are swallowed and leave preferences untouched.
                instance.initSipTable();
            } catch (Exception e) {
            }
        }
        try {
            // Runs on every init, but parseSipCanMessageTable returns early when "can_revision"
            // already equals the part before "||", so the built-in messages are written only once;
            // the text after it splits on "|" into five entries, stored as CAN_1 to CAN_5 with
            // can_count 5.
            instance.parseSipCanMessageTable("20160304||我受傷了|這裡有車禍|這裡有火災|需要叫救護車|我很危險，無法發出聲音");
        } catch (Exception e) {}

    }

    /**
     * Any exception in this body is caught at the end, so a failure partway leaves lc partly
     * configured while isStartLinphone stays true and init will not retry until release.
     */
    private synchronized void startLinphone(Context context) {
        try {
            Factory.instance().setDebugMode(true, "Linphone");

            // No config or factory-config paths are passed, so every setting comes from the calls
            // that follow.
            lc = Factory.instance().createCore(null, null, context);

            lc.setMicGainDb(1);
            lc.setPlaybackGainDb(1);

            // 關閉log收集
            lc.enableLogCollection(LogCollectionState.Disabled);

            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                String version = pInfo.versionName;
                if(version == null) {
                    version = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
                }
                // The version read above is not part of the user agent; the version argument
                // passed is an empty string.
                lc.setUserAgent("NPASipPhone-Android", "");

            } catch (PackageManager.NameNotFoundException e) {

            }
            lc.setIpv6Enabled(false);
            // A null ring path means the core plays no ringtone file for incoming calls.
            lc.setRing(null);

            lc.enableChat();
            lc.setVideoPreviewEnabled(true);
            lc.setVideoCaptureEnabled(true);
            lc.setVideoDisplayEnabled(true);

            Transports t = lc.getTransports();
            // Setting -1 on both UDP and TCP lets the library pick the local ports instead of
            // binding fixed ones.
            t.setUdpPort(-1);
            t.setTcpPort(-1);
            lc.setTransports(t);
            // CIF is 352x288; width and height are set again explicitly, and 10 fps keeps the
            // outgoing video stream small.
            VideoDefinition definition = Factory.instance().createVideoDefinitionFromName("cif");
            definition.setWidth(352);
            definition.setHeight(288);
            lc.setPreferredVideoDefinition(definition);
            lc.setPreferredFramerate(10);

            // 初始化 LinphoneCore Accounts
            try {
                // Account setup failures are swallowed so the scheduler and listener below are
                // still set up even when the server address is unusable.
                initFromConf(lc);
            } catch (Exception e1) {
            }

            // 每20ms iterate一次，在主執行緒上執行：core 不是 thread-safe，畫面也在主執行緒呼叫它
            final Core core = lc;
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            final Runnable iterate = new Runnable() {
                @Override
                public void run() {
                    core.iterate();
                    // Re-applied on every 20 ms tick, so any other code that turns keep-alive off
                    // is overridden within one tick.
                    core.setKeepAliveEnabled(true);
                }
            };
            TimerTask lTask = new TimerTask() {
                @Override
                public void run() {
                    if (core != null) {
                        // The timer thread only posts; core.iterate() itself always runs on the
                        // main looper, so if the main thread stalls the posts queue up and run
                        // back to back.
                        mainHandler.post(iterate);
                    }
                }
            };
            mTimer = new Timer("Linphone scheduler");
            // scheduleAtFixedRate with delay 0 and period 20 ms gives about 50 iterate posts per
            // second, starting before the core is started below.
            mTimer.scheduleAtFixedRate(lTask, 0, 20);

            // Selects device 0, which throws when the core reports no video devices; the outer
            // catch then skips addListener, start and setCodec.
            resetCameraFromPreferences();
            // The listener is attached before start() so callbacks raised during startup are not
            // missed.
            lc.addListener(this);
            lc.start();

            // Only reads the stored revisions and clears the flag; nothing is sent from here.
            if (initSendSysMsg) {
                SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(SipLib.context);

                String revision = prefs.getString("revision", "0");
                String can_revision = prefs.getString("can_revision", "0");

                initSendSysMsg = false;
            }
            // Runs after start() so the payload lists are already populated by the core.
            setCodec();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Narrows each media type to a one-element array: audio to the G729 entry, video to the H264
     * entry. When several entries share the mime type, the last one scanned wins; when none
     * matches, the single slot stays null and that array is what is handed to the core.
     */
    public void setCodec() {
        Core lcore = getLc();

        // 1. Audio Codec 設定
        final PayloadType[] audioCodecs = lcore.getAudioPayloadTypes();
        final PayloadType[] audioCodecs4G729 = new PayloadType[1];

        for (PayloadType audioCodec : audioCodecs) {
            try {
                final String mimeType = audioCodec.getMimeType();

                if ("G729".equals(mimeType)) {
                    audioCodecs4G729[0] = audioCodec;
                }

            } catch (Exception e) {

            }
        }

        lcore.setAudioPayloadTypes(audioCodecs4G729);

        // 2. Video Codec 設定
        final PayloadType[] videoCodecs = lcore.getVideoPayloadTypes();
        final PayloadType[] videoCodecs4H264 = new PayloadType[1];
        for (PayloadType videoCodec : videoCodecs) {
            try {
                final String mimeType = videoCodec.getMimeType();

                if ("H264".equals(mimeType)) {
                    videoCodecs4H264[0] = videoCodec;
                }

            } catch (Exception e) {

            }
        }

        lcore.setVideoPayloadTypes(videoCodecs4H264);

    }

    /**
     * Called from startLinphone before the scheduler exists; account setup runs first so the video
     * and network settings apply to a core that already has its proxy config.
     */
    public void initFromConf(Core lc) throws CoreException {
        initAccounts(lc);
        lc.setVideoPreviewEnabled(true);
        lc.setVideoCaptureEnabled(true);
        lc.setVideoDisplayEnabled(true);
        lc.setVideoSourceReuseEnabled(true);

        // Marks the network as reachable without checking, which lets the core attempt
        // registration at once.
        lc.setNetworkReachable(true);
        try {
            // The in-call timeout is in seconds: 1800 s is 30 minutes, the same value sent as
            // Session-Expires in makeCall.
            lc.setInCallTimeout(1800);
        } catch (Exception e) {
        }
    }

    void initMediaEncryption(Core lc) {
        // 不加密
        lc.setMediaEncryption(MediaEncryption.None);
    }

    private void initAccountsNewTest(Core lc) throws CoreException {

        lc.clearAllAuthInfo();
        lc.clearAccounts();
        String id = getUniqueID();
        String domain = Const.SIP_SERVER_ADDR;
        String identity = "sip:" + id + "@" + domain;
        String proxy = "sip:" + domain;

        Address proxyAddr = Factory.instance().createAddress(proxy);
        Address identityAddr = Factory.instance().createAddress(identity);
        proxyAddr.setPort(5080);
        proxyAddr.setTransport(TransportType.Udp);

        AccountParams accountParams = lc.createAccountParams();
        accountParams.setIdentityAddress(identityAddr);
        accountParams.setServerAddress(proxyAddr);
        accountParams.setRegisterEnabled(true);

        String userId = id;
        String password = "0000";
        String dom = Const.SIP_SERVER_ADDR;

        AuthInfo lAuthInfo = Factory.instance().createAuthInfo(userId, null, password, null, null, dom);
        lc.addAuthInfo(lAuthInfo);

        Account account = lc.createAccount(accountParams);
        lc.setDefaultAccount(account);
        lc.setPrimaryContact(identity);

        lc.setMaxCalls(1);

    }

    /**
     * Rebuilds the only proxy config from getUniqueID and Const.SIP_SERVER_ADDR; with a server
     * "host" and id "abc" the identity is sip:abc@host and the server address becomes the host URI
     * with port 5080 and UDP transport.
     */
    private void initAccounts(Core lc) throws CoreException {
        lc.clearAllAuthInfo();
        // Earlier auth data and proxy configs are cleared first so repeated calls never leave two
        // accounts behind.
        lc.clearProxyConfig();
        String id = getUniqueID();
        String domain = Const.SIP_SERVER_ADDR;
        String identity = "sip:" + id + "@" + domain;
        String proxy = "sip:" + domain;

        Address proxyAddr = Factory.instance().createAddress(proxy);
        Address identityAddr = Factory.instance().createAddress(identity);
        proxyAddr.setPort(5080);
        proxyAddr.setTransport(TransportType.Udp);

        ProxyConfig proxyCfg = lc.createProxyConfig();
        proxyCfg.setIdentityAddress(identityAddr);
        // asStringUriOnly keeps the port and transport parameter set above, so they reach the
        // proxy config as part of the server URI.
        proxyCfg.setServerAddr(proxyAddr.asStringUriOnly());

        lc.addProxyConfig(proxyCfg);
        lc.setDefaultProxyConfig(proxyCfg);

        lc.setPrimaryContact(identity);

        // Limits the core to one call at a time.
        lc.setMaxCalls(1);
    }

	/* 暫停/恢復通話 */
    public void pauseOrResumeCall(Call call) {
        Core lc = getLc();
        // Only the core's current call is paused; a call already in Paused state is resumed; any
        // other call or null is left alone.
        if (call != null && getCurrentCall() == call) {
            call.pause();
        } else if (call != null && call.getState() == Call.State.Paused) {
            call.resume();
        }
    }

    /**
     * 取得LinphoneCore實例
     */
    public static final synchronized Core getLc() {
        // Goes through getInstance, so it throws the Error raised there if init has not stored a
        // Context, and returns null if core creation failed.
        return getInstance().lc;
    }

    /**
     * 即時文字部分
     *
     * @throws CoreException
     */
    public void startChatRoom(String number, String msg) throws CoreException {
        Core lc = getLc();
        if (lc != null && !lc.isNetworkReachable()) {
            // 實作網路無法連接時要處理的代碼
        }

        try {
            // interpretUrl turns a bare number or a full sip: URI into an Address using the
            // default account's domain when none is given.
            Address address = lc.interpretUrl(number);

            lc.enableChat();
            ChatRoom room = lc.getChatRoom(address);

            // An empty message opens the chat room without sending anything.
            if (!"".equals(msg)) {
                ChatMessage c = room.createMessage(msg);
                // The message listener is this instance, whose message callbacks are empty, so
                // delivery state is not tracked.
                c.addListener(this);
                c.send();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Always selects index 0 and also resets camaraNow, so the next switchCamera starts from the
     * second device.
     */
    private void resetCameraFromPreferences() {
        // 將camera拉回第一個裝置
        camaraNow = 0;
        final Core lCore = getLc();
        lCore.setVideoDevice(lCore.getVideoDevicesList()[camaraNow]);
    }

    /**
     * Requires a prior init: without a stored Context getLc throws an Error, which the
     * RuntimeException catch does not handle.
     */
    public static void release() {
        Core lc = getLc();
        try {
            mTimer.cancel();
            lc.clearAllAuthInfo();
            lc.clearCallLogs();
            lc.clearProxyConfig();
            lc.stop();
            // Reached only when every call above succeeded; after an exception the old Context
            // stays stored and the next init keeps it.
            context = null;
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally  {
            // Runs even after a failure so the next init always builds a fresh singleton and core.
            instance = null;
            isStartLinphone = false;
        }
    }

    /**
     * Writes the built-in city table with the same rules as parseSipTable but does not store a
     * revision. Each entry "code:sip:name" sets SIP_code to the SIP number and appends code and
     * name to two comma lists, e.g. "05:11005:X" gives SIP_05=11005, CityCode gains "05," and
     * CityName gains "X,". The table repeats code 01 with a second name, so SIP_01 is written
     * twice with the same value and both names appear in CityName against 01.
     */
    private void initSipTable() throws Exception {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        Map<String, String> ctable = new HashMap<String, String>();
        String cityNameList = "";
        String cityCodeList = "";
        for (String item : defaultSipTable) {
            String keyValues[] = item.split(":");
            // A two-part entry "code:name" stores an empty SIP number and takes the name from
            // index 1.
            if (keyValues.length == 2) {
                editor.putString("SIP_" + keyValues[0], "");
                ctable.put(keyValues[1], keyValues[0]);

                cityCodeList += keyValues[0] + ",";
                cityNameList += keyValues[1] + ",";
            } else if (keyValues.length == 3) {
                editor.putString("SIP_" + keyValues[0], keyValues[1]);
                ctable.put(keyValues[2], keyValues[0]);

                cityCodeList += keyValues[0] + ",";
                cityNameList += keyValues[2] + ",";
            } else {
                // Any other shape aborts before commit, so no part of the table is stored.
                throw new Exception("Parse default sip table error");
            }
        }
        editor.putString("CityCode", cityCodeList);
        editor.putString("CityName", cityNameList);
        // commit writes synchronously, so the lists are readable as soon as init continues.
        editor.commit();
    }

    /**
     * Not synchronized: two threads calling it at once before init finishes could each build an
     * instance, so it is expected to be called from one thread.
     */
    public static SipLib getInstance() {
        if (instance == null) {

            if (context == null) {
                throw new Error("Should call SipLib.init(context) first.");
            }
            instance = new SipLib();
        }
        return instance;
    }

    /**
     * The listener is added alongside this instance's own, and the core is started again
     * afterwards, as the comment below requires.
     */
    public void addListener(CoreListener listener) {
        getLc().addListener(listener);
        // 加入listener以後再呼叫start
        getLc().start();
    }

    public void removeListener(CoreListener listener) {
        getLc().removeListener(listener);
    }

    public void terminateAllCalls() {
        getLc().terminateAllCalls();
    }

    public void setDeviceRotation(int deviceRotation) {
        Core lc = getLc();
        lc.setDeviceRotation(deviceRotation);
    }

    public void setVideoWindow(AndroidVideoWindowImpl view) {
        Core lc = getLc();
        // Both setVideoWindow overloads hand the view to the core as the native window for remote
        // video; the core draws into whichever was set last.
        lc.setNativeVideoWindowId(view);
    }

    public void setPreviewWindow(TextureView previewSurface) {
        Core lc = getLc();
        lc.setNativePreviewWindowId(previewSurface);
    }

    public Object getNativePreviewWindowId() {
        return getLc().getNativePreviewWindowId();
    }

    public void setVideoWindow(TextureView videoSurface) {
        Core lc = getLc();
        lc.setNativeVideoWindowId(videoSurface);
    }

    public Object getNativeVideoWindowId() {
        return getLc().getNativeVideoWindowId();
    }

    public Call getCurrentCall() {
        return getLc().getCurrentCall();
    }

    /**
     * Steps to the next device, wrapping with modulo, and steps once more past a device whose name
     * starts with "StaticImage". With devices [A, B, StaticImage] and camaraNow 1, it moves to 2,
     * sees the static source and lands on 0. Only one static entry is skipped, so two adjacent
     * ones can still be selected.
     */
    public void switchCamera(TextureView previewSurface) {
        try {
            Core lCore = getLc();
            String[] videoDevicesList = lCore.getVideoDevicesList();
            if (videoDevicesList != null && videoDevicesList.length != 0) {
                camaraNow = (camaraNow + 1) % videoDevicesList.length;
                // 如果拉來的camera是靜態圖片camera的話，再往下拉一次
                if(videoDevicesList[camaraNow].startsWith("StaticImage")) {
                    camaraNow = (camaraNow + 1) % videoDevicesList.length;
                }

                lCore.setVideoDevice(videoDevicesList[camaraNow]);
            }
        } catch (ArithmeticException ae) {
        }
    }

    public Call getNowCall() {
        Core lc = getLc();
        // Also overwrites the shared static call, which other screens read.
        call = lc.getCurrentCall();
        return call;
    }

    public boolean isInCall() {
        Core lc = getLc();
        // Side effect: refreshes the shared static call from the core, setting it to null when no
        // call is active.
        call = lc.getCurrentCall();
        if (call != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Rotates the string by moving the second half to the front, then swaps each adjacent pair of
     * characters. For "abcdef": mid 3 gives "defabc", pairs de, fa, bc swap to "edafcb". For
     * "abcde": mid 2 gives "cdeab", pairs cd and ea swap to "dcae" and the unpaired last "b" is
     * appended, giving "dcaeb". Null or empty input throws IllegalArgumentException.
     */
    public String transformString(String input) {
        if (input == null || input.isEmpty()) {
            throw new IllegalArgumentException("Input string cannot be null or empty.");
        }

        // 1. 取得前半字串與後半字串
        int mid = input.length() / 2;

        String firstHalf = input.substring(0, mid);
        String secondHalf = input.substring(mid);

        // 2. 將後半字串放在前面
        String reversedInput = secondHalf + firstHalf;

        // 3. 每兩個字元互換位置
        StringBuilder transformed = new StringBuilder();
        for (int i = 0; i < reversedInput.length()-1; i+=2) {
            char current = reversedInput.charAt(i);
            char next = reversedInput.charAt(i + 1);
            transformed.append(next).append(current);
        }

        // 4. 如果原字串為奇數字，最後一個字符就原封不動
        if (reversedInput.length() % 2 != 0) {
            transformed.append(reversedInput.charAt(reversedInput.length() - 1));
        }

        return transformed.toString();
    }

    // 以ANDROID_ID產生sip帳號，失敗時改用mac address或device id
    public String getUniqueID() {
        try {

            // A null ANDROID_ID makes transformString throw, which is caught here and falls
            // through to the MAC address path.
            String androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // The result becomes the SIP user name in initAccounts, so it must be the same on
            // every run for the device to keep the same account.
            return transformString(androidID);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Colons are removed so the MAC address can be used as a SIP user part.
        String tmp = Utils.getMACAddress(null).replaceAll(":", "");
        if(tmp.equals("")) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            tmp = tm.getDeviceId();
            // The device ID is cut to its first 20 characters.
            if(tmp.length() > 20) {
                tmp = tmp.substring(0, 20);
            }
        }
        return tmp;
    }

    private void createAccount() {
        final String username = getUniqueID();
        final String password = "0000";
        final String proxy = Const.SIP_SERVER_ADDR;
        String lHostAddress = Utils.getIPAddress(true);
        createAccount(username, password, proxy);
    }

    private void createAccount(final String username, final String password, final String proxy) {
        if (!Utils.isInternetReachable()) {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        SipLib.this.createAccount(username, password, proxy);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
            return;
        }
    }

    /**
     * Builds sip:number@server:port from the Const values, e.g. number 123, server host and port
     * 5060 give sip:123@host:5060, then invites it with audio, video and real-time text enabled. A
     * null call from the core becomes a CoreException, and every exception is rethrown unchanged
     * to the caller.
     */
    public void makeCall(final String phoneNumbers, String billingInfo) throws Exception,
            CoreException {
        try {
            if(SipLib.isShowLog()) {
                Log.d(tag, "makeCall : " + phoneNumbers + " info : " + billingInfo);
            }

            Core lc = getLc();

            nowMakeCallUri = "sip:" + phoneNumbers + "@" + Const.SIP_SERVER_ADDR + ":" + Const.SIP_SERVER_PORT;
            Address address = Factory.instance().createAddress(nowMakeCallUri);

            lc.setPlaybackGainDb(1);
            lc.setMicGainDb(1);
            // Passing null asks the core for default parameters for a new outgoing call rather
            // than copying an existing call's.
            CallParams params = lc.createCallParams(null);
            params.setAudioEnabled(true);
            params.setVideoEnabled(true);
            params.setRealtimeTextEnabled(true);
            // 加入Session-Expires與Min-SE兩種header
            params.addCustomHeader("Session-Expires", "1800");
            params.addCustomHeader("Min-SE","120");
            //加上billingInfo
            params.addCustomHeader("P-Called-Party-ID", billingInfo);

            if(SipLib.isShowLog()) {
                Log.d(tag, "before inviteAddressWithParams");
            }
            // The new call is stored in the shared static call so other screens can reach it
            // before the core reports it as current.
            call = lc.inviteAddressWithParams(address, params);
            if (call == null) {
                throw new CoreException("Unable to call " + nowMakeCallUri);
            }
            if(SipLib.isShowLog()) {
                Log.d(tag, "after inviteAddressWithParams");
            }
        } catch (Exception e) {
            throw e;
        }

    }

    public void setCall() {
        Core lc = getLc();
        // Copies whatever the core reports as current, which is null when no call is active.
        nowCall = lc.getCurrentCall();
    }

    private void setCall(Call call) {
        this.nowCall = call;
    }

    public Call getCall() {
        // Returns the last snapshot taken by setCall; it is not refreshed from the core here.
        return nowCall;
    }

    public void endCall() {
        try {
            if (isInCall()) {
                Core lc = getLc();
                call = lc.getCurrentCall();
                if (call != null) {
                    // 結束通話前先將camera reset回來
                    resetCameraFromPreferences();
                    // Terminates every call, not only the current one, after the camera has been
                    // moved back to device 0.
                    lc.terminateAllCalls();
                    call = null;
                    // Clearing the URI makes later sendMessage calls target an empty address until
                    // the next makeCall.
                    nowMakeCallUri = "";
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * A no-op when the core has no current call; the string may hold several DTMF digits.
     */
    public void sendDTMF(String dtmfs) {
        Call c = getLc().getCurrentCall();
        if (c != null) {
            c.sendDtmfs(dtmfs);
        }
    }

    public void sendMessage(String text) {
        try {
            if (isInCall()) {
                // The chat target is the URI recorded by the last makeCall, not the current call's
                // remote address, so for a call not placed through makeCall the target can be
                // empty or stale.
                startChatRoom(nowMakeCallUri, text);
            }
        } catch (Exception e) {
        }
    }

    public void sendInfo(String text) {
        // Despite its name, sends in-call chat text through sendMessage rather than a SIP INFO
        // request.
        sendMessage(text);
    }

    /**
     * Sends a SIP INFO on the current call whose body type is desc with subtype "text", so desc
     * "application" yields an application/text body. Nothing is sent without a current call, and
     * errors are swallowed.
     */
    public void sendInfo(String desc, String text) {
        try {
            Core lc = getLc();
            call = lc.getCurrentCall();
            if (call != null) {
                InfoMessage msg = lc.createInfoMessage();
                msg.addHeader("Content-type", desc);
                Content c = Factory.instance().createContent();
                c.setType(desc);
                c.setSubtype("text");
                c.setStringBuffer(text);
                msg.setContent(c);
                call.sendInfoMessage(msg);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Expects "revision,entries" where entries are separated by ";" and each is "code:name" or
     * "code:sip:name", e.g. "R2,01:11001:A;02:B" gives SIP_01=11001, SIP_02 empty, CityCode
     * "01,02," and CityName "A,B,". Names therefore cannot contain commas, semicolons or colons.
     */
    private void parseSipTable(String text) throws Exception {
        String tlines[] = null;
        String lines[] = null;

        Map<String, String> ctable = new HashMap<String, String>();
        tlines = text.split(",");

        String revision;
        String cityCodeList = "";
        String cityNameList = "";
        // A single part "uptodate" means no change and is ignored; any other count, including a
        // comma inside the entries, throws.
        if (tlines.length != 2) {
            if (tlines[0] != null && tlines[0].equals("uptodate")) {
                return;
            } else {
                throw new Exception("Parse sip table error");
            }
        }

        revision = tlines[0];

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        String oldRevision = prefs.getString("revision", "");

        // A matching stored revision skips the whole update, so resending the same table is
        // harmless.
        if (oldRevision.equals(revision))
            return;

        lines = tlines[1].split(";");

        for (String item : lines) {
            String keyValues[] = item.split(":");
            if (keyValues.length == 2) {
                editor.putString("SIP_" + keyValues[0], "");
                ctable.put(keyValues[1], keyValues[0]);

                cityCodeList += keyValues[0] + ",";
                cityNameList += keyValues[1] + ",";
            } else if (keyValues.length == 3) {
                editor.putString("SIP_" + keyValues[0], keyValues[1]);
                ctable.put(keyValues[2], keyValues[0]);

                cityCodeList += keyValues[0] + ",";
                cityNameList += keyValues[2] + ",";
            } else {
                // A bad entry throws before commit, so neither the lists nor the revision are
                // changed; SIP_ keys for codes absent from a new table are never removed.
                throw new Exception("Parse sip table error");
            }
        }
        editor.putString("CityCode", cityCodeList);
        editor.putString("CityName", cityNameList);

        // The revision is stored in the same commit as the lists, so it only advances when the
        // whole table was parsed.
        editor.putString("revision", revision);
        editor.commit();
    }

    /**
     * Expects "revision||msg1|msg2|..." and stores the messages as CAN_1, CAN_2 and so on with
     * can_count set to their number. Text containing a second "||" splits into three parts and
     * throws; a single part "uptodate" is ignored.
     */
    private void parseSipCanMessageTable(String text) throws Exception {
        String tlines[] = null;
        String lines[] = null;
        int i = 0;

        String revision;

        tlines = text.split("\\|\\|");

        if (tlines.length != 2) {
            if (tlines[0] != null && tlines[0].equals("uptodate")) {
                return;
            } else {
                throw new Exception("Parse can message table error");
            }
        }

        revision = tlines[0];

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        String oldRevision = prefs.getString("can_revision", "");

        if (oldRevision.equals(revision))
            return;

        // Keys are 1-based, and CAN_ keys above a smaller new count are left in place, so
        // can_count is what bounds the valid entries.
        lines = tlines[1].split("\\|");
        i = 0;
        for (String item : lines) {
            i++;
            editor.putString("CAN_" + i, item);
        }
        editor.putInt("can_count", lines.length);

        // Written only when the revision changed, in the same commit as the messages.
        editor.putString("can_revision", revision);
        editor.commit();
    }

    /**
     * Returns names in the order they were stored, which matches the order of CityCode, or null
     * when no table has been stored.
     */
    public String[] getCityName() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        String cities = prefs.getString("CityName", "");
        if (!"".equals(cities)) {
            String cityNames[] = cities.split(",");
            return cityNames;
        }
        return null;
    }

    /**
     * Pairs CityName and CityCode by position into a name-to-code map, so with duplicate code 01
     * both names map to "01". Returns null when either list is missing or their lengths differ; a
     * repeated name keeps the code of its last position.
     */
    public Map<String, String> getAreaCodeMap() {
        Map<String, String> map = new HashMap<String, String>();

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        String citiesCode = prefs.getString("CityCode", "");
        String citiesName = prefs.getString("CityName", "");

        if ("".equals(citiesName) || "".equals(citiesCode)) {
            return null;
        }

        String citiesCodeArray[] = citiesCode.split(",");
        String citiesNameArray[] = citiesName.split(",");

        if (citiesCodeArray.length != citiesNameArray.length) {
            return null;
        }

        for (int i = 0; i < citiesCodeArray.length; i++) {
            map.put(citiesNameArray[i], citiesCodeArray[i]);
        }

        return map;
    }

    public void setSIP_SERVER_ADDR(String addr)
    {
        // Affects only later uses: makeCall URIs and the sender check in onMessageReceived; the
        // proxy config built in initAccounts keeps the old address until accounts are rebuilt.
        Const.SIP_SERVER_ADDR = addr;
    }

    public void setSIP_SERVER_PORT(String port){
        Const.SIP_SERVER_PORT = port;
    }

    /**
     * Called from inside core.iterate(), so it runs on the main thread; on End or Error it
     * terminates any remaining calls and clears the recorded call URI.
     */
    @Override
    public void onCallStateChanged(Core lNativeCore, Call lCall, Call.State lCallState,
                                   String lMessage) {
        if (lCallState == Call.State.End || lCallState == Call.State.Error) {
            try {
                getLc().terminateAllCalls();
            } catch (Exception e) {
            }
            nowMakeCallUri = "";
        }
    }

    @Override
    public void onMessageReceived(Core lc, ChatRoom room, ChatMessage message) {
        // Only the user part is used to route the message; the domain check below decides whether
        // it is processed at all.
        String from = message.getFromAddress().getUsername();
        String text = message.getTextContent();
        // 號碼表與罐頭訊息只接受 SIP 伺服器送來的
        if (!Const.SIP_SERVER_ADDR.equals(message.getFromAddress().getDomain())) {
            return;
        }
        // Matching is by prefix, so any user name starting with these strings is accepted; parse
        // failures are swallowed and leave stored tables unchanged.
        if (from.startsWith("sip_table_request")) {
            try {
                parseSipTable(text);
            } catch (Exception e) {
            }
        } else if (from.startsWith("can_message")) {
            try {
                parseSipCanMessageTable(text);
            } catch (Exception e) {
            }
        }
    }

    private boolean isAudioCodecEnabled(String mimeType, int clockRate) {
        return false;
    }

    // 以下都是必須implement但目前用不到的method，空殼
    @Override
    public void onCallCreated(Core core, Call call) {}
    @Override
    public void onGlobalStateChanged(Core core, GlobalState state, String message) {}
    @Override
    public void onConfiguringStatus(Core core, ConfiguringState state, String message) {}
    /**
     * Registration results are ignored here, so callers who need them must add their own listener
     * through addListener.
     */
    @Override
    public void onRegistrationStateChanged(Core core, ProxyConfig config, RegistrationState state, String message) {}
    @Override
    public void onNotifyPresenceReceived(Core core, Friend friend) {}
    @Override
    public void onNewSubscriptionRequested(Core core, Friend friend, String url) {}
    @Override
    public void onAuthenticationRequested(Core core, AuthInfo authInfo, AuthMethod method) {}
    @Override
    public void onCallLogUpdated(Core core, CallLog callLog) {}
    @Override
    public void onNotifyReceived(Core core, Event event, String notifiedEvent, Content body) {}
    @Override
    public void onSubscribeReceived(Core core, Event event, String subscribeEvent, Content body) {}
    @Override
    public void onDtmfReceived(Core core, Call call, int dtmf) {}
    @Override
    public void onMessageReceivedUnableDecrypt(Core core, ChatRoom room, ChatMessage message) {}
    @Override
    public void onTransferStateChanged(Core core, Call transferred, Call.State state) {}
    @Override
    public void onBuddyInfoUpdated(Core core, Friend friend) {}
    @Override
    public void onCallStatsUpdated(Core core, Call call, CallStats stats) {}
    @Override
    public void onInfoReceived(Core core, Call call, InfoMessage message) {}
    @Override
    public void onSubscriptionStateChanged(Core core, Event event, SubscriptionState state) {}
    @Override
    public void onNotifyPresenceReceivedForUriOrTel(Core core, Friend friend, String uriOrTel, PresenceModel model) {}
    @Override
    public void onMessagesReceived(Core core, ChatRoom room, ChatMessage[] messages) {}
    @Override
    public void onIsComposingReceived(Core core, ChatRoom room) {}
    @Override
    public void onConferenceStateChanged(Core core, Conference conference, Conference.State state) {}
    @Override
    public void onCallEncryptionChanged(Core core, Call call, boolean on, String authenticationToken) {}
    @Override
    public void onPublishStateChanged(Core core, Event event, PublishState state) {}
    @Override
    public void onChatRoomStateChanged(Core core, ChatRoom room, ChatRoom.State state) {}
    @Override
    public void onFriendListCreated(Core core, FriendList friendList) {}
    @Override
    public void onNetworkReachable(Core core, boolean reachable) {}
    @Override
    public void onFileTransferProgressIndication(ChatMessage message, Content content, int offset, int total) {}
    /**
     * Receives delivery states for messages sent by startChatRoom, which are not acted on.
     */
    @Override
    public void onMsgStateChanged(ChatMessage message, ChatMessage.State state) {}
    @Override
    public void onNotifySent(Core core, Event event, Content body) {}
    @Override
    public void onPublishReceived(Core core, Event event, String publishEvent, Content body) {}
    @Override
    public void onFileTransferTerminated(ChatMessage message, Content content) {}
    /**
     * Returning null supplies no data for outgoing file transfers.
     */
    @Override
    public Buffer onFileTransferSend(ChatMessage message, Content content, int offset, int size) { return null; }
    @Override
    public void onReferReceived(Core core, String referTo) {}
    @Override
    public void onCallIdUpdated(Core core, String previousCallId, String currentCallId) {}
    @Override
    public void onFileTransferRecv(ChatMessage message, Content content, Buffer buffer) {}
    @Override
    public void onMessageWaitingIndicationChanged(Core core, Event event, MessageWaitingIndication indication) {}
    @Override
    public void onNewAlertTriggered(Core core, Alert alert) {}
    @Override
    public void onEcCalibrationAudioInit(Core core) {}
    @Override
    public void onEcCalibrationAudioUninit(Core core) {}
    @Override
    public void onEcCalibrationResult(Core core, EcCalibratorStatus status, int delayMs) {}
    @Override
    public void onReactionRemoved(Core core, ChatRoom room, ChatMessage message, Address address) {}
    @Override
    public void onFriendListRemoved(Core core, FriendList friendList) {}
    @Override
    public void onNewMessageReaction(ChatMessage message, ChatMessageReaction reaction) {}
    @Override
    public void onEphemeralMessageDeleted(ChatMessage message) {}
    @Override
    public void onParticipantImdnStateChanged(ChatMessage message, ParticipantImdnState state) {}
    @Override
    public void onEphemeralMessageTimerStarted(ChatMessage message) {}
    @Override
    public void onSnapshotTaken(Core core, String filePath) {}
    @Override
    public void onAudioDevicesListUpdated(Core core) {}
    @Override
    public void onDefaultAccountChanged(Core core, Account account) {}
    @Override
    public void onImeeUserRegistration(Core core, boolean status, String userId, String info) {}
    @Override
    public void onReactionRemoved(ChatMessage message, Address address) {}
    @Override
    public void onAccountAdded(Core core, Account account) {}
    @Override
    public void onVersionUpdateCheckResultReceived(Core core, VersionUpdateCheckResult result, String version, String url) {}
    @Override
    public void onAccountRemoved(Core core, Account account) {}
    @Override
    public void onRemainingNumberOfFileTransferChanged(Core core, int downloadCount, int uploadCount) {}
    @Override
    public void onChatRoomEphemeralMessageDeleted(Core core, ChatRoom room) {}
    @Override
    public void onFileTransferSendChunk(ChatMessage message, Content content, int offset, int size, Buffer buffer) {}
    @Override
    public void onConferenceInfoReceived(Core core, ConferenceInfo conferenceInfo) {}
    @Override
    public void onCallSendMasterKeyChanged(Core core, Call call, String masterKey) {}
    @Override
    public void onCallReceiveMasterKeyChanged(Core core, Call call, String masterKey) {}
    @Override
    public void onPushNotificationReceived(Core core, String payload) {}
    @Override
    public void onQrcodeFound(Core core, String result) {}
    @Override
    public void onMessageSent(Core core, ChatRoom room, ChatMessage message) {}
    @Override
    public void onNewMessageReaction(Core core, ChatRoom room, ChatMessage message, ChatMessageReaction reaction) {}
    @Override
    public void onChatRoomRead(Core core, ChatRoom room) {}
    @Override
    public void onChatRoomSessionStateChanged(Core core, ChatRoom room, Call.State state, String message) {}
    @Override
    public void onChatRoomSubjectChanged(Core core, ChatRoom room) {}
    @Override
    public void onAudioDeviceChanged(Core core, AudioDevice audioDevice) {}
    @Override
    public void onAccountRegistrationStateChanged(Core core, Account account, RegistrationState state, String message) {}
    @Override
    public void onPreviewDisplayErrorOccurred(Core core, int errorCode) {}
    @Override
    public void onLogCollectionUploadProgressIndication(Core core, int offset, int total) {}
    @Override
    public void onLogCollectionUploadStateChanged(Core core, Core.LogCollectionUploadState state, String info) {}
    @Override
    public void onFirstCallStarted(Core core) {}
    /**
     * The end of the last call is handled only through onCallStateChanged.
     */
    @Override
    public void onLastCallEnded(Core core) {}
    @Override
    public void onCallGoclearAckSent(Core core, Call call) {}
}
