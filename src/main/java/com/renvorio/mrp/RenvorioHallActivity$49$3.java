/*
 * Runnable that, when run, passes the captured APK file to the outer activity's installApk to
 * start installation.
 */
package com.renvorio.mrp;

import java.io.File;

class RenvorioHallActivity$49$3 implements Runnable {
			     final RenvorioHallActivity$49 this$1;
			     final File val$apk;

			     RenvorioHallActivity$49$3(final RenvorioHallActivity$49 this$1, final File val$apk) {
			         this.this$1 = this$1;
			         this.val$apk = val$apk;
			     }

			     public void run() {
			         this.this$1.this$0.installApk(this.val$apk);
			     }
			}
