/*
 * Base activity that ties a ScreenOverlayDetector to the lifecycle and gives subclasses helpers
 * for a shared title bar. The detector is created in WARNING mode in onCreate. On resume,
 * detection is enabled and a main-thread check is started that repeats every 5 seconds. On pause
 * the repeating check is removed, and on destroy both the check and the detector are released.
 * Every touch first goes through the detector, which can swallow it. The title-bar setters look up
 * their views by id on each call and store the text, visibility, target activity class or
 * CallActivity context that two shared click listeners later read. Separate helpers switch the
 * window to edge-to-edge drawing and turn system-bar insets into sizes, padding and margins.
 */
package tw.gov.prisalin.videocall.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentActivity;

import tw.gov.prisalin.videocall.R;
import tw.gov.prisalin.videocall.sip.CallActivity;
import tw.gov.prisalin.videocall.util.ScreenOverlayDetector;

/**
 * Base Activity class providing title bar helpers
 * and overlay detection functionality
 */
public class BaseActivity extends FragmentActivity {
    private static final String TAG = "BaseActivity";

    /**
     * Each setter re-runs findViewById and stores the result here, so these hold whatever the last
     * setter found; getLeftBtn and getRightBtn return null until a setter has run.
     */
    private Button m_BtnMainLeft = null;
    private Button m_BtnMainRight = null;
    private Button m_BtnMainRight2 = null;

    private TextView m_TextTitle = null;

    /**
     * When non-null, both shared click listeners cast this to CallActivity and call into it
     * instead of navigating. It is set only by setRightButton(int, Context, boolean) and cleared
     * by the image-button overloads that take a dp width, so the left and right buttons share this
     * routing.
     */
    private Context context;
    /**
     * Targets read at click time by _OnBtnMainLeft and _OnBtnMainRight; a null left target makes
     * the left button act as back.
     */
    private Class<?> leftToActivity;
    private Class<?> rightToActivity;
    public static Activity fromActivity;

    /**
     * When true, left-button navigation starts the target but leaves this activity open.
     */
    protected boolean isMapActivity = false;

    // Overlay detection
    protected ScreenOverlayDetector overlayDetector;
    /**
     * This class never assigns it; right-button navigation to rightToActivity only happens once a
     * subclass has set it.
     */
    protected Activity thisActivity;

