/*
 * Handles a failed load on the ui thread. It clears the loading flag and shows the error message
 * in the status line.
 */
package com.renvorio.mrp;

class RenvorioHallActivity$14$2 implements Runnable {
   final RenvorioHallActivity$14 outer;
   final Exception error;

   RenvorioHallActivity$14$2(RenvorioHallActivity$14 outer, Exception error) {
      this.outer = outer;
      this.error = error;
   }

   public void run() {
      this.outer.activity.loading = false;
      this.outer.activity.statusTv.setText("加载失败: " + this.error.getMessage());
   }
}
