/*
 * Lists the permissions the app requests at runtime, currently only READ_CONTACTS, and checks
 * whether all of them are granted. Below Android 6.0 (API 23) permissions are granted at install
 * time, so the check reports true there.
 */
package com.alronor.headset.utils.permission;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.alronor.headset.common.AppLog;

/**
 *  Contacts 에 관한 권한이 허용되어 있는지 확인한다.
 */

public abstract class PermissionHelper {

    public static final String[] permissions = {"android.permission.READ_CONTACTS"};

    public static boolean isRuntimePermissionSupported() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean hasPermissions(Context context) {
        if (!isRuntimePermissionSupported()) {
            return true;
        } else {
            // Returns false at the first permission that is not granted; it returns true only when
            // every entry passes.
            for (String s : permissions) {
                if (context.checkSelfPermission(s) !=
                        PackageManager.PERMISSION_GRANTED) {
                    AppLog.info("not granted permission : " + s);
                    return false;
                } else {
                    AppLog.info("granted permission : " + s);
                }
            }
            return true;
        }
    }
}
