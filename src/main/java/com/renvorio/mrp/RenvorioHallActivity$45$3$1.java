/*
 * Runnable given to the login dialog as its follow-up action: it repeats doDownloadAndPlay with
 * the same game and force flag the enclosing download used.
 */
package com.renvorio.mrp;

class RenvorioHallActivity$45$3$1 implements Runnable {
	                 final RenvorioHallActivity$45$3 this$2;

	                 RenvorioHallActivity$45$3$1(final RenvorioHallActivity$45$3 this$2) {
	                     this.this$2 = this$2;
	                 }

	                 public void run() {
	                     this.this$2.this$1.this$0.doDownloadAndPlay(this.this$2.this$1.val$game, this.this$2.this$1.val$force);
	                 }
	             }
