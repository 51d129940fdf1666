/*
 * Base activity that makes sure the permissions listed in PermissionHelper are granted before a
 * subclass proceeds. In onCreate, when needPermission is 1 and a permission is missing, it shows a
 * non-cancelable dialog explaining the request. The dialog offers a shortcut to the app's system
 * settings page, and its positive button asks for the permissions at runtime. The result callback
 * calls onPermissionGranted when everything was granted, and finishes the activity otherwise; the
 * deny button also finishes it. needPermission is read in onCreate, so it must be set before this
 * onCreate runs.
 */
package com.alronor.headset.utils.permission;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;

import com.alronor.headset.R;
import com.alronor.headset.common.AppLog;

public class PermissionGrantActivity extends Activity {

    /**
     * Kept so that a repeated showPermissionDialog can dismiss the previous dialog before showing
     * a new one.
     */
    private AlertDialog dialog = null;
    /**
     * Set only by the check in onCreate; the result callback does not change it.
     */
    private boolean granted = false;
    private boolean requestSent = false;
    private boolean dialogShown = false;
    /**
     * The default of -1 and the value 0 both skip the check; only 1 triggers it.
     */
    private int needPermission = -1;

    private void showPermissionDialog() {
        // 실제로 화면에 보여진다.
        if (dialog != null) {
            if (dialog.isShowing())
                dialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog);
        builder.setTitle(getString(R.string.permission_info_dialog_title));

        // Inflated with no parent because the builder attaches the view to the dialog.
        View dialogView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.permission_info_activity, null);
        View imageView = dialogView.findViewById(R.id.permission_shortcut);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stock Settings app's component comes first; devices without that activity
                // get the same screen from whichever app handles the action.
                ComponentName componentName = new ComponentName("com.android.settings", "com.android.settings.applications.InstalledAppDetails");
                Intent i = new Intent();
                i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                i.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                i.setComponent(componentName);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    startActivity(i.setComponent(null));
                }
            }
        });
        builder.setView(dialogView);
        builder.setPositiveButton(getString(R.string.permission_info_dialog_apply), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                AppLog.info(">>>>>>.position = " + position);
                // 실질적으로 권한을 요청하는 코드는 여기에 있다.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Request code 1 is the one onRequestPermissionsResult inspects result by
                    // result.
                    requestPermissions(PermissionHelper.permissions, 1);
                }
            }
        });
        builder.setNegativeButton(getString(R.string.permission_info_dialog_deny), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        dialog = builder.create();
        // Not cancelable, so Back or an outside tap cannot close it; only the two buttons end it,
        // and tapping the shortcut image leaves it open.
        dialog.setCancelable(false);
        dialog.show();
    }

    protected void setNeedPermission(int permission) {
        this.needPermission = permission;
    }

    public void setGranted(boolean flag) {
        granted = flag;
    }

    /**
     * Hook called when every requested permission was granted; it is empty here for subclasses to
     * override.
     */
    public void onPermissionGranted() {

    }

    public boolean getGranted() {
        return granted;
    }

    @Override
    protected
    @TargetApi(Build.VERSION_CODES.M)
    void onCreate(Bundle savedInstanceState) {

        // 셋팅없이 바로 진행할 경우는 0으로 세팅한다.
        if (needPermission != 0) {
            AppLog.error("mNeedPermission = " + needPermission);
            if (needPermission != 0 && needPermission == 1) {
                // Below API 23 hasPermissions always returns true, so older devices take the
                // granted branch and never reach requestPermissions.
                if (!PermissionHelper.hasPermissions(this)) {
                    setGranted(false);
                    if (!PermissionHelper.hasPermissions(this)) {
                        try {
                            showPermissionDialog();
                        } catch (Exception e) {
                            e.printStackTrace();
                            // If building or showing the dialog throws, the system permission
                            // prompt is requested directly instead.
                            requestPermissions(PermissionHelper.permissions, 1);
                        }
                    }
                } else {
                    setGranted(true);
                }
            }
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // Other request codes fall through with allGranted still true, so they count as granted.
        // Empty results, such as a cancelled request, count as refused.
        boolean allGranted = results.length > 0;
        if (requestCode == 1) {
            // Each entry in results matches the permission at the same index.
            for (int i = 0; i < results.length; i++) {
                AppLog.error("permission : " + permissions[i] + ", result : " + results[i]);
                if (results[i] != PackageManager.PERMISSION_GRANTED) allGranted = false;
            }
        }

        AppLog.info(":::::::::::allGranted : " + allGranted);
        if (allGranted) {
            onPermissionGranted();
        } else {
            finish();
        }
    }
}
