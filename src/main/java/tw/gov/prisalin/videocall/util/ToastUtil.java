/*
 * Shows messages through one shared Toast. It is built on the first call with that call's context
 * and duration; later calls only replace its text.
 */
package tw.gov.prisalin.videocall.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
    private static Toast mToast;

    public static void showToast(Context context , String s, int duration){
        if(mToast == null) {
            mToast =Toast.makeText(context, s, duration);
        }else{
            mToast.setText(s);
        }
        mToast.show();
    }

}
