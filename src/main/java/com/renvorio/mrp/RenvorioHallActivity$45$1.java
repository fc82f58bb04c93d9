/*
 * Runnable that writes a download percentage into the owning activity's progress dialog message,
 * using the outer callback and the percentage it was built with.
 */
package com.renvorio.mrp;

class RenvorioHallActivity$45$1 implements Runnable {
		   final RenvorioHallActivity$45 this$1;
		   final int val$pct;

		   RenvorioHallActivity$45$1(final RenvorioHallActivity$45 this$1, final int val$pct) {
		       this.this$1 = this$1;
		       this.val$pct = val$pct;
		   }

		   public void run() {
		       // Skips the update when the dialog is null or no longer showing, so a late progress
		       // tick leaves it alone.
		       if (this.this$1.this$0.progress != null && this.this$1.this$0.progress.isShowing()) {
		           this.this$1.this$0.progress.setMessage("下载中 " + this.val$pct + "%");
		       }
		   }
		}