    // Periodic overlay check
    private static final long OVERLAY_CHECK_INTERVAL = 5000; // 5 seconds
    private static final long OVERLAY_ACTIVE_CHECK_INTERVAL = 30000; // 30 seconds
    /**
     * Handler bound to the main looper, so periodic checks run on the same UI thread as touch
     * dispatch.
     */
    private Handler overlayCheckHandler;
    private Runnable overlayCheckRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "=== BaseActivity onCreate ===");
        Log.d(TAG, "Activity: " + getClass().getSimpleName());

        // Initialize overlay detector
        overlayDetector = new ScreenOverlayDetector(this);
        // Created once per activity instance rather than per resume, so onDestroy is the single
        // place it is cleaned up.
        overlayDetector.setDialogMode(ScreenOverlayDetector.OverlayDialogMode.WARNING);

        Log.d(TAG, "ScreenOverlayDetector initialized");

        // Initialize periodic overlay check handler
        initPeriodicOverlayCheck();
    }

    /**
     * Initialize periodic overlay check
     * Checks every 5 seconds for overlay status
     */
    private void initPeriodicOverlayCheck() {
        overlayCheckHandler = new Handler(Looper.getMainLooper());

        // The runnable re-posts itself after each run, so one post starts a chain that fires every
        // OVERLAY_CHECK_INTERVAL ms until removeCallbacks breaks it.
        overlayCheckRunnable = new Runnable() {
            @Override
            public void run() {
                // Perform periodic check
                if (overlayDetector != null) {
                    overlayDetector.performPeriodicCheck();
                }

                // Schedule next check
                overlayCheckHandler.postDelayed(this, OVERLAY_CHECK_INTERVAL);
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "=== BaseActivity onResume ===");
        Log.d(TAG, "Activity: " + getClass().getSimpleName());

        // Enable overlay detection
        if (overlayDetector != null) {
            Log.d(TAG, "Enabling overlay detection");
            overlayDetector.enableOverlayDetection();
        } else {
            Log.w(TAG, "overlayDetector is null!");
        }

        // Start periodic overlay check
        if (overlayCheckHandler != null && overlayCheckRunnable != null) {
            Log.d(TAG, "Starting periodic overlay check (every " + OVERLAY_CHECK_INTERVAL + "ms)");
            // post rather than postDelayed runs the first check at once; onPause removes the
            // pending callback before the next resume posts again, so at most one chain is queued.
            overlayCheckHandler.post(overlayCheckRunnable);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stop periodic overlay check
        if (overlayCheckHandler != null && overlayCheckRunnable != null) {
            Log.d(TAG, "Stopping periodic overlay check");
            // Only the periodic chain stops here; the detector is not disabled and is re-enabled
            // in the next onResume.
            overlayCheckHandler.removeCallbacks(overlayCheckRunnable);
        }
    }

    /**
     * Override dispatchTouchEvent to check for overlays
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (overlayDetector != null) {
            // Check if touch is allowed
            if (!overlayDetector.checkTouchEventSecurity(ev)) {
                Log.w(TAG, ">>> Touch event BLOCKED due to screen overlay <<<");
                Log.w(TAG, ">>> This is a REAL overlay detection (via touch event) <<<");
                // Consume the event so it doesn't reach child views
                return true;
            }
        } else {
            Log.v(TAG, "overlayDetector is null in dispatchTouchEvent");
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "=== BaseActivity onDestroy ===");
        Log.d(TAG, "Activity: " + getClass().getSimpleName());

        // Clean up overlay check handler
        if (overlayCheckHandler != null && overlayCheckRunnable != null) {
            // Nulling both references makes the null guards in onResume and onPause skip the
            // handler if they run after destruction.
            overlayCheckHandler.removeCallbacks(overlayCheckRunnable);
            overlayCheckHandler = null;
            overlayCheckRunnable = null;
        }

        // Clean up overlay detector
        if (overlayDetector != null) {
            Log.d(TAG, "Cleaning up overlayDetector");
            // After cleanup the field is nulled, so dispatchTouchEvent and any runnable still
            // queued fall through their null checks.
            overlayDetector.cleanup();
            overlayDetector = null;
        }
    }

    /**
     * @param MODE
     *            1 to show the progress bar, anything else to hide it
     */
    private void setProgressStatus(int MODE) {
        // INVISIBLE rather than GONE keeps the bar's layout space; callers only reach this after
        // confirming m_pb is non-null.
        if (MODE == 1)
            m_pb.setVisibility(View.VISIBLE);
        else
            m_pb.setVisibility(View.INVISIBLE);

    }

    private ProgressBar m_pb;

    protected Button getRightBtn() {
        return m_BtnMainRight;
    }

    protected Button getLeftBtn() {
        return m_BtnMainLeft;
    }

    protected void startProgressBar() {

        // Looked up on every call, so a layout without R.id.pb makes this a no-op.
        m_pb = (ProgressBar) findViewById(R.id.pb);
        if (m_pb != null)
            setProgressStatus(1);

    }

    protected void stopProgressBar() {
        m_pb = (ProgressBar) findViewById(R.id.pb);
        if (m_pb != null)
            setProgressStatus(0);

    }

    protected void setBarTitle(String strTitle) {
        m_TextTitle = (TextView) findViewById(R.id.textMainTitle);
        // A null title leaves the current text unchanged.
        if(strTitle != null && m_TextTitle != null) {
            m_TextTitle.setText(strTitle);
        }
    }

    protected void setBarTitle(int resString) {
        m_TextTitle = (TextView) findViewById(R.id.textMainTitle);
        if(m_TextTitle == null)
            return;

        // 0 hides the title but keeps its space; any other value is resolved as a string resource.
        if (resString == 0) {
            m_TextTitle.setVisibility(View.INVISIBLE);
        } else {
            m_TextTitle.setVisibility(View.VISIBLE);
            m_TextTitle.setText(getResources().getString(resString));
        }
    }

    protected void setBarBackground(int resourceid) {
        // Unlike the text setters there is no null check, so the current layout must contain
        // relativeLayout_title_bar.
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.relativeLayout_title_bar);
        layout.setBackgroundResource(resourceid);
    }

    protected void setBackground(boolean is24, int resourcesid) {

    }

    protected void setBarVisibility(int visib){
        RelativeLayout layout = ((RelativeLayout) findViewById(R.id.relativeLayout_title_bar));
        // Only GONE hides the bar; any other value, INVISIBLE included, makes it VISIBLE, so
        // setBarVisibility(View.INVISIBLE) shows it.
        if(visib == View.GONE){
            layout.setVisibility(View.GONE);
        }else{
            layout.setVisibility(View.VISIBLE);
        }
    }

    protected void setLeftButtonText(String resString) {
        m_BtnMainLeft = (Button) findViewById(R.id.btnMainLeft);
        if(m_BtnMainLeft == null)
            return;

        // Only text and visibility change; whatever click listener the button already had stays
        // attached.
        if (resString == null) {
            m_BtnMainLeft.setVisibility(View.INVISIBLE);
        } else {
            m_BtnMainLeft.setVisibility(View.VISIBLE);
            m_BtnMainLeft.setText(resString);
        }
    }

    protected void setRightButtonText(String resString) {
        m_BtnMainRight = (Button) findViewById(R.id.btnMainRight);
        if(m_BtnMainRight == null)
            return;

        if (resString == null) {
            m_BtnMainRight.setVisibility(View.INVISIBLE);
        } else {
            m_BtnMainRight.setVisibility(View.VISIBLE);
            m_BtnMainRight.setText(resString);
        }
    }

    protected void setRightButton2Text(String resString) {
        m_BtnMainRight2 = (Button) findViewById(R.id.btnMainRight2);
        if(m_BtnMainRight2 == null)
            return;

        if (resString == null) {
            m_BtnMainRight2.setVisibility(View.INVISIBLE);
        } else {
            m_BtnMainRight2.setVisibility(View.VISIBLE);
            String subString = resString;
            // Text of four characters or fewer is kept whole; longer text is cut to four
            // characters, or five when it contains the literal checked below, e.g. "ABCDEF"
            // becomes "ABCD". Both cuts are in range because the length is at least 5 here.
            if(subString.length() > 4)
                if(subString.contains("國道10號"))
                    subString = subString.substring(0, 5);
                else
                    subString = subString.substring(0, 4);

            m_BtnMainRight2.setText(subString);
        }
    }

    protected void setLeftButton(int strID, final View.OnClickListener listener) {
        // A resource id of 0 becomes the empty string, which the String overload treats as hide.
        setLeftButton((strID == 0) ? "" : getResources().getString(strID), listener);
    }

    protected void setLeftButton(String string, final View.OnClickListener listener) {
        m_BtnMainLeft = (Button) findViewById(R.id.btnMainLeft);
        if (m_BtnMainLeft == null)
            return;

        // The button is hidden when the text is empty or there is no listener; hiding does not
        // remove a previously set listener.
        if (string == null || string.equals("") || listener == null) {
            m_BtnMainLeft.setVisibility(View.INVISIBLE);
        } else {
            m_BtnMainLeft.setVisibility(View.VISIBLE);
            m_BtnMainLeft.setText(string);
            m_BtnMainLeft.setOnClickListener(listener);
        }
    }

    protected void setRightButton(int strID, final View.OnClickListener listener) {
        setRightButton((strID == 0) ? "" : getResources().getString(strID), listener);
    }

    protected void setRightButton2(int strID, final View.OnClickListener listener) {
        setRightButton2((strID == 0) ? "" : getResources().getString(strID), listener);
    }

    protected void setRightButton(String string, final View.OnClickListener listener) {
        m_BtnMainRight = (Button) findViewById(R.id.btnMainRight);
        if (m_BtnMainRight == null)
            return;

        if (string == null || string.equals("") || listener == null) {
            m_BtnMainRight.setVisibility(View.INVISIBLE);
        } else {
            m_BtnMainRight.setVisibility(View.VISIBLE);
            m_BtnMainRight.setText(string);
            m_BtnMainRight.setOnClickListener(listener);
        }
    }

    protected void setRightButton2(String string, final View.OnClickListener listener) {
        m_BtnMainRight2 = (Button) findViewById(R.id.btnMainRight2);
        if (m_BtnMainRight2 == null)
            return;

        if (string == null || string.equals("") || listener == null) {
            m_BtnMainRight2.setVisibility(View.INVISIBLE);
        } else {
            m_BtnMainRight2.setVisibility(View.VISIBLE);
            m_BtnMainRight2.setText(string);
            m_BtnMainRight2.setOnClickListener(listener);
        }
    }

    /**
     * Image-style button: the background drawable sets its look and dpLength sets its width, e.g.
     * 40 dp at density 2.0 gives 80 px through getPixels.
     */
    protected void setRightButton(int resourceId, final View.OnClickListener listener, int dpLength) {
        m_BtnMainRight = (Button) findViewById(R.id.btnMainRight);
        m_BtnMainRight.getLayoutParams().width = getPixels(dpLength);
        if (m_BtnMainRight != null) {
            m_BtnMainRight.setVisibility(View.VISIBLE);
            m_BtnMainRight.setBackgroundResource(resourceId);
            m_BtnMainRight.setOnClickListener(listener);
        }
    }

    /**
     * Clearing context makes _OnBtnMainLeft navigate to className instead of calling into
     * CallActivity.
     */
    protected void setLeftButton(int resourceId, Class<?> className, int dpLength) {
        m_BtnMainLeft = (Button) findViewById(R.id.btnMainLeft);
        m_BtnMainLeft.getLayoutParams().width = getPixels(dpLength);
        context = null;
        if (m_BtnMainLeft != null) {
            m_BtnMainLeft.setVisibility(View.VISIBLE);
            leftToActivity = className;
            m_BtnMainLeft.setBackgroundResource(resourceId);
            m_BtnMainLeft.setOnClickListener(_OnBtnMainLeft);
        }
    }

    /**
     * With leftToActivity null, a click on this button performs a back press.
     */
    protected void setLeftButton(int resourceId, int dpLength) {
        m_BtnMainLeft = (Button) findViewById(R.id.btnMainLeft);
        m_BtnMainLeft.getLayoutParams().width = getPixels(dpLength);
        context = null;
        if (m_BtnMainLeft != null) {
            leftToActivity = null;
            m_BtnMainLeft.setVisibility(View.VISIBLE);
            m_BtnMainLeft.setBackgroundResource(resourceId);
            m_BtnMainLeft.setOnClickListener(_OnBtnMainLeft);
        }
    }

    protected void setLeftButton(int strID, Class<?> className) {
        setLeftButton((strID == 0) ? "" : getResources().getString(strID), className);
    }

    /**
     * This overload does not clear context, so a context set earlier still takes priority when the
     * button is clicked.
     */
    protected void setLeftButton(String string, Class<?> className) {
        m_BtnMainLeft = (Button) findViewById(R.id.btnMainLeft);

        if(m_BtnMainLeft == null)
            return;

        if (string == null || string.equals("")) {
            m_BtnMainLeft.setVisibility(View.INVISIBLE);
        } else {
            m_BtnMainLeft.setVisibility(View.VISIBLE);
            leftToActivity = className;
            m_BtnMainLeft.setText(string);
            m_BtnMainLeft.setOnClickListener(_OnBtnMainLeft);
        }
    }

    protected void setRightButton(int strID, Class<?> className) {
        setRightButton((strID == 0) ? "" : getResources().getString(strID), className);
    }

    /**
     * The width is fixed at 40 dp. Storing mContext routes the right button to the dialpad and,
     * because the field is shared, also routes the left button to toTextRecordView until a left
     * overload that clears context runs.
     */
    protected void setRightButton(int resourceId, Context mContext, boolean needListener) {
        m_BtnMainRight = (Button) findViewById(R.id.btnMainRight);
        m_BtnMainRight.getLayoutParams().width = getPixels(40);
        if (m_BtnMainRight != null) {
            m_BtnMainRight.setVisibility(View.VISIBLE);
            context = mContext;

            m_BtnMainRight.setBackgroundResource(resourceId);
            m_BtnMainRight.setOnClickListener(_OnBtnMainRight);
        }
    }

    /**
     * A null className leaves the button visible, but clicks then do nothing because the right
     * listener needs both thisActivity and rightToActivity.
     */
    protected void setRightButton(String string, Class<?> className) {
        m_BtnMainRight = (Button) findViewById(R.id.btnMainRight);
        if(m_BtnMainRight == null)
            return;

        if (string == null || string.equals("")) {
            m_BtnMainRight.setVisibility(View.INVISIBLE);
        } else {
            m_BtnMainRight.setVisibility(View.VISIBLE);
            rightToActivity = className;
            m_BtnMainRight.setText(string);
            m_BtnMainRight.setOnClickListener(_OnBtnMainRight);
        }
    }

    protected void setRightButton2(int resourceId, Class<?> className, int dpLength) {
        m_BtnMainRight = (Button) findViewById(R.id.btnMainRight);
        m_BtnMainRight.getLayoutParams().width = getPixels(dpLength);
        context = null;

        if (m_BtnMainRight != null) {
            m_BtnMainRight.setVisibility(View.VISIBLE);
            rightToActivity = className;
            m_BtnMainRight.setBackgroundResource(resourceId);
            m_BtnMainRight.setOnClickListener(_OnBtnMainRight);
        }
    }

    /**
     * "button1" highlights the first right button in #00CACA and whitens the second; "button2"
     * swaps the two; any other string leaves both colors as they are.
     */
    protected void setButtonBackground(String mode) {

        m_BtnMainRight = (Button) findViewById(R.id.btnMainRight);
        m_BtnMainRight2 = (Button) findViewById(R.id.btnMainRight2);
        if (mode.equals("button1")) {
            m_BtnMainRight.setTextColor(Color.parseColor("#00CACA"));
            m_BtnMainRight2.setTextColor(Color.parseColor("white"));
        } else if (mode.equals("button2")) {
            m_BtnMainRight.setTextColor(Color.parseColor("white"));
            m_BtnMainRight2.setTextColor(Color.parseColor("#00CACA"));
        }
    }

    /**
     * Same colors as setButtonBackground("button1").
     */
    protected void setDefault() {
        m_BtnMainRight = (Button) findViewById(R.id.btnMainRight);
        m_BtnMainRight2 = (Button) findViewById(R.id.btnMainRight2);
        m_BtnMainRight.setTextColor(Color.parseColor("#00CACA"));
        m_BtnMainRight2.setTextColor(Color.parseColor("white"));
    }

    /**
     * applyDimension multiplies by the display density and the cast truncates, e.g. 40 dp at
     * density 2.625 is 105.0, which gives 105 px.
     */
    protected int getPixels(int dipValue) {
        Resources r = getResources();
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue,
                r.getDisplayMetrics());
        return px;
    }

    /**
     * Checked in order: a stored context wins, then a null target means back, otherwise the target
     * activity is opened.
     */
    private final View.OnClickListener _OnBtnMainLeft = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (context != null) {
                ((CallActivity) context).toTextRecordView();
                return;
            }

            getIntent().getStringExtra("FROM_ACTIVITY");
            if (leftToActivity == null) {
                // BaseActivity.super calls FragmentActivity's onBackPressed directly, so an
                // onBackPressed override in a subclass is not run by this button.
                BaseActivity.super.onBackPressed();
            } else {
                Intent intent = new Intent(BaseActivity.this, leftToActivity);
                // The request code is always 0. Unless isMapActivity is set, this activity then
                // finishes, and overridePendingTransition(0, 0) removes the switch animation.
                startActivityForResult(intent, 0);
                if (isMapActivity) {
                    return;
                }
                BaseActivity.this.finish();
                BaseActivity.this.overridePendingTransition(0, 0);
            }
        }
    };

    /**
     * A stored context sends clicks to CallActivity's dialpad; otherwise it navigates only when
     * both thisActivity and rightToActivity are set, and this activity is not finished.
     */
    private final View.OnClickListener _OnBtnMainRight = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // For CallActivity: open dialpad
            if (context != null) {
                ((CallActivity) context).onBtnDialpadClicked();
                return;
            }

            // For other Activities: navigate to rightToActivity
            if(thisActivity != null && rightToActivity != null) {
                Intent intent = new Intent(thisActivity, rightToActivity);
                startActivityForResult(intent, 0);
                thisActivity.overridePendingTransition(0, 0);
            }
        }
    };

    /**
     * Enable Edge-to-Edge mode with transparent status bar and black navigation bar
     */
    protected void enableEdgeToEdge() {
        // Set system bar colors
        Window window = getWindow();
        // The status bar becomes see-through while the navigation bar stays opaque black.
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.BLACK);

        // For Android 11+ (API 30+), let the content draw behind the system bars
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From API 30 the decor stops fitting system windows, so content draws under the bars
            // and setupWindowInsetsForBottomView must supply the offsets.
            window.setDecorFitsSystemWindows(false);
        } else {
            // For Android 10 and below, use legacy SystemUiVisibility flags
            View decorView = window.getDecorView();
            // The LAYOUT_ flags only let content extend behind the bars; they do not hide the
            // status or navigation bar.
            int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            decorView.setSystemUiVisibility(flags);
        }
    }

    /**
     * Setup WindowInsets to handle system bar areas
     * Sizes the status/navigation bar backgrounds, pads the title bar
     * and sets the margins of the given bottom view
     */
    protected void setupWindowInsetsForBottomView(int viewId) {
        // Get the content view
        View contentView = findViewById(android.R.id.content);
        if (contentView != null) {
            // The listener runs on every inset dispatch, for example after rotation, and every
            // size below is assigned rather than added, so repeated dispatches do not add up.
            ViewCompat.setOnApplyWindowInsetsListener(contentView, (v, insets) -> {
                // Get status bar and navigation bar insets
                int statusBarHeight = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
                int navigationBarHeight = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
                int navigationBarLeft = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).left;
                // In landscape the navigation bar can sit at the side, so left and right insets
                // are read as well as the bottom one.
                int navigationBarRight = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).right;

                // 1. Update status bar background height
                View topStatusBarBackground = findViewById(R.id.status_bar_background);
                // The status-bar background takes exactly the top inset, e.g. 63 px, so the title
                // bar below it starts under the status bar.
                if (topStatusBarBackground != null) {
                    ViewGroup.LayoutParams statusBarParams = topStatusBarBackground.getLayoutParams();
                    statusBarParams.height = statusBarHeight;
                    topStatusBarBackground.setLayoutParams(statusBarParams);
                    Log.d(TAG, "Status bar background height set to: " + statusBarHeight);
                }

                // 2. Set title bar top padding
                View titleBar = findViewById(R.id.relativeLayout_title_bar);
                if (titleBar == null) {
                    // Try to find in the root layout
                    titleBar = getWindow().getDecorView().findViewById(R.id.relativeLayout_title_bar);
                }
                // Padding is applied only without a status-bar background, because applying both
                // would push the title bar down twice by the same height.
                if (titleBar != null && topStatusBarBackground == null) {
                    // Only add padding if status_bar_background is not being used
                    titleBar.setPadding(
                            titleBar.getPaddingLeft(),
                            statusBarHeight,  // Add status bar height as top padding
                            titleBar.getPaddingRight(),
                            titleBar.getPaddingBottom()
                    );
                    Log.d(TAG, "Title bar top padding set to: " + statusBarHeight);
                }

                // 3. Set bottom view margins for navigation bar
                View bottomView = findViewById(viewId);
                // Margins are set only when the parent uses MarginLayoutParams; otherwise the
                // bottom view is left as it is.
                if (bottomView != null && bottomView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) bottomView.getLayoutParams();
                    params.bottomMargin = navigationBarHeight;
                    params.leftMargin = navigationBarLeft;
                    params.rightMargin = navigationBarRight;
                    bottomView.setLayoutParams(params);
                    Log.d(TAG, "Bottom view margins updated for view ID: " + viewId);
                }

                // 4. Update navigation bar background height
                View navigationBarBackground = findViewById(R.id.navigation_bar_background);
                if (navigationBarBackground != null) {
                    ViewGroup.LayoutParams navigationBarParams = navigationBarBackground.getLayoutParams();
                    navigationBarParams.height = navigationBarHeight;
                    navigationBarBackground.setLayoutParams(navigationBarParams);
                    Log.d(TAG, "Navigation bar background height set to: " + navigationBarHeight);
                }

                // The insets are returned unconsumed, so child views still receive them.
                return insets;
            });
        }
    }
}
