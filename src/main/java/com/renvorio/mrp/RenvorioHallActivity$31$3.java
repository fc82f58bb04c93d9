/*
 * Posted runnable that reports a failed game download as a toast and, when the message mentions
 * login, clears the saved credentials, refreshes the account bar and opens the login dialog, whose
 * callback reruns doDownloadAndPlay with the outer runnable's val$g and val$forceRedownload.
 */
package com.renvorio.mrp;

class RenvorioHallActivity$31$3 implements Runnable {
    final RenvorioHallActivity$31 this$1;
    final Exception val$e;

    RenvorioHallActivity$31$3(RenvorioHallActivity$31 this$1, Exception exception) {
        this.this$1 = this$1;
        this.val$e = exception;
    }

    public void run() {
        // getMessage may be null, so a fixed fallback text is used; without it the contains check
        // below would throw.
        String msg = this.val$e.getMessage() != null ? this.val$e.getMessage() : "下载失败";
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
