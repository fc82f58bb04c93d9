/*
 * Worker that fetches one page of PAGE games at the activity's current offset through the
 * three-argument popularPage. It posts the games array and total to $30$1, or the exception to
 * $30$2, via the UI handler.
 */
package com.renvorio.mrp;

import org.json.JSONArray;
import org.json.JSONObject;

    class RenvorioHallActivity$30 implements Runnable {
        final RenvorioHallActivity activity;
        org.json.JSONObject g;
        /**
         * Not set here; the retry runnable nested under $30$3 reads g and forceRedownload.
         */
        boolean forceRedownload;

        RenvorioHallActivity$30(RenvorioHallActivity activity) {
            super();
            this.activity = activity;
        }

        public void run() {
            try {
                JSONObject o = RenvorioApi.popularPage(null, RenvorioHallActivity.PAGE, this.activity.offset);
                JSONArray arr = o.optJSONArray("games");
                // A missing total becomes -1, so the handler keeps its previous listTotal.
                int total = o.optInt("total", -1);
                this.activity.ui.post(new RenvorioHallActivity$30$1(this, total, arr));
            } catch (Exception e) {
                this.activity.ui.post(new RenvorioHallActivity$30$2(this, e));
            }
        }
    }
