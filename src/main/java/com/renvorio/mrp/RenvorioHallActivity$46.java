package com.renvorio.mrp;

import org.json.JSONObject;

/**
 * Boot worker: reads the app version and the announcement off the UI thread; either may be
 * missing, and a failure of one leaves the other.
 */
class RenvorioHallActivity$46 implements Runnable {
    final RenvorioHallActivity this$0;

    RenvorioHallActivity$46(final RenvorioHallActivity this$0) {
        this.this$0 = this$0;
    }

    public void run() {
        JSONObject ver = null;
        JSONObject ann = null;
        try {
            ver = RenvorioApi.appVersion();
        } catch (Exception ignored) {
        }
        try {
            ann = RenvorioApi.announcement();
        } catch (Exception ignored) {
        }
        this.this$0.ui.post(new RenvorioHallActivity$46$1(this, ver, ann));
    }
}
