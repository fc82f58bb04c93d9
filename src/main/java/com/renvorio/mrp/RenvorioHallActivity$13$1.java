/*
 * Syncs the stored login with a status response on the ui thread. A missing or false loggedIn
 * clears it. Otherwise a present user object replaces the stored user, and the account bar is
 * refreshed either way.
 */
package com.renvorio.mrp;

import org.json.JSONObject;

class RenvorioHallActivity$13$1 implements Runnable {
   final RenvorioHallActivity$13 outer;
   final JSONObject response;

   RenvorioHallActivity$13$1(RenvorioHallActivity$13 outer, JSONObject response) {
      this.outer = outer;
      this.response = response;
   }

   public void run() {
      if (!this.response.optBoolean("loggedIn", false)) {
         RenvorioAuth.clear(this.outer.activity);
      } else {
         JSONObject user = this.response.optJSONObject("user");
         if (user != null) {
            // Passing getSession back in keeps the current session, so only the user changes. A
            // null user leaves the stored login as it was.
            RenvorioAuth.saveSession(this.outer.activity, RenvorioAuth.getSession(this.outer.activity), user);
         }
      }

      this.outer.activity.refreshAccountBar();
   }
}
