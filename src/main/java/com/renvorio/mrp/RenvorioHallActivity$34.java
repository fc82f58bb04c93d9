/*
 * Loads one page of games by developer val$dev, at the activity's offset with size PAGE, on the
 * calling thread. It then posts the result to the ui handler. The page is applied only while
 * listMode is still 4. Both outcomes clear loading and hide the load-more control.
 */
package com.renvorio.mrp;

import org.json.JSONArray;
import org.json.JSONObject;

class RenvorioHallActivity$34 implements Runnable {
    final RenvorioHallActivity this$0;
    final String val$dev;
    JSONObject val$g;
    boolean val$forceRedownload;

    RenvorioHallActivity$34(RenvorioHallActivity renvorioHallActivity, String developer) {
        this.this$0 = renvorioHallActivity;
        this.val$dev = developer;
    }

    public void run() {
        try {
            final JSONObject res = RenvorioApi.byDeveloperPage(this.val$dev, RenvorioHallActivity.PAGE, this.this$0.offset);
            final JSONArray arr = res.optJSONArray("games");
            // A missing total gives -1, which leaves listTotal unchanged below.
            final int total = res.optInt("total", -1);
            this.this$0.ui.post(new Runnable() {
                public void run() {
                    // A reply for a mode other than 4 is discarded without touching the list or
                    // the status text.
                    if (this$0.listMode != 4) {
                        return;
                    }
                    if (total >= 0) {
                        this$0.listTotal = total;
                    }
                    this$0.appendGames(arr);
                    this$0.loading = false;
                    this$0.setLoadMoreVisible(false);
                    // For developer "X" with listTotal 35, the status shows the server total 35.
                    // When listTotal is below 0, it shows games.size() instead.
                    this$0.statusTv.setText(this$0.listTotal >= 0 ? "开发者「" + val$dev + "」：共 " + this$0.listTotal + " 款" : "开发者「" + val$dev + "」· " + this$0.games.size() + " 款");
                }
            });
        } catch (final Exception e) {
            this.this$0.ui.post(new Runnable() {
                public void run() {
                    this$0.loading = false;
                    this$0.setLoadMoreVisible(false);
                    this$0.statusTv.setText("加载失败: " + e.getMessage());
                }
            });
        }
    }
}
