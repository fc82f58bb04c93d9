package com.renvorio.mrp;

import org.json.JSONArray;

class RenvorioHallActivity$15$1 implements Runnable {
   final RenvorioHallActivity$15 outer;
   final JSONArray arr;

   RenvorioHallActivity$15$1(RenvorioHallActivity$15 outer, JSONArray arr) {
      this.outer = outer;
      this.arr = arr;
   }

   /**
    * The result is dropped when listMode is non-zero. The flag and the status text are then
    * left unchanged.
    */
   public void run() {
      if (this.outer.activity.listMode != 0) {
         return;
      }
      this.outer.activity.appendGames(this.arr);
      this.outer.activity.loading = false;
      this.outer.activity.statusTv.setText("热门 · 已显示 " + this.outer.activity.games.size() + " 款");
   }
}
