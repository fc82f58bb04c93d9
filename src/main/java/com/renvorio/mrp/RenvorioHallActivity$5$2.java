/*
 * Runnable for a failed page load. It clears the loading flag and shows the exception message in
 * the status text.
 */
package com.renvorio.mrp;

class RenvorioHallActivity$5$2 implements Runnable {
	         final RenvorioHallActivity$5 this$1;
	         final Exception val$e;

	         RenvorioHallActivity$5$2(final RenvorioHallActivity$5 this$1, final Exception val$e) {
	             this.this$1 = this$1;
	             this.val$e = val$e;
	         }

	         public void run() {
	             this.this$1.this$0.loading = false;
	             // When the exception has no message, string concatenation shows the word null
	             // after the prefix.
	             this.this$1.this$0.statusTv.setText("加载失败: " + this.val$e.getMessage());
	         }
	     }
