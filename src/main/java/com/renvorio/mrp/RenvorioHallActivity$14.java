/*
 * Click handler for a dialog button. It closes the dialog, then runs the action it was given.
 */
package com.renvorio.mrp;

import android.app.AlertDialog;
import android.view.View;

class RenvorioHallActivity$14 implements View.OnClickListener {
   final RenvorioHallActivity activity;
   final AlertDialog dlg;
   final Runnable action;
   Runnable afterOk;
   org.json.JSONObject g;

   RenvorioHallActivity$14(RenvorioHallActivity activity, AlertDialog dlg, Runnable action) {
      this.activity = activity;
      this.dlg = dlg;
      this.action = action;
   }

   public void onClick(View view) {
      // Errors from dismiss are ignored, so the action still runs.
      try {
         this.dlg.dismiss();
      } catch (Throwable e) {
      }

      // With a null action, the click only closes the dialog.
      if (this.action != null) {
         this.action.run();
      }

   }
}
