/*
 * Click listener for a dialog button that first dismisses the captured dialog, then asks the outer
 * activity to play the captured game JSON with the flag false.
 */
package com.renvorio.mrp;

import android.app.Dialog;
import android.view.View;

import org.json.JSONObject;

class RenvorioHallActivity$39 implements View.OnClickListener {
	    final RenvorioHallActivity this$0;
	    final Dialog val$dialog;
	    final JSONObject val$g;
	    /**
	     * Not final and not set by the constructor; RenvorioHallActivity$39$4 reads it as the link
	     * to open after a failed update.
	     */
	    String val$apkUrl;

	    RenvorioHallActivity$39(final RenvorioHallActivity this$0, final Dialog val$dialog,
	            final JSONObject val$g) {
	        this.this$0 = this$0;
	        this.val$dialog = val$dialog;
	        this.val$g = val$g;
	    }

	    public void onClick(final View v) {
	        this.val$dialog.dismiss();
	        this.this$0.playGame(this.val$g, false);
	    }
	}
