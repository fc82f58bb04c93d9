/*
 * Runnable that hands the downloaded target file to RenvorioMrpLauncher.launchFile, with the
 * owning activity reached through the outer callback.
 */
package com.renvorio.mrp;

import java.io.File;

class RenvorioHallActivity$45$2 implements Runnable {
	                   final RenvorioHallActivity$45 this$1;
	                   final File val$target;

	                   RenvorioHallActivity$45$2(final RenvorioHallActivity$45 this$1, final File val$target) {
	                       this.this$1 = this$1;
	                       this.val$target = val$target;
	                   }

	                   public void run() {
	                       // The activity is passed as the first argument, next to the file
	                       // captured at construction.
	                       RenvorioMrpLauncher.launchFile(this.this$1.this$0, this.val$target);
	                   }
	               }
