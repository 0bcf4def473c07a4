/*
 * Shows the user guide layout under a custom title bar and sets the bar's title and back button
 * through the BaseActivity helpers.
 */
package tw.gov.prisalin.videocall.activities;

import android.os.Bundle;
import android.view.Window;

import tw.gov.prisalin.videocall.R;

/**
 * 使用說明：主畫面標題列的說明按鈕開啟，標題列左鍵返回。
 */
public class SipCallUserGuideActivity extends BaseActivity {
    private final static String TAG = "101Report_UserGuide";
    private static final boolean D = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, and its result decides whether the
        // custom title layout is installed afterwards.
        boolean useCustomTitle = this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.sip_call_user_guide);
        if (useCustomTitle) {
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.maintitlebar);
        }
        thisActivity = this;
        setBarTitle(R.string.guide_title);
        setLeftButton(R.drawable.intro_back_btn, 70);
    }
}
