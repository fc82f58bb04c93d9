/*
 * Handles a failed search on the ui thread. It resets the loading flag and writes the error
 * message, or null, to the status line.
 */
package com.renvorio.mrp;

class RenvorioHallActivity$16$2 implements Runnable {
   final RenvorioHallActivity$16 outer;
   final Exception error;

   RenvorioHallActivity$16$2(RenvorioHallActivity$16 outer, Exception error) {
      this.outer = outer;
      this.error = error;
   }

   public void run() {
      this.outer.activity.loading = false;
      this.outer.activity.statusTv.setText("搜索失败: " + this.error.getMessage());
   }
}
