/*
 * Loads one page of popular games for category val$cat in the background and applies it on the ui
 * handler. The response carries a games array and an optional total, and the page is appended only
 * while listMode is still 3. Both the success path and the failure path clear loading, hide the
 * load-more control and dismiss the list progress dialog.
 */
package com.renvorio.mrp;

import org.json.JSONArray;
import org.json.JSONObject;

class RenvorioHallActivity$33 implements Runnable {
    final RenvorioHallActivity this$0;
    final String val$cat;
    JSONObject val$g;
    boolean val$forceRedownload;
    String val$apkUrl;

    RenvorioHallActivity$33(RenvorioHallActivity renvorioHallActivity, String category) {
        this.this$0 = renvorioHallActivity;
        this.val$cat = category;
    }

    public void run() {
        try {
            final JSONObject res = RenvorioApi.popularPage(this.val$cat, RenvorioHallActivity.PAGE, this.this$0.offset);
            final JSONArray arr = res.optJSONArray("games");
            // A missing total gives -1. That value is skipped below, so listTotal keeps whatever
            // it already held.
            final int total = res.optInt("total", -1);
            this.this$0.ui.post(new Runnable() {
                public void run() {
                    // A reply that arrives after the mode changed is dropped, but the progress
                    // dialog is still closed.
                    if (this$0.listMode != 3) {
                        this$0.dismissListPd();
                        return;
                    }
                    if (total >= 0) {
                        this$0.listTotal = total;
                    }
                    this$0.appendGames(arr);
                    this$0.loading = false;
                    this$0.setLoadMoreVisible(false);
                    this$0.dismissListPd();
                    // With listTotal 120 the status shows the server total 120. With listTotal
                    // below 0 it falls back to games.size(), the number loaded so far.
                    this$0.statusTv.setText(this$0.listTotal >= 0 ? "该类别：共 " + this$0.listTotal + " 款" : "该类别：共 " + this$0.games.size() + " 款");
                }
            });
        } catch (final Exception ex) {
            this.this$0.ui.post(new Runnable() {
                public void run() {
                    this$0.loading = false;
                    this$0.setLoadMoreVisible(false);
                    this$0.dismissListPd();
                    this$0.statusTv.setText("加载失败: " + ex.getMessage());
                }
            });
        }
    }
}
