/*
 * Reports a failed update with a toast, then hands apkUrl to an app that handles an ACTION_VIEW
 * intent.
 */
package com.renvorio.mrp;

import android.content.Intent;
import android.net.Uri;

class RenvorioHallActivity$12$3 implements Runnable {
   final RenvorioHallActivity$12 outer;
   final Exception error;

   RenvorioHallActivity$12$3(RenvorioHallActivity$12 outer, Exception error) {
      this.outer = outer;
      this.error = error;
   }

   public void run() {
      this.outer.activity.toast("更新失败: " + this.error.getMessage());

      try {
         // If no app can take the link, the exception is swallowed and only the toast remains.
         this.outer.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(this.outer.apkUrl)));
      } catch (Exception e) {
      }

   }
}
