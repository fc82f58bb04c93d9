/*
 * Dismiss listener that runs stopCooldown each time the dialog it is attached to is dismissed.
 */
package com.renvorio.mrp;

import android.content.DialogInterface;

    class RenvorioHallActivity$26 implements DialogInterface.OnDismissListener {
        final RenvorioHallActivity activity;
        final Runnable stopCooldown;
        /**
         * The constructor doesn't set g or forceRedownload; the nested retry runnable reads them
         * when it calls doDownloadAndPlay.
         */
        org.json.JSONObject g;
        boolean forceRedownload;

        RenvorioHallActivity$26(RenvorioHallActivity activity, Runnable stopCooldown) {
            super();
            this.activity = activity;
            this.stopCooldown = stopCooldown;
        }

        public void onDismiss(DialogInterface d) {
            stopCooldown.run();
        }
    }
