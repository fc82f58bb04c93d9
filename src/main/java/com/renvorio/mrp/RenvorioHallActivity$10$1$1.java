package com.renvorio.mrp;

class RenvorioHallActivity$10$1$1 implements Runnable {
   final RenvorioHallActivity$10$1 outer;

   RenvorioHallActivity$10$1$1(RenvorioHallActivity$10$1 outer) {
      this.outer = outer;
   }

   /**
    * The text box and both string fields are emptied before loadSearch(true), so the reload starts
    * from blank values.
    */
   public void run() {
      RenvorioHallActivity.access$1000(this.outer.outer.activity).setText("");
      RenvorioHallActivity.access$902(this.outer.outer.activity, "");
      RenvorioHallActivity.access$1102(this.outer.outer.activity, "");
      this.outer.outer.activity.loadSearch(true);
   }
}
