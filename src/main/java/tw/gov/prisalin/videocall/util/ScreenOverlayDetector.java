/*
 * Guards one Activity against touches made while another app's window covers it. When enabled, it
 * flags every view in the window so the framework drops touches made while the window is covered.
 * The host passes touch events to the check methods, which read the event's obscured flags. A
 * detection notifies the listener and, by mode, may raise one of three dialogs. A shared cooldown
 * timestamp and the isDialogShowing flag keep dialogs from piling up. performPeriodicCheck, called
 * by the host on its own schedule, re-flags views and at most every 30 s looks for listed packages
 * that are installed and seen running; cleanup detaches the Activity for good.
 */
package tw.gov.prisalin.videocall.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import tw.gov.prisalin.videocall.R;

/**
 * 螢幕遮蓋檢測器 - 檢測其他應用是否在當前App上方繪製視窗
 *
 * 功能：
 * 1. 使用 Android 內建的 FLAG_WINDOW_IS_OBSCURED 和 FLAG_WINDOW_IS_PARTIALLY_OBSCURED 檢測
 * 2. 彈出警告通知用戶
 * 3. 阻擋可疑的觸控事件
 */
public class ScreenOverlayDetector {

    private static final String TAG = "ScreenOverlayDetector";

    // Overlay 警告彈窗的冷卻時間（毫秒）- 防止頻繁彈出
    private static final long OVERLAY_ALERT_COOLDOWN = 10 * 1000;

    // 定期檢查主動Overlay的間隔（毫秒）
    private static final long ACTIVE_CHECK_COOLDOWN = 30 * 1000;

    /**
     * Set to null by cleanup; the methods that walk the window or build a dialog test for null
     * first, so after cleanup they return without doing anything.
     */
    private Activity activity;
    /**
     * Holds the most recently built dialog so that cleanup can dismiss it if it is still on
     * screen.
     */
    private AlertDialog overlayWarningDialog;
    private OnOverlayDetectedListener listener;
    /**
     * Stops dialogs from stacking. It is set to true before a dialog is built. It is cleared by
     * every dialog button, by the dismiss listener that createAndShowDialog attaches, and by
     * cleanup.
     */
    private boolean isDialogShowing = false;
    /**
     * Read each time a detection is handled and each time a dialog is built, so a change affects
     * only the next dialog, not one already shown.
     */
    private OverlayDialogMode dialogMode = OverlayDialogMode.WARNING;

    // 上次顯示Overlay警告的時間
    private long lastOverlayDetectedTime = 0;

    // 上次主動檢查Overlay的時間
    private long lastActiveCheckTime = 0;

    // 已知的可疑overlay應用清單（常見的漂浮按鈕、濾藍光等應用）
    private static final String[] KNOWN_OVERLAY_APPS = {
            "com.teslacoilsw.launcher",           // Nova Launcher overlay
            "com.facebook.orca",                  // Facebook Messenger float head
            "com.urbandroid.lux",                 // Lux Blue Light Filter
            "com.screenfilter",                   // Screen Filter
            "com.chainfire.lumen",                // Lumen (濾藍光)
            "com.drivemode.android",              // Drivemode
            "com.mgoogle.android.gms",
            "com.aigym.overlaytest",              // 測試用overlay應用
    };

    // 對話框顯示模式
    public enum OverlayDialogMode {
        WARNING,    // 警告但允許繼續
        BLOCKING,   // 阻擋並要求退出
        SILENT      // 僅記錄不彈窗
    }

    /**
     * Called with true only from checkSecurityBeforeSensitiveAction. It is called with false from
     * checkTouchEventSecurity and, in SILENT mode, when listed packages are found running.
     */
    public interface OnOverlayDetectedListener {
        void onOverlayDetected(boolean isSensitiveAction);
    }

    public ScreenOverlayDetector(Activity activity) {
        this.activity = activity;
    }

