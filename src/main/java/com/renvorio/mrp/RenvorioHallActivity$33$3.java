/*
 * Runs on the UI thread after a download fails. It toasts the message, using fallback text when
 * the exception has none. If the text contains the login marker, it clears RenvorioAuth for the
 * activity, refreshes the account bar and shows the login dialog, which retries doDownloadAndPlay
 * with the outer val$g and val$forceRedownload.
 */
package com.renvorio.mrp;

class RenvorioHallActivity$33$3 implements Runnable {
    final RenvorioHallActivity$33 this$1;
    final Exception val$ex;

    RenvorioHallActivity$33$3(RenvorioHallActivity$33 this$1, Exception exception) {
        this.this$1 = this$1;
        this.val$ex = exception;
    }

    public void run() {
        String msg = this.val$ex.getMessage() != null ? this.val$ex.getMessage() : "下载失败";
        this.this$1.this$0.toast("下载失败: " + msg);
        // Login-related failure: clear credentials and retry after logging in again
        if (msg.contains("登录")) {
            RenvorioAuth.clear(this.this$1.this$0);
            this.this$1.this$0.refreshAccountBar();
            this.this$1.this$0.showLoginDialog(new Runnable() {
                public void run() {
                    this$1.this$0.doDownloadAndPlay(this$1.val$g, this$1.val$forceRedownload);
                }
            });
        }
    }
}
