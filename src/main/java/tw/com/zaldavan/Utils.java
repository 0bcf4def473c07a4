/*
 * Scans the local network interfaces through one helper that lists them all, and answers questions
 * about this device's own addresses. Each public method walks that list in the order the platform
 * returns it and stops at the first match, so with several active interfaces the result depends on
 * that order. Every failure is printed and turned into an empty string or false instead of being
 * thrown, so callers cannot tell an error from a device with no network. isInPrivateNetwork builds
 * on getIPAddress(true).
 */
package tw.com.zaldavan;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

/**
 * 本機網路資訊：網路介面的 MAC 位址、本機 IP、是否有對外網路（只看本機介面，不連線）、
 * 本機 IPv4 是否為私有位址（NAT 之後）。
 */
public class Utils {
    private static final String TAG = "Utils";

    /**
     * MAC address of the named interface (any interface with one when the name is null), as
     * "AA:BB:CC:DD:EE:FF"; "" when none can be read.
     */
    public static String getMACAddress(String interfaceName) {
        try {
            for (NetworkInterface intf : interfaces()) {
                if (interfaceName != null && !intf.getName().equalsIgnoreCase(interfaceName)) continue;
                byte[] mac = intf.getHardwareAddress();
                if (mac == null || mac.length == 0) continue;
                StringBuilder buf = new StringBuilder();
                for (byte b : mac) {
                    if (buf.length() > 0) buf.append(':');
                    // %02X prints each signed byte as two upper-case hex digits; the byte -1, for
                    // example, becomes FF, because the hex conversion of a negative Byte uses its
                    // unsigned form.
                    buf.append(String.format("%02X", b));
                }
                return buf.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * First address of an active non-loopback interface: IPv4 when useIPv4, else IPv6 (without
     * its zone, upper case); "" when there is none.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface intf : interfaces()) {
                if (!intf.isUp() || intf.isLoopback()) continue;
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    // The instanceof test picks the address family: with useIPv4 true only
                    // Inet4Address passes, and with false only non-IPv4 (IPv6) addresses pass.
                    if (addr.isLoopbackAddress() || (addr instanceof Inet4Address) != useIPv4) continue;
                    String host = addr.getHostAddress();
                    if (useIPv4) return host;
                    // An IPv6 host string can carry a scope after %, such as fe80::1%wlan0, which
                    // is cut off before upper-casing and gives FE80::1.
                    int zone = host.indexOf('%');
                    return (zone < 0 ? host : host.substring(0, zone)).toUpperCase();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Whether an active non-loopback interface holds a routable address (not link-local). Decided
     * from the local interfaces only; no outside address is contacted.
     */
    public static boolean isInternetReachable() {
        try {
            for (NetworkInterface intf : interfaces()) {
                if (!intf.isUp() || intf.isLoopback()) continue;
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (!addr.isLoopbackAddress() && !addr.isLinkLocalAddress()) return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /** Whether the device's own IPv4 address is private (10/8, 172.16/12, 192.168/16). */
    public static boolean isInPrivateNetwork() {
        String ip = getIPAddress(true);
        try {
            // The empty check keeps a device with no IPv4 address at false without calling
            // getByName.
            return !ip.equals("") && InetAddress.getByName(ip).isSiteLocalAddress();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Lists every interface, including down and loopback ones; each caller filters them and
     * catches anything thrown here.
     */
    private static List<NetworkInterface> interfaces() throws Exception {
        return Collections.list(NetworkInterface.getNetworkInterfaces());
    }
}
