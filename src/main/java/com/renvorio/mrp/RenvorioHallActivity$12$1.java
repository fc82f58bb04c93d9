package com.renvorio.mrp;

import org.json.JSONArray;

class RenvorioHallActivity$12$1 implements Runnable {
   final RenvorioHallActivity$12 outer;
   final JSONArray arr;

   RenvorioHallActivity$12$1(RenvorioHallActivity$12 outer, JSONArray arr) {
      this.outer = outer;
      this.arr = arr;
   }

   /**
    * The flag is cleared before the status is written. The status shows the query and the size of
    * the list from access$1700.
    */
   public void run() {
      RenvorioHallActivity.access$1600(this.outer.activity, this.arr);
      RenvorioHallActivity.access$302(this.outer.activity, false);
      RenvorioHallActivity.access$1800(this.outer.activity).setText("搜索「" + this.outer.query + "」· " + RenvorioHallActivity.access$1700(this.outer.activity).size() + " 款");
   }
}
