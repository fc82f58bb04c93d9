package com.renvorio.mrp;

class RenvorioHallActivity$14$3$1 implements Runnable {
   final RenvorioHallActivity$14$3 outer;

   RenvorioHallActivity$14$3$1(RenvorioHallActivity$14$3 outer) {
      this.outer = outer;
   }

   /**
    * Repeats the call with the same game after a new login.
    */
   public void run() {
      this.outer.outer.activity.doDownloadAndPlay(this.outer.outer.g, false);
   }
}
