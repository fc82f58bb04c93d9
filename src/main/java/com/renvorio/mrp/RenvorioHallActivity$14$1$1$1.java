package com.renvorio.mrp;

import org.json.JSONObject;

class RenvorioHallActivity$14$1$1$1 implements Runnable {
   final RenvorioHallActivity$14$1$1 outer;
   final String session;
   final JSONObject user;

   RenvorioHallActivity$14$1$1$1(RenvorioHallActivity$14$1$1 outer, String session, JSONObject user) {
      this.outer = outer;
      this.session = session;
      this.user = user;
   }

   /**
    * Finishes a good login on the ui thread. The session and user are stored before the account
    * bar refresh and the toast.
    */
   public void run() {
      RenvorioAuth.saveSession(this.outer.outer.outer.activity, this.session, this.user);
      this.outer.outer.outer.activity.refreshAccountBar();
      this.outer.outer.outer.activity.toast("登录成功");
      // The dialog closes before afterOk runs, and a null afterOk ends the sequence here.
      this.outer.outer.outer.dlg.dismiss();

      if (this.outer.outer.outer.afterOk != null) {
         this.outer.outer.outer.afterOk.run();
      }

   }
}
