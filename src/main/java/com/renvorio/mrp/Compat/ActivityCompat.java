package com.renvorio.mrp.Compat;

import android.app.Activity;

import com.ralnorio.utils.PermissionUtils;

/** Runtime permission request; below API 23 permissions are granted at install and nothing is asked. */
public final class ActivityCompat {
    private ActivityCompat() {}

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        PermissionUtils.requestPermissions(activity, permissions, requestCode);
    }
}
