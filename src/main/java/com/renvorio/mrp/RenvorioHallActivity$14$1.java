/*
 * Brings the stored account in line with a status reply on the ui thread. If loggedIn is absent or
 * false, the stored login is cleared.
 */
package com.renvorio.mrp;

import org.json.JSONObject;

class RenvorioHallActivity$14$1 implements Runnable {
   final RenvorioHallActivity$14 outer;
   final JSONObject response;

   RenvorioHallActivity$14$1(RenvorioHallActivity$14 outer, JSONObject response) {
      this.outer = outer;
      this.response = response;
   }

   public void run() {
      boolean loggedIn = this.response.optBoolean("loggedIn", false);
      if (!loggedIn) {
         RenvorioAuth.clear(this.outer.activity);
      } else {
         JSONObject user = this.response.optJSONObject("user");
         if (user != null) {
            // Saves the reply's user against the existing session. A missing user object changes
            // nothing stored.
            RenvorioAuth.saveSession(this.outer.activity, RenvorioAuth.getSession(this.outer.activity), user);
         }
      }

      // The bar is refreshed on every path, after storage is updated.
      this.outer.activity.refreshAccountBar();
   }
}
