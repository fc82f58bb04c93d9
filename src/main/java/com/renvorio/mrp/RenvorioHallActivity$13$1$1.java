package com.renvorio.mrp;

import org.json.JSONObject;

class RenvorioHallActivity$13$1$1 implements Runnable {
   final RenvorioHallActivity$13$1 outer;
   final String email;
   final String pass;

   RenvorioHallActivity$13$1$1(RenvorioHallActivity$13$1 outer, String email, String pass) {
      this.outer = outer;
      this.email = email;
      this.pass = pass;
   }

   /**
    * Both outcomes are posted through the hall's ui handler rather than applied here. A
    * missing or empty session counts as failure, and user may be null.
    */
   public void run() {
      try {
         JSONObject result = RenvorioAuth.login(this.email, this.pass);
         String session = result.optString("session", "");
         JSONObject user = result.optJSONObject("user");
         if (session.length() == 0) {
            throw new Exception("登录失败");
         }

         this.outer.outer.activity.ui.post(new RenvorioHallActivity$13$1$1$1(this, session, user));
      } catch (Exception e) {
         this.outer.outer.activity.ui.post(new RenvorioHallActivity$13$1$1$2(this, e));
      }

   }
}
