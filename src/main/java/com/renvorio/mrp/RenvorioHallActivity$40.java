/*
 * Click listener whose only effect is dismissing the dialog it was built with; the activity's
 * state is left as it was.
 */
package com.renvorio.mrp;

import android.app.Dialog;
import android.view.View;

class RenvorioHallActivity$40 implements View.OnClickListener {
	    final RenvorioHallActivity this$0;
	    final Dialog val$dialog;

	    RenvorioHallActivity$40(final RenvorioHallActivity this$0,
	            final Dialog val$dialog) {
	        this.this$0 = this$0;
	        this.val$dialog = val$dialog;
	    }

	    public void onClick(final View v) {
	        this.val$dialog.dismiss();
	    }
	}
