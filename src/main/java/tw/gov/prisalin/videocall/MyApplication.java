/*
 * Application subclass that stores the application context in a static field when the process
 * starts and initialises SipLib with it. It also offers static helpers for the audio output state
 * and the key string, plus a once-only flag kept in the default shared preferences.
 */
package tw.gov.prisalin.videocall;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;

import tw.com.zaldavan.SipLib;

public class MyApplication extends Application {
    public static final String appTag = "101Report";
    private static final String PREF_INPUT_SHOW_ONCE = "inputShowOnce";
    // AES-256 金鑰（32 字元），IV 為 R.string.test01
    private static final String SECURE_KEY = "Pr1sAl1nV1d30CaLl9110KeY2026x32z";

    // true: 隱私模式，INVITE 不帶位置
    public static boolean isPrivate = false;
    // true: 主畫面顯示開發測試按鈕
    public static boolean isDevelop = false;

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // getAppContext returns null until this line has run, so static helpers such as
        // isHeadPhone must not be called before the application is created.
        appContext = getApplicationContext();
        SipLib.init(this);
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static String getSecureKkeeyy() {
        return SECURE_KEY;
    }

    public static boolean isHeadPhone() {
        AudioManager am = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        // False only when wired headset, Bluetooth A2DP and Bluetooth SCO output are all off.
        return am.isWiredHeadsetOn() || am.isBluetoothA2dpOn() || am.isBluetoothScoOn();
    }

    public boolean getInputShowOnce() {
        // Defaults to false when the flag has never been stored.
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(PREF_INPUT_SHOW_ONCE, false);
    }

    public void setInputShowOnce(boolean inputShowOnce) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean(PREF_INPUT_SHOW_ONCE, inputShowOnce);
        // commit writes synchronously and blocks the calling thread until the preference is
        // stored.
        editor.commit();
    }
}
