package com.renvorio.mrp;

import java.io.File;

class RenvorioHallActivity$36$1 implements Runnable {
    final RenvorioHallActivity$36 this$1;

    RenvorioHallActivity$36$1(RenvorioHallActivity$36 this$1) {
        this.this$1 = this$1;
    }

    public void run() {
        File local = this.this$1.this$0.findLocalForGame(this.this$1.val$g);
        // When findLocalForGame returns null, the user gets a toast and nothing is launched.
        if (local != null) {
            RenvorioMrpLauncher.launchFile(this.this$1.this$0, local);
        } else {
            this.this$1.this$0.toast("本地文件丢失");
        }
    }
}
