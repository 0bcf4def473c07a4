/*
 * Shows a claim screen whose buttons and title-bar controls depend on whether the application's
 * show-once flag has been set. onCreate reads that flag into isFirst, sets up the bar and buttons
 * from it, then asks for camera, audio and fine-location permissions if any are missing. A denial
 * opens a dialog offering the app's settings page. On first run only the claim button works and
 * Back is ignored; the claim sets the flag, hands off to EditPhoneNumberActivity and finishes this
 * screen. On later runs only the edit-phone path works.
 */
package tw.gov.prisalin.videocall.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

import tw.gov.prisalin.videocall.MyApplication;
import tw.gov.prisalin.videocall.R;
import tw.gov.prisalin.videocall.sip.MapActivity;

public class ConditionActivity extends BaseActivity {
    private final static String TAG = "101Report_Condition";
    private static final boolean D = false;

    private static final int PERMISSION_REQUEST_CODE = 1;

    /**
     * True when the application flag is not yet set; it is read once in onCreate, and everything
     * else branches on it.
     */
    private boolean isFirst = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature has to be requested before setContentView, and the custom title
        // layout is applied only if the request succeeded.
        boolean useCustomTitle = this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.police_claim);
        if (useCustomTitle) {
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                    R.layout.maintitlebar);
        }
        // This must run before _initControls and _initView, since both read isFirst.
        isFirst = !((MyApplication) getApplicationContext()).getInputShowOnce();
        _initControls();
        _initView();
        checkPermission();
    }

    /**
     * Returns true only when all three permissions are granted. Otherwise it requests just the
     * missing ones in a single call; for example, with camera granted it asks for audio and
     * location only. onCreate ignores the return value and relies on onRequestPermissionsResult
     * instead.
     */
    private boolean checkPermission() {
        int cameraPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int recordAudioPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        int locationPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        boolean result = true;
        List<String> permissionRequestList = new ArrayList<String>();
        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            permissionRequestList.add(Manifest.permission.CAMERA);
            result = false;
        }
        if (recordAudioPermission != PackageManager.PERMISSION_GRANTED) {
            permissionRequestList.add(Manifest.permission.RECORD_AUDIO);
            result = false;
        }
        if (locationPermission != PackageManager.PERMISSION_GRANTED) {
            permissionRequestList.add(Manifest.permission.ACCESS_FINE_LOCATION);
            result = false;
        }
        if (!result) {
            ActivityCompat.requestPermissions(this, permissionRequestList.toArray(new String[0]), PERMISSION_REQUEST_CODE);
        }
        return result;
    }

    /**
     * Both buttons share one listener, but only the positive button acts, opening this package's
     * system details page; the negative button just closes the dialog.
     */
    private void alertPermissionDialog() {
        OnClickListener onClickListener = new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                        startActivity(intent);
                        break;
                    default:
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.str_mapactivity_01);
        builder.setMessage(R.string.str_mapactivity_02);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setPositiveButton(R.string.str_mapactivity_03, onClickListener);
        builder.setNegativeButton(R.string.str_mapactivity_04, onClickListener);
        builder.create();
        // Because the dialog cannot be cancelled, the user has to choose one of the two buttons.
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                boolean result = true;
                // Mismatched array lengths count as a denial. Two empty arrays are equal in
                // length, so they pass the loop as granted.
                if (permissions.length != grantResults.length) {
                    alertPermissionDialog();
                    return;
                }
                // The loop does not stop early; any single denied entry makes result false.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        result = false;
                    }
                }
                if (!result) {
                    alertPermissionDialog();
                    return;
                }
                break;
        }
    }

    /**
     * Exactly one of the two buttons is visible, matching the guards in onClickClaim and
     * onEditPhone.
     */
    private void _initView() {
        Button btnClaim = (Button) findViewById(R.id.btnClaim);
        Button btnEditPhone = (Button) findViewById(R.id.btnEditPhone);

        if (isFirst) {
            btnClaim.setVisibility(View.VISIBLE);
            btnEditPhone.setVisibility(View.GONE);
        } else {
            btnClaim.setVisibility(View.GONE);
            btnEditPhone.setVisibility(View.VISIBLE);
        }
    }

    private void _initControls() {
        this.thisActivity = this;
        setBarTitle(R.string.service_claim);
        // On first run neither bar button gets an image and both point to MapActivity; otherwise
        // the left button shows the back image.
        if (isFirst) {
            setLeftButton(0, MapActivity.class);
            setRightButton(0, MapActivity.class);
        } else {
            setLeftButton(R.drawable.intro_back_btn, 65);
            setRightButton(0, MapActivity.class);
        }
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onPause() {
        super.onPause();
    }

    protected void onStop() {
        super.onStop();
    }

    protected void onRestart() {
        super.onRestart();
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    public void onClickClaim(View v) {
        // The flag is stored before leaving, so any later visit reads isFirst as false and gets
        // the edit-phone layout.
        if (isFirst) {
            ((MyApplication) getApplicationContext()).setInputShowOnce(true);
            // The static field is set before the new activity starts, so EditPhoneNumberActivity
            // can see it as it opens.
            EditPhoneNumberActivity.fromActivity = this;
            Intent intent = new Intent().setClass(ConditionActivity.this, EditPhoneNumberActivity.class);
            startActivity(intent);
            finish();
            // Passing zeros removes the transition animation for the switch that startActivity and
            // finish just queued.
            this.overridePendingTransition(0, 0);
        }
    }

    public void onEditPhone(View v) {
        if (!isFirst) {
            EditPhoneNumberActivity.fromActivity = this;
            Intent intent = new Intent().setClass(ConditionActivity.this, EditPhoneNumberActivity.class);
            startActivity(intent);
            finish();
            this.overridePendingTransition(0, 0);
        }
    }

    /**
     * On first run Back does nothing, so the user can leave only through the claim button or the
     * bar buttons.
     */
    public void onBackPressed() {
        if (!isFirst) {
            super.onBackPressed();
        }
    }
}
