/*
 * Static helpers: device-locale checks, a timestamp string, appending a log line to external
 * storage, length checks on ID and name input, flattening a news JSON reply into strings, and an
 * integer square root.
 */
package tw.gov.prisalin.videocall.util;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class  Util {
    private final static String TAG ="101Report_Util";
    private final static boolean D = false;
    public static String phoneNumber;
    public static String uKey;
    /**
     * Uses the default locale and is shared by every caller of getNowDateTime.
     */
    private static SimpleDateFormat formatter = new SimpleDateFormat ("yyyy/MM/dd HH:mm:ss");
    public static final String PATH = "/Android/data/tw.org.itri.android/files/";
    public static final String NAME = "Report_Log.txt";
    public static int busySec=5;//忙線秒數

    public static String getDeviceLanguage() {
        String language = Locale.getDefault().toLanguageTag();
        if (language == null) {
            return "";
        }

        return language;
    }
    /**
     * Example tags: "zh-TW" and "zh-Hant-TW" match; a bare "zh-Hant" or "zh-CN" does not.
     */
    public static boolean isDeviceUsingChinese() {
        return "zh-TW".equals(Util.getDeviceLanguage()) || Util.getDeviceLanguage().startsWith("zh-Hant-");
    }
    public static String getNowDateTime(){
        return formatter !=null?formatter.format(new Date()):"";
    }
    public static void logToFile(StringBuffer sb) {

        // The timestamp and CRLF are appended to the caller's buffer itself before it is written,
        // so the buffer stays changed after the call.
        sb.append(Util.getNowDateTime());
        sb.append("\r\n");
        try {
            if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                String SDPATH = Environment.getExternalStorageDirectory().getAbsolutePath();
                // The file sits directly under the external storage root, is created when missing,
                // and is opened in append mode. Text is encoded with the platform default charset,
                // and any exception is caught and dropped.
                File file = new File(SDPATH + File.separator + NAME);
                if(!file.exists()){
                    file.createNewFile();
                }
                FileOutputStream fos = new FileOutputStream(file, true);
                try {
                    fos.write(sb.toString().getBytes());
                }catch (Exception ex){
                }finally{
                    fos.close();
                }
            }

        } catch (Exception ex) {
        }

    }
    public static boolean checkIdno(String text){
        if (text == null){
            return false;
        }
        // The only rule is that the trimmed text is exactly 10 characters long; its characters are
        // not checked.
        return text.trim().length() == 10;
    }
    public static boolean checkIsName(String text){
        if (text == null){
            return false;
        }
        // Any trimmed text of at least two characters passes, for example "ab"; null or "  a "
        // fails.
        return text.trim().length() >= 2;
    }
    public static List<String> getNewsListfromJSON(String p_jsonResult) throws JSONException
    {
        List lst = new ArrayList();
        try
        {
            // Each item becomes "title;URL;date" with semicolons removed from title and date, so
            // "a;b", "u", "d" gives "ab;u;d". optString turns a missing key into "". Any parse
            // error is printed and the items collected so far are returned.
            JSONObject jsonObj = new JSONObject(p_jsonResult);
            JSONArray jsonArry = jsonObj.getJSONArray("jsonDataResult");
            for(int i = 0; i < jsonArry.length(); ++i){
                JSONObject jsonObjItem = jsonArry.getJSONObject(i);
                lst.add(jsonObjItem.optString("pushTitle").replaceAll(";", "")+";"
                        + jsonObjItem.optString("pushURL") +";"
                        + jsonObjItem.optString("pushDate").replaceAll(";", "")
                );
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return lst;
    }
    // 逐位元計算整數平方根
    public static int isqrt (int n) {

        // Builds the root one bit at a time from the top bit pair. Example n=10: at i=4, b=4 fits,
        // n=6, x=4; at i=1, x shifts to 2, b=5 fits, n=1, x=3; result 3. For negative n, b is
        // always positive, so nothing fits and the result is 0.
        int x = 0;

        for (int i = 0x40000000; i != 0; i >>= 2) {
            int b = x | i;
            x >>= 1;
            if (n >= b) {
                n -= b;
                x |= i;
            }
        }

        return x;
    }


}
