/*
 * UI-thread result handler for one page of the listMode 0 list. It updates listTotal, appends the
 * games, clears loading, hides load-more, dismisses the progress dialog and writes the count into
 * statusTv.
 */
package com.renvorio.mrp;

import org.json.JSONArray;

    class RenvorioHallActivity$30$1 implements Runnable {
        final RenvorioHallActivity$30 this$0;
        final JSONArray val$arr;
        final int val$total;

        RenvorioHallActivity$30$1(RenvorioHallActivity$30 outer, int total,
                               JSONArray arr) {
            super();
            this.this$0 = outer;
            this.val$total = total;
            this.val$arr = arr;
        }

        public void run() {
            // A result that arrives after the list mode has changed is dropped, and only the
            // progress dialog is dismissed.
            if (this$0.activity.listMode != 0) {
                this$0.activity.dismissListPd();
                return;
            }
            // A negative total means the reply had none, so the earlier listTotal is kept.
            if (val$total >= 0)
                this$0.activity.listTotal = val$total;
            this$0.activity.appendGames(val$arr);
            this$0.activity.loading = false;
            this$0.activity.setLoadMoreVisible(false);
            this$0.activity.dismissListPd();
            // For example, a total of 80 shows 80. If listTotal is still negative, the status
            // counts games after the append.
            this$0.activity.statusTv.setText(this$0.activity.listTotal >= 0 ?
                    "\u70ed\u95e8\uff1a\u5171 " + this$0.activity.listTotal + " \u6b3e" :
                    "\u70ed\u95e8\uff1a\u5171 " + this$0.activity.games.size() + " \u6b3e");
        }
    }
