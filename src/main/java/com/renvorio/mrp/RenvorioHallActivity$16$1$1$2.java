/*
 * Handles a failed login on the ui thread. It closes the progress dialog, re-enables the login
 * dialog's positive button for a retry, and toasts the error message or a fixed fallback.
 */
package com.renvorio.mrp;

import android.content.DialogInterface;

class RenvorioHallActivity$16$1$1$2 implements Runnable {
   final RenvorioHallActivity$16$1$1 outer;
   final Exception error;

   RenvorioHallActivity$16$1$1$2(RenvorioHallActivity$16$1$1 outer, Exception error) {
      this.outer = outer;
      this.error = error;
   }

   public void run() {
      try {
         // Errors here are ignored, so the button is still re-enabled.
         this.outer.loginDialog.dismiss();
      } catch (Throwable e) {
      }

      this.outer.outer.outer.dlg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);

      this.outer.outer.outer.activity.toast(this.error.getMessage() != null ? this.error.getMessage() : "登录失败");
   }
}
