/*
 * Runnable built with a kilobyte count; when run, it rewrites the outer activity's progress dialog
 * message to show how many kilobytes have arrived.
 */
package com.renvorio.mrp;

class RenvorioHallActivity$39$2 implements Runnable {
	         final RenvorioHallActivity$39 this$1;
	         final long val$kb;

	         RenvorioHallActivity$39$2(
	                 final RenvorioHallActivity$39 this$1,
	                 final long val$kb) {
	             this.this$1 = this$1;
	             this.val$kb = val$kb;
	         }

	         public void run() {
	             // The update is skipped if the dialog was never created or has already been
	             // closed, so a late post after dismissal does nothing.
	             if (this.this$1.this$0.progress != null &&
	             		this.this$1.this$0.progress.isShowing()) {
	            	 this.this$1.this$0.progress.setMessage(
	                         "已下载 " + this.val$kb + " KB");
	             }
	         }
	     }
