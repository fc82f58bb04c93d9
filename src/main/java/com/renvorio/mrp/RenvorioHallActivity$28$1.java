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
                RenvorioHallActivity.access$3202(this$0.activity, val$total);
            RenvorioHallActivity.access$3300(this$0.activity, val$arr);
            this$0.activity.loading = false;
            RenvorioHallActivity.access$3400(this$0.activity, false);
            this$0.activity.dismissListPd();
            // Shows the total when it is non-negative, for example 120 shows 120. Otherwise it shows
            // the size from access$3500.
            if (this$0.activity.listTotal >= 0)
                RenvorioHallActivity.access$3600(this$0.activity).setText(
                        "\u70ed\u95e8\uff1a\u5171 " + this$0.activity.listTotal + " \u6b3e");
            else
                RenvorioHallActivity.access$3600(this$0.activity).setText(
                        "\u70ed\u95e8\uff1a\u5171 " + RenvorioHallActivity.access$3500(this$0.activity).size() + " \u6b3e");
        }
    }
