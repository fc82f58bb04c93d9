/*
 * Click listener that closes its dialog and then filters the outer activity's list by the captured
 * developer string.
 */
package com.renvorio.mrp;

import android.app.Dialog;
import android.view.View;

class RenvorioHallActivity$42 implements View.OnClickListener {
	    final RenvorioHallActivity this$0;
	    final Dialog val$dialog;
	    final String val$developer;
	    /**
	     * Not set by the constructor; RenvorioHallActivity$42$3$1 reads this and
	     * val$forceRedownload when it retries a download.
	     */
	    org.json.JSONObject val$g;
	    boolean val$forceRedownload;

	    RenvorioHallActivity$42(final RenvorioHallActivity this$0,
	            final Dialog val$dialog, final String val$developer) {
	        this.this$0 = this$0;
	        this.val$dialog = val$dialog;
	        this.val$developer = val$developer;
	    }

	    public void onClick(final View v) {
	        // Any Throwable from dismiss is ignored, so a failure while closing the dialog never
	        // stops the filter below from running.
	        try {
	            this.val$dialog.dismiss();
	        } catch (final Throwable t) {
	        }
	        this.this$0.filterByDeveloper(this.val$developer);
	    }
	}
