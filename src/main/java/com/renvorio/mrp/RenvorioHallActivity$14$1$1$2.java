package com.renvorio.mrp;

import android.content.DialogInterface;

class RenvorioHallActivity$14$1$1$2 implements Runnable {
   final RenvorioHallActivity$14$1$1 outer;
   final Exception error;

   RenvorioHallActivity$14$1$1$2(RenvorioHallActivity$14$1$1 outer, Exception error) {
      this.outer = outer;
      this.error = error;
   }

   /**
    * Re-enabling the positive button allows a retry. A null message falls back to
    * the fixed text.
    */
   public void run() {
      this.outer.outer.outer.dlg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
      this.outer.outer.outer.activity.toast(this.error.getMessage() != null ? this.error.getMessage() : "登录失败");
   }
}
