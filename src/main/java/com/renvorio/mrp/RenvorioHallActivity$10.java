package com.renvorio.mrp;

import android.view.View;

class RenvorioHallActivity$10 implements View.OnClickListener {
   final RenvorioHallActivity activity;
   android.view.ViewGroup list;
   android.app.AlertDialog dlg;
   Runnable afterOk;

   RenvorioHallActivity$10(RenvorioHallActivity activity) {
      this.activity = activity;
   }

   /**
    * Passes both the activity and the clicked view to RenvorioCatalogBubbleHelper.show.
    */
   public void onClick(View view) {
      RenvorioCatalogBubbleHelper.show(this.activity, view);
   }
}
