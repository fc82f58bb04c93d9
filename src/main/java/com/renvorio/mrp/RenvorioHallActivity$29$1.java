/*
 * UI-thread result handler for one page of the seeded list (listMode 5). It updates listTotal,
 * appends the games, clears loading, hides load-more, dismisses the progress dialog and writes the
 * count into statusTv.
 */
package com.renvorio.mrp;

import org.json.JSONArray;

    class RenvorioHallActivity$29$1 implements Runnable {
        final RenvorioHallActivity$29 this$0;
        final JSONArray val$arr;
        final int val$total;

        RenvorioHallActivity$29$1(RenvorioHallActivity$29 outer, int total,
                               JSONArray arr) {
            super();
            this.this$0 = outer;
            this.val$total = total;
            this.val$arr = arr;
        }

        public void run() {
            // If the list mode changed while the request was in flight, the page is discarded and
            // only the progress dialog is closed.
            if (this$0.activity.listMode != 5) {
                this$0.activity.dismissListPd();
                return;
            }
            // A total of -1 (missing from the reply) keeps the previous listTotal.
            if (val$total >= 0)
                this$0.activity.listTotal = val$total;
            this$0.activity.appendGames(val$arr);
            this$0.activity.loading = false;
            this$0.activity.setLoadMoreVisible(false);
            this$0.activity.dismissListPd();
            // With listTotal 120 the status shows 120. While it is still negative, the status
            // shows games.size() after the append.
            this$0.activity.statusTv.setText(this$0.activity.listTotal >= 0 ?
                    "\u9996\u9875\u968f\u673a \u00b7 \u5171 " + this$0.activity.listTotal + " \u6b3e" :
                    "\u9996\u9875\u968f\u673a \u00b7 " + this$0.activity.games.size() + " \u6b3e");
        }
    }
