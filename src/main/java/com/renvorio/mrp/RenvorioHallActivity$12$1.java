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
      this.outer.activity.loading = false;
      this.outer.activity.statusTv.setText("搜索「" + this.outer.query + "」· " + RenvorioHallActivity.access$1700(this.outer.activity).size() + " 款");
   }
}
