package com.renvorio.mrp;

class RenvorioHallActivity$10$1$2 implements Runnable {
   final RenvorioHallActivity$10$1 outer;
   final String name;

   RenvorioHallActivity$10$1$2(RenvorioHallActivity$10$1 outer, String name) {
      this.outer = outer;
      this.name = name;
   }

   /**
    * The name is stored before the other field and the text box are cleared, so the call after
    * them sees only this name.
    */
   public void run() {
      RenvorioHallActivity.access$1102(this.outer.outer.activity, this.name);
      RenvorioHallActivity.access$902(this.outer.outer.activity, "");
      RenvorioHallActivity.access$1000(this.outer.outer.activity).setText("");
      RenvorioHallActivity.access$700(this.outer.outer.activity, true);
   }
}
