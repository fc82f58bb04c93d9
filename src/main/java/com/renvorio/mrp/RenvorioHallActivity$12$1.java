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
    * the list from games.
    */
   public void run() {
      this.outer.activity.appendGames(this.arr);
      this.outer.activity.loading = false;
      this.outer.activity.statusTv.setText("搜索「" + this.outer.query + "」· " + this.outer.activity.games.size() + " 款");
   }
}
