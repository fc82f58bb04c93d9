package com.renvorio.mrp;

import java.io.File;

/**
 * Posted step whose only job is to pass val$apk to installApk.
 */
class RenvorioHallActivity$36$3 implements Runnable {
    final RenvorioHallActivity$36 this$1;
    final File val$apk;

    RenvorioHallActivity$36$3(RenvorioHallActivity$36 this$1, File file) {
        this.this$1 = this$1;
        this.val$apk = file;
    }

    public void run() {
        this.this$1.this$0.installApk(this.val$apk);
    }
}
