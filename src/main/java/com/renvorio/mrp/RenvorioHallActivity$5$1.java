/*
 * Runnable delivering a page of games. When run, it appends the array to the activity's list,
 * clears the loading flag and updates the status text with the running total.
 */
package com.renvorio.mrp;

import org.json.JSONArray;

class RenvorioHallActivity$5$1 implements Runnable {
	         final RenvorioHallActivity$5 this$1;
	         final JSONArray val$arr;

	         RenvorioHallActivity$5$1(final RenvorioHallActivity$5 this$1, final JSONArray val$arr) {
	             this.this$1 = this$1;
	             this.val$arr = val$arr;
	         }

	         public void run() {
	             this.this$1.this$0.appendGames(this.val$arr);
	             this.this$1.this$0.loading = false;
	             // The count is read after appendGames, so it already includes this page, e.g. 20
	             // earlier games plus 10 new ones shows 30.
	             this.this$1.this$0.statusTv.setText("热门 · 已显示 " + this.this$1.this$0.games.size() + " 款");
	         }
	     }
