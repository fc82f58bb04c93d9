package com.renvorio.mrp;

class RenvorioHallActivity$16$2 implements Runnable {
   final RenvorioHallActivity$16 outer;
   final Exception error;

   RenvorioHallActivity$16$2(RenvorioHallActivity$16 outer, Exception error) {
      this.outer = outer;
      this.error = error;
   }

   /**
    * The flag is cleared on failure as well. A null message prints as the text null.
    */
   public void run() {
      RenvorioHallActivity.access$402(this.outer.activity, false);
      RenvorioHallActivity.access$1900(this.outer.activity).setText("搜索失败: " + this.error.getMessage());
   }
}
