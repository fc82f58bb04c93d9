/*
 * Success step of registration, run on the UI thread. It dismisses the progress dialog, saves the
 * session and user through RenvorioAuth, refreshes the account bar and shows a toast. It then
 * closes the register dialog and runs afterOk when one was supplied.
 */
package com.renvorio.mrp;

import org.json.JSONObject;

    class RenvorioHallActivity$25$1$1$1 implements Runnable {
        final RenvorioHallActivity$25$1$1 this$2;
        final String val$session;
        final JSONObject val$user;

        RenvorioHallActivity$25$1$1$1(RenvorioHallActivity$25$1$1 outer, String session,
                                   JSONObject user) {
            super();
            this.this$2 = outer;
            this.val$session = session;
            this.val$user = user;
        }

        public void run() {
            // Any throwable from dismissing the progress dialog is swallowed, so the session is
            // still saved and the dialogs are still closed.
            try {
                this$2.val$pd.dismiss();
            } catch (Throwable th) {
            }
            RenvorioAuth
                    .saveSession(this$2.this$1.this$0.activity, val$session, val$user);
            this$2.this$1.this$0.activity.refreshAccountBar();
            // nick stays empty when user is null or has no nickname, so the toast falls back to
            // the fixed text without a nickname.
            String nick = "";
            if (val$user != null)
                nick = val$user.optString("nickname", "");
            this$2.this$1.this$0.activity.toast(
                    nick.length() > 0 ? "\u6ce8\u518c\u6210\u529f\uff0c\u6635\u79f0\uff1a" + nick : "注册成功");
            // The register dialog closes before afterOk runs, and a null afterOk is skipped.
            this$2.this$1.this$0.dlg.dismiss();
            if (this$2.this$1.this$0.afterOk != null)
                this$2.this$1.this$0.afterOk.run();
        }
    }
