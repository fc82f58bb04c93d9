package com.renvorio.mrp;

import android.content.DialogInterface;

class RenvorioHallActivity$10$1$1$2 implements Runnable {
   final RenvorioHallActivity$10$1$1 outer;
   final Exception error;

   RenvorioHallActivity$10$1$1$2(RenvorioHallActivity$10$1$1 outer, Exception error) {
      this.outer = outer;
      this.error = error;
   }

   public void run() {
      // Re-enabling the positive button allows a retry. A null message
      // falls back to the fixed text.
      this.outer.outer.outer.dlg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
      this.outer.outer.outer.activity.toast(this.error.getMessage() != null ? this.error.getMessage() : "登录失败");
   }
}
