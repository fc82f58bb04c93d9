/*
 * Resets the hall to the hot ranking. It clears the search box, the query and the category filter,
 * then reloads the search from the start.
 */
package com.renvorio.mrp;

class RenvorioHallActivity$10$1$1 implements Runnable {
   final RenvorioHallActivity$10$1 outer;

   RenvorioHallActivity$10$1$1(RenvorioHallActivity$10$1 outer) {
      this.outer = outer;
   }

   public void run() {
      this.outer.outer.activity.searchEt.setText("");
      this.outer.outer.activity.query = "";
      this.outer.outer.activity.categoryFilter = "";
      // This runs last, so the load starts only after all three have been emptied.
      this.outer.outer.activity.loadSearch(true);
   }
}
