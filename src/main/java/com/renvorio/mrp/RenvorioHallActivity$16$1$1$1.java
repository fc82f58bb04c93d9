/*
 * Completes a successful login on the ui thread. It first closes the progress dialog shown during
 * the request, then stores the session and user and refreshes the account bar.
 */
package com.renvorio.mrp;

import org.json.JSONObject;

class RenvorioHallActivity$16$1$1$1 implements Runnable {
   final RenvorioHallActivity$16$1$1 outer;
   final String session;
   final JSONObject user;

   RenvorioHallActivity$16$1$1$1(RenvorioHallActivity$16$1$1 outer, String session, JSONObject user) {
      this.outer = outer;
      this.session = session;
      this.user = user;
   }

   public void run() {
      try {
         // Errors from this dismiss are ignored, so the login is still saved.
         this.outer.loginDialog.dismiss();
      } catch (Throwable e) {
      }

      RenvorioAuth.saveSession(this.outer.outer.outer.activity, this.session, this.user);
      this.outer.outer.outer.activity.refreshAccountBar();
      this.outer.outer.outer.activity.toast("登录成功");
      // The login dialog closes only after the account is stored, and afterOk, when set, runs
      // after that.
      this.outer.outer.outer.dlg.dismiss();

      if (this.outer.outer.outer.afterOk != null) {
         this.outer.outer.outer.afterOk.run();
      }

   }
}
