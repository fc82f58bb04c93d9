/*
 * Calls RenvorioAuth.register with the captured email, password and code. It posts $25$1$1$1 with
 * the session and user on success, and $25$1$1$2 with the exception on any failure. Both of those
 * dismiss pd.
 */
package com.renvorio.mrp;

import android.app.ProgressDialog;

import org.json.JSONObject;

    /**
     * Registration work that runs on the "renvorio-register" thread. Results reach the UI only
     * through post on the activity's ui handler.
     */
    class RenvorioHallActivity$25$1$1 implements Runnable {
        final RenvorioHallActivity$25$1 this$1;
        final String val$code;
        final String val$email;
        final String val$pass;
        /**
         * Carried only so the posted runnables can dismiss the progress dialog.
         */
        final ProgressDialog val$pd;

        RenvorioHallActivity$25$1$1(RenvorioHallActivity$25$1 outer, String email,
                                 String pass, String code, ProgressDialog pd) {
            super();
            this.this$1 = outer;
            this.val$email = email;
            this.val$pass = pass;
            this.val$code = code;
            this.val$pd = pd;
        }

        public void run() {
            try {
                JSONObject o = RenvorioAuth.register(val$email, val$pass, val$code);
                String session = o.optString("session", "");
                JSONObject user = o.optJSONObject("user");
                // A reply with a missing or empty session is turned into an exception, so it takes
                // the same failure path as network or parse errors.
                if (session.length() == 0)
                    throw new Exception("\u6ce8\u518c\u5931\u8d25");
                this$1.this$0.activity.ui.post(
                        new RenvorioHallActivity$25$1$1$1(this, session, user));
            } catch (Exception e) {
                // Every failure is posted back, so the progress dialog is dismissed and the button
                // re-enabled even when register throws.
                this$1.this$0.activity.ui.post(
                        new RenvorioHallActivity$25$1$1$2(this, e));
            }
        }
    }
