package com.renvorio.mrp;

class RenvorioHallActivity$14$3 implements Runnable {
   final RenvorioHallActivity$14 outer;
   final Exception error;

   RenvorioHallActivity$14$3(RenvorioHallActivity$14 outer, Exception error) {
      this.outer = outer;
      this.error = error;
   }

   public void run() {
      // A null message falls back to the fixed text. Only messages that contain the login word
      // trigger the clear-and-retry path below.
      String message;
      if (this.error.getMessage() != null) {
         message = this.error.getMessage();
      } else {
         message = "下载失败";
      }

      this.outer.activity.toast("下载失败: " + message);
      // the server wants a login: drop the session and retry after the user signs in again
      if (message.contains("登录")) {
         RenvorioAuth.clear(this.outer.activity);
         this.outer.activity.refreshAccountBar();
         this.outer.activity.showLoginDialog(new RenvorioHallActivity$14$3$1(this));
      }

   }
}
