/*
 * Runnable that, when run, sets the outer activity's progress dialog message to the captured
 * download percentage.
 */
package com.renvorio.mrp;

class RenvorioHallActivity$44$1 implements Runnable {
	     final RenvorioHallActivity$44 this$1;
	     final int val$pct;

	     RenvorioHallActivity$44$1(final RenvorioHallActivity$44 this$1, final int val$pct) {
	         this.this$1 = this$1;
	         this.val$pct = val$pct;
	     }

	     public void run() {
	         // Without this guard a post arriving after the dialog is gone would touch a null or
	         // closed dialog.
	         if (this.this$1.this$0.progress != null && this.this$1.this$0.progress.isShowing()) {
	             this.this$1.this$0.progress.setMessage("下载中 " + this.val$pct + "%");
	         }
	     }
	 }
