/*
 * Runnable that reports a failed download as a toast and, when the message mentions login, clears
 * the stored auth, refreshes the account bar and opens the login dialog with a retry callback.
 */
package com.renvorio.mrp;

class RenvorioHallActivity$42$3 implements Runnable {
	         final RenvorioHallActivity$42 this$1;
	         final Exception val$e;

	         RenvorioHallActivity$42$3(final RenvorioHallActivity$42 this$1, final Exception val$e) {
	             this.this$1 = this$1;
	             this.val$e = val$e;
	         }

	         public void run() {
	             // A null exception message is replaced by a generic failure text, so the contains
	             // check below never sees null.
	             final String msg = (this.val$e.getMessage() != null) ? this.val$e.getMessage() : "下载失败";
	             this.this$1.this$0.toast("下载失败: " + msg);
	             // Session expired: ask the user to sign in again, then retry the download
	             if (msg.contains("登录")) {
	            	 // Auth is cleared before the account bar refresh, so the bar already shows
	            	 // the signed-out state when the login dialog appears.
	            	 RenvorioAuth.clear(this.this$1.this$0);
	                 this.this$1.this$0.refreshAccountBar();
	                 this.this$1.this$0.showLoginDialog(new RenvorioHallActivity$42$3$1(this));
	             }
	         }
	     }
