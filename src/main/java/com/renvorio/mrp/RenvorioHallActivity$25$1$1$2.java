/*
 * Failure step of registration, run on the UI thread: dismisses the progress dialog, re-enables
 * the register button and toasts the error.
 */
package com.renvorio.mrp;

import android.content.DialogInterface;

    class RenvorioHallActivity$25$1$1$2 implements Runnable {
        final RenvorioHallActivity$25$1$1 this$2;
        final Exception e;

        RenvorioHallActivity$25$1$1$2(RenvorioHallActivity$25$1$1 outer, Exception e) {
            super();
            this.this$2 = outer;
            this.e = e;
        }

        public void run() {
            try {
                this$2.val$pd.dismiss();
            } catch (Throwable th) {
            }
            // Undoes the disable done in the click handler, so the user can correct the fields and
            // submit again.
            this$2.this$1.this$0.dlg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
            // A null exception message falls back to the fixed failure text.
            this$2.this$1.this$0.activity.toast(e.getMessage() != null ? e.getMessage() : "注册失败");
        }
    }
