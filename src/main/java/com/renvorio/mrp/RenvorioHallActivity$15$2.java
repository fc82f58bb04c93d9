/*
 * Handles a failed load on the ui thread by clearing the loading flag and putting the error text
 * in the status line.
 */
package com.renvorio.mrp;

class RenvorioHallActivity$15$2 implements Runnable {
   final RenvorioHallActivity$15 outer;
   final Exception error;

   RenvorioHallActivity$15$2(RenvorioHallActivity$15 outer, Exception error) {
      this.outer = outer;
      this.error = error;
   }

   public void run() {
      this.outer.activity.loading = false;
      this.outer.activity.statusTv.setText("加载失败: " + this.error.getMessage());
   }
}
