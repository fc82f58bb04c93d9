package com.renvorio.mrp;

import org.json.JSONArray;

    class RenvorioHallActivity$28$1 implements Runnable {
        final RenvorioHallActivity$28 this$0;
        final JSONArray val$arr;
        final int val$total;

        RenvorioHallActivity$28$1(RenvorioHallActivity$28 outer, int total,
                               JSONArray arr) {
            super();
            this.this$0 = outer;
            this.val$total = total;
            this.val$arr = arr;
        }

        public void run() {
            // If listMode is no longer 0 when the result arrives, the page is dropped and only
            // dismissListPd runs.
            if (this$0.activity.listMode != 0) {
                this$0.activity.dismissListPd();
                return;
            }
            // A total of -1 means the response had no "total". The stored value is then left as it
            // was.
            if (val$total >= 0)
                this$0.activity.listTotal = val$total;
            this$0.activity.appendGames(val$arr);
            this$0.activity.loading = false;
            this$0.activity.setLoadMoreVisible(false);
            this$0.activity.dismissListPd();
            // Shows the total when it is non-negative, for example 120 shows 120. Otherwise it shows
            // the size of games.
            if (this$0.activity.listTotal >= 0)
                this$0.activity.statusTv.setText(
                        "\u70ed\u95e8\uff1a\u5171 " + this$0.activity.listTotal + " \u6b3e");
            else
                this$0.activity.statusTv.setText(
                        "\u70ed\u95e8\uff1a\u5171 " + this$0.activity.games.size() + " \u6b3e");
        }
    }
