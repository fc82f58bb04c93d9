/*
 * Runnable that adds a page of search results to the activity's list, clears the loading flag and
 * shows the query with the game count.
 */
package com.renvorio.mrp;

import org.json.JSONArray;

class RenvorioHallActivity$6$1
implements Runnable {
    final RenvorioHallActivity$6 this$1;
    final JSONArray arr;

    RenvorioHallActivity$6$1(RenvorioHallActivity$6 outer, JSONArray array) {
        this.this$1 = outer;
        this.arr = array;
    }

    public void run() {
        this.this$1.this$0.appendGames(this.arr);
        this.this$1.this$0.loading = false;
        // The count is read after appendGames, so it already includes the page just added.
        this.this$1.this$0.statusTv.setText("搜索「" + this.this$1.val$q + "」· " + this.this$1.this$0.games.size() + " 款");
    }
}
