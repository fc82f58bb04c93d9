/*
 * Toasts a download failure. If the message contains 登录, it clears the stored auth and opens the
 * login dialog, passing a callback that retries doDownloadAndPlay with owner's g and
 * forceRedownload.
 */
package com.renvorio.mrp;

class RenvorioHallActivity$22$3 implements Runnable {
    RenvorioHallActivity$22$3(RenvorioHallActivity$22 owner, Exception e) {
        this.owner = owner; this.e = e;
    }
    @Override public void run() {
        // A null message falls back to the default text, so the contains check never sees null.
        String msg = e.getMessage() != null ? e.getMessage() : "下载失败";
        owner.activity.toast("下载失败: " + msg);
        if (msg.contains("登录")) {
            RenvorioAuth.clear(owner.activity); owner.activity.refreshAccountBar();
            owner.activity.showLoginDialog(new Runnable() {
                @Override public void run() { owner.activity.doDownloadAndPlay(owner.g, owner.forceRedownload); }
            });
        }
    }
    final RenvorioHallActivity$22 owner; final Exception e;
}
