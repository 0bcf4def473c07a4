/*
 * Shared mutable static strings for the server host and port; the port is kept as text, not a
 * number.
 */
package tw.com.zaldavan;

/**
 * 連線設定：派遣中心 SIP 伺服器的位址與埠號。
 * 預設指向本機（stubs/server/DispatchServer.java），可由 SipLib.setSIP_SERVER_ADDR / setSIP_SERVER_PORT 更改。
 */
public class Const {
    public static String SIP_SERVER_ADDR = "127.0.0.1";
    public static String SIP_SERVER_PORT = "5080";
}
