/*
 * Selects a category by name. It sets the name as the filter, clears the query and search box,
 * then loads that category from the start.
 */
package com.renvorio.mrp;

class RenvorioHallActivity$13 implements Runnable {
   final RenvorioHallActivity activity;
   final String name;
   android.app.AlertDialog dlg;
   Runnable afterOk;

   RenvorioHallActivity$13(RenvorioHallActivity activity, String name) {
      this.activity = activity;
      this.name = name;
   }

   public void run() {
      this.activity.categoryFilter = this.name;
      this.activity.query = "";
      this.activity.searchEt.setText("");
      this.activity.loadCategory(true);
   }
}
