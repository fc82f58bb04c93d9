/*
 * Checks the stored session off the UI thread, then on the activity's ui handler binds the result,
 * refreshes the account bar and toasts any server message.
 */
package com.renvorio.mrp;

import org.json.JSONObject;

class RenvorioHallActivity$16 implements Runnable {

    RenvorioHallActivity$16(RenvorioHallActivity activity) {
        this.activity = activity;
    }

    public void run() {
        // Any exception from the check is caught and dropped, so the account bar keeps its current
        // state.
        try {
            final JSONObject result = RenvorioAuth.checkSession(activity);
            activity.ui.post(new Runnable() {
                public void run() {
                    RenvorioAuth.bindCheckResult(activity, result);
                    activity.refreshAccountBar();
                    final String msg = result.optString("message", "");
                    // A missing or empty message produces no toast.
                    if (msg.length() != 0) {
                        activity.toast(msg);
                    }
                }
            });
        } catch (final Exception ignored) {
        }
    }

    final RenvorioHallActivity activity;
    android.app.AlertDialog dlg;
    Runnable afterOk;
}
