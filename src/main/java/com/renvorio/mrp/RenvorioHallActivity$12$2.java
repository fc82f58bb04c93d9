/*
 * Reports a failed search on the ui thread. It clears the loading flag and puts the error message
 * in the status line.
 */
package com.renvorio.mrp;

class RenvorioHallActivity$12$2 implements Runnable {
   final RenvorioHallActivity$12 outer;
   final Exception error;

   RenvorioHallActivity$12$2(RenvorioHallActivity$12 outer, Exception error) {
      this.outer = outer;
      this.error = error;
   }

   public void run() {
      this.outer.activity.loading = false;
      // A null message shows as the text null.
      this.outer.activity.statusTv.setText("搜索失败: " + this.error.getMessage());
   }
}
