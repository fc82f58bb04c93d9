/*
 * Posted when an update download fails. It toasts the exception message, then opens the outer
 * runnable's val$apkUrl through an ACTION_VIEW intent for another app to handle.
 */
package com.renvorio.mrp;

import android.content.Intent;
import android.net.Uri;

class RenvorioHallActivity$38$4 implements Runnable {
    final RenvorioHallActivity$38 this$1;
    final Exception val$e;

    RenvorioHallActivity$38$4(RenvorioHallActivity$38 this$1, Exception exception) {
        this.this$1 = this$1;
        this.val$e = exception;
    }

    public void run() {
        this.this$1.this$0.toast("更新失败: " + this.val$e.getMessage());
        try {
            this.this$1.this$0.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(this.this$1.val$apkUrl)));
        } catch (Exception e) {
        }
    }
}
