/*
 * Selects one category from the picker. It stores the category's name as the filter, clears any
 * query and the search box, then loads that category from the start.
 */
package com.renvorio.mrp;

class RenvorioHallActivity$10$1$2 implements Runnable {
   final RenvorioHallActivity$10$1 outer;
   final String name;

   RenvorioHallActivity$10$1$2(RenvorioHallActivity$10$1 outer, String name) {
      this.outer = outer;
      this.name = name;
   }

   public void run() {
      this.outer.outer.activity.categoryFilter = this.name;
      this.outer.outer.activity.query = "";
      this.outer.outer.activity.searchEt.setText("");
      this.outer.outer.activity.loadCategory(true);
   }
}
