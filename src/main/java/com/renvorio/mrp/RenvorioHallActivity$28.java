/*
 * Shows the list progress dialog once the activity can host it. It clears listPdShowTask, then
 * gives up if the activity is finishing or destroyed. While the window lacks focus it reposts
 * itself every 120 ms. Once focused, it skips showing a second dialog when listPd is already
 * showing.
 */
package com.renvorio.mrp;

import android.app.ProgressDialog;
import android.os.Build;

    class RenvorioHallActivity$28 implements Runnable {
        final RenvorioHallActivity activity;
        final String val$msg;
        final String val$title;
        org.json.JSONObject g;
        boolean forceRedownload;

        RenvorioHallActivity$28(RenvorioHallActivity activity, String title, String msg) {
            super();
            this.activity = activity;
            this.val$title = title;
            this.val$msg = msg;
        }

        public void run() {
            // Cleared first, so listPdShowTask points at this task only while a delayed retry is
            // pending.
            activity.listPdShowTask = null;
            boolean hasFocus;
            try {
                if (activity.isFinishing())
                    return;
                // Activity.isDestroyed exists only from API 17, so older devices rely on the
                // isFinishing check alone.
                if (Build.VERSION.SDK_INT >= 17 && activity.isDestroyed())
                    return;
                hasFocus = activity.hasWindowFocus();
            } catch (Throwable th) {
                activity.listPd = null;
                return;
            }
            try {
                // Showing a dialog before the window has focus can fail, so retry shortly.
                if (!hasFocus) {
                    activity.listPdShowTask = this;
                    activity.ui.postDelayed(this, 120L);
                    return;
                }
                if (activity.listPd != null && activity.listPd.isShowing())
                    return;
                activity.listPd = ProgressDialog.show(activity, val$title, val$msg, true, false);
            } catch (Throwable th) {
                activity.listPd = null;
            }
        }
    }
