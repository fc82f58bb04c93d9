/*
 * Worker that fetches one page of PAGE games starting at the activity's current offset by calling
 * popularPage with true and seed. It posts the games array and total to $29$1, or any exception to
 * $29$2, through the UI handler.
 */
package com.renvorio.mrp;

import org.json.JSONArray;
import org.json.JSONObject;

    class RenvorioHallActivity$29 implements Runnable {
        final RenvorioHallActivity activity;
        final long seed;
        /**
         * Nothing in this class sets g or forceRedownload; the retry runnable nested under $29$3
         * reads them.
         */
        org.json.JSONObject g;
        boolean forceRedownload;

        RenvorioHallActivity$29(RenvorioHallActivity activity, long seed) {
            super();
            this.activity = activity;
            this.seed = seed;
        }

        public void run() {
            try {
                JSONObject o = RenvorioApi.popularPage(null, RenvorioHallActivity.PAGE, this.activity.offset, true, this.seed);
                JSONArray arr = o.optJSONArray("games");
                // A missing total becomes -1, which the result handler treats as unknown.
                int total = o.optInt("total", -1);
                this.activity.ui.post(new RenvorioHallActivity$29$1(this, total, arr));
            } catch (Exception e) {
                this.activity.ui.post(new RenvorioHallActivity$29$2(this, e));
            }
        }
    }