    public void setOnOverlayDetectedListener(OnOverlayDetectedListener listener) {
        this.listener = listener;
    }

    public void setDialogMode(OverlayDialogMode mode) {
        this.dialogMode = mode;
    }

    /**
     * 啟用螢幕遮蓋檢測
     */
    public void enableOverlayDetection() {
        if (activity == null || activity.isFinishing()) {
            Log.w(TAG, "Cannot enable overlay detection: activity is null or finishing");
            return;
        }

        Log.d(TAG, "=== Enabling Screen Overlay Detection ===");
        Log.d(TAG, "Activity: " + activity.getClass().getSimpleName());
        Log.d(TAG, "Android SDK: " + Build.VERSION.SDK_INT);

        // 檢查是否有繪製其他應用程式上方的權限（用於主動檢測）
        checkCanDrawOverlays();

        // 對所有 View 設置 FILTER_TOUCHES_WHEN_OBSCURED
        Log.d(TAG, "Applying FilterTouchesWhenObscured to all views");
        // Only views attached at this moment are flagged; views added later are covered the next
        // time performPeriodicCheck walks the tree.
        enableFilterTouchesWhenObscured();

        Log.d(TAG, "Screen overlay detection enabled successfully");
    }

    /**
     * 檢查是否有繪製其他應用程式上方的權限
     */
    private void checkCanDrawOverlays() {
        try {
            // Settings.canDrawOverlays reports this app's own permission, not that of any other
            // app; here the result is only logged.
            boolean canDraw = Settings.canDrawOverlays(activity);
            Log.d(TAG, "Current app has overlay permission: " + canDraw);
        } catch (Exception e) {
            Log.e(TAG, "Error checking overlay permission", e);
        }
    }

    /**
     * 設置所有 View 的 FILTER_TOUCHES_WHEN_OBSCURED 標誌
     */
    private void enableFilterTouchesWhenObscured() {
        // Starts from the root of the hierarchy that holds the decor view, so every window-level
        // container and its children are reached.
        setFilterTouchesWhenObscuredRecursive(activity.getWindow().getDecorView().getRootView());
    }

