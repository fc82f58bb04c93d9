package com.ralnorio.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Runtime permission calls; below API 23 every permission is granted at install time.
 */
public class PermissionUtils {

    public static void requestPermissions(Activity activity, String[] perms, int code) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(perms, code);
        }
    }

    public static int checkSelfPermission(Context context, String perm) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return PackageManager.PERMISSION_GRANTED;
        }
        return context.checkSelfPermission(perm);
    }
}
