/*
 * Logs out through RenvorioAuth when a dialog button is pressed, then refreshes the account bar
 * and confirms with a toast.
 */
package com.renvorio.mrp;

import android.content.DialogInterface;

class RenvorioHallActivity$17 implements DialogInterface.OnClickListener {
    /**
     * The login click handler reads these fields, so they must be set before it runs.
     */
    android.widget.EditText emailField;
    android.widget.EditText passField;
    android.app.AlertDialog dialog;
    Runnable afterLogin;

    RenvorioHallActivity$17(RenvorioHallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        RenvorioAuth.logout(activity);
        activity.refreshAccountBar();
        activity.toast("已退出登录");
    }

    final RenvorioHallActivity activity;
}
