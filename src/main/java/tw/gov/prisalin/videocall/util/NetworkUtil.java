/*
 * Reduces the active connection to one integer code: -1 when not connected, -101 for Wi-Fi, 2 to 5
 * for the mobile radio generation, and 0 for anything else, including unrecognised radio types.
 */
package tw.gov.prisalin.videocall.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * 網路類別：Wi-Fi 回 -101，未連線回 -1，行動網路依網路型態回 2/3/4/5（2G/3G/4G/5G），其他回 0。
 */
public class NetworkUtil {
    private final static String TAG = "NetworkUtil";

    public static int getNetworkClass(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Connectivity is checked before type, so a Wi-Fi network that is not connected still
        // gives -1.
        if (info == null || !info.isConnected()) return -1;
        if (info.getType() == ConnectivityManager.TYPE_WIFI) return -101;
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) return 0;
        int type = info.getSubtype();
        // If the connection's own subtype is unknown, the code asks TelephonyManager instead. That
        // call can be refused for lack of phone-state permission, and the SecurityException then
        // gives 0.
        if (type == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
            try {
                type = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkType();
            } catch (SecurityException e) {
                return 0;
            }
        }
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return 2;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return 3;
            case TelephonyManager.NETWORK_TYPE_LTE:
            // IWLAN is counted together with LTE as class 4.
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return 4;
            case TelephonyManager.NETWORK_TYPE_NR:
                return 5;
            // Any radio type not listed here gives 0, the same as a connection that is neither
            // Wi-Fi nor mobile.
            default:
                return 0;
        }
    }
}
