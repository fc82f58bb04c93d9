/*
 * Rebuilds the picker's category list from a JSON array. A fixed hot-ranking row comes first, then
 * one row for each named entry, and each row gets a Runnable that resets or sets the filter. An
 * entry may be an object with name and count, or a plain string.
 */
package com.renvorio.mrp;

import org.json.JSONArray;
import org.json.JSONObject;

class RenvorioHallActivity$10$1 implements Runnable {
   final RenvorioHallActivity$10 outer;
   final JSONArray cats;

   RenvorioHallActivity$10$1(RenvorioHallActivity$10 outer, JSONArray cats) {
      this.outer = outer;
      this.cats = cats;
   }

   public void run() {
      try {
         // The list is emptied first, so running this again replaces the old rows instead of
         // adding to them.
         this.outer.list.removeAllViews();
         this.outer.list.addView(RenvorioHallActivity.categoryRow(this.outer.activity, this.outer.dlg, "★ 热门排行", true, new RenvorioHallActivity$10$1$1(this)));
         this.outer.list.addView(RenvorioHallActivity.categoryDivider(this.outer.activity));

         for(int i = 0; i < this.cats.length(); ++i) {
            JSONObject item = this.cats.optJSONObject(i);
            String name;
            if (item != null) {
               name = item.optString("name", "");
            } else {
               // A plain string entry has no count, so its row shows only the bare name.
               name = this.cats.optString(i);
            }

            // An entry with an empty name is skipped and gets no row or divider.
            if (name.length() != 0) {
               int count;
               if (item != null) {
                  count = item.optInt("count", 0);
               } else {
                  count = 0;
               }

               // For example, name 动作 with count 12 gives 动作（12）, while a count of 0 or less shows
               // the name alone.
               String label = count > 0 ? name + "（" + count + "）" : name;

               this.outer.list.addView(RenvorioHallActivity.categoryRow(this.outer.activity, this.outer.dlg, label, false, new RenvorioHallActivity$10$1$2(this, name)));
               // A divider follows each row except the one at the array's last index.
               if (i < this.cats.length() - 1) {
                  this.outer.list.addView(RenvorioHallActivity.categoryDivider(this.outer.activity));
               }
            }
         }
      } catch (Exception e) {
      }

   }
}
