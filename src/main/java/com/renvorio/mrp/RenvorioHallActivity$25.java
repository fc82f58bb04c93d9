/*
 * Click listener that switches from the register dialog to the login dialog. It dismisses dlg,
 * runs stopCooldown, then calls showLoginDialog with the same afterOk, so a later login still runs
 * the pending action.
 */
package com.renvorio.mrp;

import android.app.AlertDialog;
import android.view.View;

    class RenvorioHallActivity$25 implements View.OnClickListener {
        final RenvorioHallActivity activity;
        final Runnable afterOk;
        final AlertDialog dlg;
        final Runnable stopCooldown;
        /**
         * The constructor doesn't set these four fields; they must be assigned before the nested
         * $25$1 handler reads them.
         */
        android.widget.EditText emailEt;
        android.widget.EditText codeEt;
        android.widget.EditText passEt;
        android.widget.EditText pass2Et;

        RenvorioHallActivity$25(RenvorioHallActivity activity, AlertDialog dlg, Runnable stopCooldown, Runnable afterOk) {
            super();
            this.activity = activity;
            this.dlg = dlg;
            this.stopCooldown = stopCooldown;
            this.afterOk = afterOk;
        }

        public void onClick(View v) {
            // A failed dismiss is ignored, so stopCooldown and the login dialog still run.
            try {
                dlg.dismiss();
            } catch (Throwable th) {
            }
            stopCooldown.run();
            activity.showLoginDialog(afterOk);
        }
    }