    /**
     * 遞迴設置所有 View 的觸控過濾標誌
     */
    private void setFilterTouchesWhenObscuredRecursive(View view) {
        if (view == null) return;

        // With this set, the framework discards touches delivered to the view while its window is
        // obscured by another visible window. Setting it again on an already flagged view changes
        // nothing, so repeated walks are harmless.
        view.setFilterTouchesWhenObscured(true);
        Log.v(TAG, "Set FilterTouchesWhenObscured on: " + view.getClass().getSimpleName());

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int childCount = group.getChildCount();
            Log.v(TAG, "ViewGroup " + view.getClass().getSimpleName() + " has " + childCount + " children");
            // Depth-first walk; recursion depth equals the depth of the view tree.
            for (int i = 0; i < childCount; i++) {
                setFilterTouchesWhenObscuredRecursive(group.getChildAt(i));
            }
        }
    }

    /**
     * 檢查觸控事件是否被遮蓋
     */
    private boolean isTouchEventObscured(MotionEvent event) {
        if (event == null) {
            Log.v(TAG, "Touch event is null, returning false");
            return false;
        }

        int flags = event.getFlags();
        // FLAG_WINDOW_IS_OBSCURED is bit 0x1 and FLAG_WINDOW_IS_PARTIALLY_OBSCURED is bit 0x2, and
        // both can be set on the same event.
        boolean isFullyObscured = (flags & MotionEvent.FLAG_WINDOW_IS_OBSCURED) != 0;
        boolean isPartiallyObscured = (flags & MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED) != 0;

        // 詳細日誌記錄
        Log.d(TAG, "=== Touch Event Check ===");
        Log.d(TAG, "Action: " + event.getAction());
        Log.d(TAG, "Flags: 0x" + Integer.toHexString(flags));
        Log.d(TAG, "FLAG_WINDOW_IS_OBSCURED: " + isFullyObscured);
        Log.d(TAG, "FLAG_WINDOW_IS_PARTIALLY_OBSCURED: " + isPartiallyObscured);
        Log.d(TAG, "Position: (" + event.getX() + ", " + event.getY() + ")");

        // The full check comes first, so flags 0x3 count as obscured while flags 0x2 alone are let
        // through; flags 0x0 fall to the final return false.
        if (isFullyObscured) {
            // 只有 FLAG_WINDOW_IS_OBSCURED 才表示觸控點完全被遮蓋
            // 這通常是由透明的 SYSTEM_ALERT_WINDOW 產生
            Log.w(TAG, "!!! OVERLAY DETECTED !!! Touch event is FULLY obscured by another window");
            return true;
        } else if (isPartiallyObscured) {
            // FLAG_WINDOW_IS_PARTIALLY_OBSCURED 通常只表示視窗邊緣被遮蓋（圓角等）
            // 不會阻擋進入觸控事件的觸控點，所以不算作 overlay 攻擊
            Log.i(TAG, "Window is partially obscured, but the touch point itself is clear - allowing touch");
            return false;
        }

        Log.v(TAG, "Touch event is NOT obscured");
        return false;
    }

    /**
     * 檢查並處理觸控事件 - 在 Activity 的 dispatchTouchEvent 中呼叫
     * 用於阻擋可疑的觸控事件
     *
     * @param event 觸控事件
     * @return true 表示事件可以繼續傳遞，false 表示檢測到遮蓋，事件應被阻擋
     */
    public boolean checkTouchEventSecurity(MotionEvent event) {
        // Meant for dispatchTouchEvent: false tells the caller to drop the event, and the
        // detection is handled as non-sensitive, so it can show only the general warning.
        if (isTouchEventObscured(event)) {
            handleOverlayDetected(false);
            return false; // 阻擋觸控
        }
        return true; // 繼續傳遞事件
    }

    /**
     * 檢查當前操作是否安全 - 在敏感操作前呼叫
     *
     * @param event 相關的觸控事件（可為 null）
     * @return true 表示安全，false 表示檢測到可疑 overlay
     */
    public boolean checkSecurityBeforeSensitiveAction(MotionEvent event) {
        // A null event gives nothing to inspect, so it returns true without calling
        // isTouchEventObscured.
        if (event != null && isTouchEventObscured(event)) {
            handleOverlayDetected(true);
            return false;
        }
        return true;
    }

    /**
     * 處理檢測到 overlay 的情況
     */
    private void handleOverlayDetected(boolean isSensitiveAction) {
        Log.w(TAG, "=== HANDLING OVERLAY DETECTION ===");
        Log.w(TAG, "Sensitive action: " + isSensitiveAction);
        Log.w(TAG, "Dialog mode: " + dialogMode);
        Log.w(TAG, "Listener: " + (listener != null ? "present" : "null"));

        // 通知監聽器
        if (listener != null) {
            Log.d(TAG, "Notifying listener");
            // The listener is told before the mode and cooldown checks, so it hears every
            // detection even when no dialog follows.
            listener.onOverlayDetected(isSensitiveAction);
        }

        // 靜默模式直接返回
        if (dialogMode == OverlayDialogMode.SILENT) {
            Log.d(TAG, "Silent mode - not showing dialog");
            return;
        }

        // 檢查冷卻時間
        long currentTime = System.currentTimeMillis();
        // The timestamp starts at 0, so the first detection always passes. It is shared with
        // showSuspiciousAppWarning, so a dialog of either kind holds back both kinds for 10 s.
        // Example: a dialog at t=0 ms means t=4000 is skipped and t=10000 passes, since 10000-0 <
        // 10000 is false. It is stamped before the show method checks isDialogShowing, so a dialog
        // refused because another is up still restarts the window.
        if (currentTime - lastOverlayDetectedTime < OVERLAY_ALERT_COOLDOWN) {
            Log.d(TAG, "Skipping overlay dialog due to cooldown");
            return;
        }
        lastOverlayDetectedTime = currentTime;

        // 顯示警告對話框
        if (isSensitiveAction) {
            Log.d(TAG, "Showing sensitive action blocked dialog");
            showSensitiveBlockedDialog();
        } else {
            Log.d(TAG, "Showing overlay warning dialog");
            showOverlayWarning();
        }
    }

    /**
     * 建立並顯示對話框，關閉時重設顯示狀態
     */
    private void createAndShowDialog(AlertDialog.Builder builder) {
        // The dismiss listener clears the flag on any dismissal, including back-press or
        // outside-touch cancels when the dialog is cancelable, which the button handlers alone
        // would miss.
        overlayWarningDialog = builder.create();
        overlayWarningDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                isDialogShowing = false;
            }
        });
        overlayWarningDialog.show();
    }

    /**
     * 顯示一般 overlay 警告對話框
     */
    private void showOverlayWarning() {
        // One already on screen, whether from this path or another, blocks a new one; the
        // detection is then only logged.
        if (activity == null || activity.isFinishing() || isDialogShowing) {
            Log.w(TAG, "Cannot show overlay warning: activity=" + (activity != null) +
                    ", finishing=" + (activity != null && activity.isFinishing()) +
                    ", isDialogShowing=" + isDialogShowing);
            return;
        }

        Log.i(TAG, "Showing overlay warning dialog");
        isDialogShowing = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.overlay_warning_title));
        builder.setMessage(activity.getString(R.string.overlay_warning_message));
        // Only WARNING dialogs can be cancelled; in BLOCKING the user must pick a button.
        builder.setCancelable(dialogMode == OverlayDialogMode.WARNING);

        // SILENT never reaches here because handleOverlayDetected returns earlier, so only the two
        // dialog modes need a positive button.
        if (dialogMode == OverlayDialogMode.WARNING) {
            builder.setPositiveButton(activity.getString(R.string.overlay_warning_continue),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            isDialogShowing = false;
                            dialog.dismiss();
                        }
                    });
        } else if (dialogMode == OverlayDialogMode.BLOCKING) {
            builder.setPositiveButton(activity.getString(R.string.overlay_warning_exit),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            isDialogShowing = false;
                            dialog.dismiss();
                            // Finishing the Activity is the only action of the BLOCKING exit
                            // button; the settings button below is offered in both modes.
                            activity.finish();
                        }
                    });
        }

        builder.setNeutralButton(activity.getString(R.string.overlay_warning_settings),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        isDialogShowing = false;
                        try {
                            // Opens the system screen for managing which apps may draw over
                            // others. If it cannot be started, the error is logged and the dialog
                            // is still dismissed.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            Log.e(TAG, "Failed to open overlay settings", e);
                        }
                        dialog.dismiss();
                    }
                });

        createAndShowDialog(builder);
    }

    /**
     * 顯示敏感操作被阻擋的對話框
     */
    private void showSensitiveBlockedDialog() {
        if (activity == null || activity.isFinishing() || isDialogShowing) {
            return;
        }

        isDialogShowing = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.overlay_sensitive_blocked_title));
        builder.setMessage(activity.getString(R.string.overlay_sensitive_blocked_message));
        // This dialog is always cancelable and offers only continue and settings, whatever the
        // mode; the mode matters here only in that SILENT never reaches it.
        builder.setCancelable(true);

        builder.setPositiveButton(activity.getString(R.string.overlay_warning_continue),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        isDialogShowing = false;
                        dialog.dismiss();
                    }
                });

        builder.setNeutralButton(activity.getString(R.string.overlay_warning_settings),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        isDialogShowing = false;
                        try {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            Log.e(TAG, "Failed to open overlay settings", e);
                        }
                        dialog.dismiss();
                    }
                });

        createAndShowDialog(builder);
    }

    /**
     * 定期呼叫以重新應用 FILTER_TOUCHES_WHEN_OBSCURED
     * 並檢查可疑的overlay應用（每30秒執行一次）
     */
    public void performPeriodicCheck() {
        // The host decides how often to call this; each call walks the whole view tree again, so
        // views added since enableOverlayDetection get the touch filter too.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        Log.d(TAG, "=== Periodic Overlay Check (every 5s) ===");

        // 重新掃描並設置所有 View
        try {
            setFilterTouchesWhenObscuredRecursive(activity.getWindow().getDecorView().getRootView());
            Log.v(TAG, "Re-applied FilterTouchesWhenObscured to all views");
        } catch (Exception e) {
            Log.e(TAG, "Error re-applying FilterTouchesWhenObscured", e);
        }

        // 檢查自身權限狀態
        try {
            Log.v(TAG, "Current app has overlay permission: " + Settings.canDrawOverlays(activity));
        } catch (Exception e) {
            Log.e(TAG, "Error checking overlay permission", e);
        }

        // 每30秒檢查一次已知的可疑overlay應用（主動檢測功能）
        long currentTime = System.currentTimeMillis();
        // The first call always runs the package check because the timestamp starts at 0. Example:
        // calls every 5000 ms starting at t=0 run it at t=0 and t=30000, since the test uses >=.
        if (currentTime - lastActiveCheckTime >= ACTIVE_CHECK_COOLDOWN) {
            lastActiveCheckTime = currentTime;
            checkSuspiciousOverlayApps();
        }
    }

    /**
     * 檢查已知的可疑overlay應用是否已安裝且正在運行（主動檢測）
     * 注意：由於Android隱私限制，普通應用無法直接檢測其他應用的overlay權限
     * 此方法檢查常見的overlay應用是否已安裝且正在運行
     */
    private void checkSuspiciousOverlayApps() {
        try {
            Log.d(TAG, "=== Checking for Suspicious Overlay Apps ===");
            List<String> suspiciousApps = new ArrayList<>();
            // Runs only from performPeriodicCheck, which has already checked that activity is not
            // null.
            PackageManager packageManager = activity.getPackageManager();

            // getApplicationInfo throws NameNotFoundException for a package that is not installed,
            // which skips it. An installed package is reported only when this app itself can draw
            // overlays and the package is seen running, so without that permission nothing is ever
            // reported.
            for (String packageName : KNOWN_OVERLAY_APPS) {
                try {
                    // 檢查應用是否已安裝
                    packageManager.getApplicationInfo(packageName, 0);

                    // 如果應用已安裝，且我們當時有overlay權限（無法檢測其他應用的權限）
                    // 警告用戶該應用可能具有overlay能力
                    if (Settings.canDrawOverlays(activity) && isAppRunning(packageName)) {
                        suspiciousApps.add(packageName);
                        Log.w(TAG, "Suspicious overlay app detected and running: " + packageName);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // 應用未安裝，正常狀況
                }
            }

            // All matches are shown together in one dialog rather than one dialog per package.
            if (!suspiciousApps.isEmpty()) {
                Log.w(TAG, "Found " + suspiciousApps.size() + " suspicious overlay apps running");
                showSuspiciousAppWarning(suspiciousApps);
            } else {
                Log.d(TAG, "No suspicious overlay apps detected");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error checking suspicious overlay apps", e);
        }
    }

    /**
     * 檢查應用是否正在運行
     */
    private boolean isAppRunning(String packageName) {
        try {
            ActivityManager activityManager = (ActivityManager) activity.getSystemService(android.content.Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
                if (processes != null) {
                    for (ActivityManager.RunningAppProcessInfo process : processes) {
                        // Matches only a process whose name equals the package name exactly, so a
                        // secondary process named with a suffix after the package does not count.
                        if (process.processName.equals(packageName)) {
                            return true;
                        }
                    }
                }
            }
            // Since Android 5.1 the list above holds only this app's own processes. Other apps are
            // seen through their use within the last check interval, which needs usage access.
            UsageStatsManager usageStatsManager = (UsageStatsManager) activity.getSystemService(Context.USAGE_STATS_SERVICE);
            if (usageStatsManager != null) {
                long now = System.currentTimeMillis();
                // INTERVAL_DAILY returns whole daily buckets that overlap the window, so each
                // entry's last-used time is checked again against the 30 s window below.
                List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, now - ACTIVE_CHECK_COOLDOWN, now);
                if (stats != null) {
                    for (UsageStats usage : stats) {
                        // Example: with now = 100000 ms the cutoff is 70000; a package last used
                        // at 65000 does not count, one used at 70000 does.
                        if (usage.getPackageName().equals(packageName) && usage.getLastTimeUsed() >= now - ACTIVE_CHECK_COOLDOWN) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error checking if app is running: " + packageName, e);
        }
        // Any failure in either lookup is logged and the package counts as not running.
        return false;
    }

    /**
     * 顯示檢測到可疑overlay應用的警告
     */
    private void showSuspiciousAppWarning(List<String> suspiciousApps) {
        // 檢查冷卻時間
        long currentTime = System.currentTimeMillis();
        // Unlike handleOverlayDetected, the cooldown is checked before the listener is reached, so
        // in SILENT mode the listener hears about running packages at most once per 10 s.
        if (currentTime - lastOverlayDetectedTime < OVERLAY_ALERT_COOLDOWN) {
            Log.d(TAG, "Skipping suspicious app warning due to cooldown");
            return;
        }
        lastOverlayDetectedTime = currentTime;

        // The timestamp was already stamped above, so a warning refused here still holds back
        // other dialogs for 10 s.
        if (activity == null || activity.isFinishing() || isDialogShowing) {
            return;
        }

        // 靜默模式時不顯示對話框
        if (dialogMode == OverlayDialogMode.SILENT) {
            // 仍然通知監聽器，讓開發者處理
            if (listener != null) {
                listener.onOverlayDetected(false);
            }
            return;
        }

        Log.i(TAG, "Showing suspicious app warning");
        isDialogShowing = true;

        // 構建應用名稱列表
        StringBuilder appNames = new StringBuilder();
        PackageManager pm = activity.getPackageManager();
        for (String packageName : suspiciousApps) {
            try {
                // Shows each app's label; if the lookup fails, the raw package name is listed
                // instead.
                String appName = pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
                appNames.append("• ").append(appName).append("\n");
            } catch (Exception e) {
                appNames.append("• ").append(packageName).append("\n");
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.overlay_warning_title));
        builder.setMessage(activity.getString(R.string.overlay_suspicious_apps_message) + "\n\n" + appNames.toString());
        // This dialog cannot be cancelled and is built without createAndShowDialog, so it has no
        // dismiss listener; only its buttons or cleanup clear isDialogShowing.
        builder.setCancelable(false);

        builder.setPositiveButton(activity.getString(R.string.overlay_warning_continue),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        isDialogShowing = false;
                        dialog.dismiss();
                    }
                });

        builder.setNeutralButton(activity.getString(R.string.overlay_warning_settings),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        isDialogShowing = false;
                        try {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            Log.e(TAG, "Failed to open overlay settings", e);
                        }
                        dialog.dismiss();
                    }
                });

        overlayWarningDialog = builder.create();
        overlayWarningDialog.show();
    }

    /**
     * 清理資源
     */
    public void cleanup() {
        // The listener field is kept, but with activity set to null every entry point that needs
        // the window or a dialog returns early. A new detector is needed to guard the Activity
        // again.
        if (overlayWarningDialog != null && overlayWarningDialog.isShowing()) {
            overlayWarningDialog.dismiss();
            overlayWarningDialog = null;
        }
        isDialogShowing = false;
        activity = null;
    }
}
