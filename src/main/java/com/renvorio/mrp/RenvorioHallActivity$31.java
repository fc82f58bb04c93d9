/*
 * Fetches one page of search results for val$q off the UI thread, starting at the activity's
 * offset with page size PAGE, then posts the outcome to the activity's ui handler. The success
 * path appends the page only while listMode is still 1. Both paths clear loading, hide the
 * load-more control, dismiss the list progress dialog and hide the keyboard.
 */
package com.renvorio.mrp;

import org.json.JSONArray;

class RenvorioHallActivity$31 implements Runnable {
    final RenvorioHallActivity this$0;
    final String val$q;
    org.json.JSONObject val$g;
    boolean val$forceRedownload;

    RenvorioHallActivity$31(RenvorioHallActivity renvorioHallActivity, String query) {
        this.this$0 = renvorioHallActivity;
        this.val$q = query;
    }

    public void run() {
        try {
            final JSONArray arr = RenvorioApi.search(this.val$q, RenvorioHallActivity.PAGE, this.this$0.offset);
            // The games list and statusTv are changed only inside posted runnables, after the
            // request has returned.
            this.this$0.ui.post(new Runnable() {
                public void run() {
                    // Ignore results that arrive after the list mode changed
                    if (this$0.listMode != 1) {
                        this$0.dismissListPd();
                        return;
                    }
                    this$0.appendGames(arr);
                    this$0.loading = false;
                    this$0.setLoadMoreVisible(false);
                    this$0.dismissListPd();
                    this$0.hideKeyboard();
                    // The count is games.size() after the append, so it covers every loaded page:
                    // 20 earlier results plus 20 new ones shows 40.
                    this$0.statusTv.setText("搜索「" + val$q + "」· " + this$0.games.size() + " 款");
                }
            });
        } catch (final Exception e) {
            this.this$0.ui.post(new Runnable() {
                public void run() {
                    this$0.loading = false;
                    this$0.setLoadMoreVisible(false);
                    this$0.dismissListPd();
                    this$0.hideKeyboard();
                    this$0.statusTv.setText("搜索失败: " + e.getMessage());
                }
            });
        }
    }
}
