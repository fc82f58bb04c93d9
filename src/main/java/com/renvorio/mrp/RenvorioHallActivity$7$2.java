package com.renvorio.mrp;

import java.io.File;

class RenvorioHallActivity$7$2
implements Runnable {
    final RenvorioHallActivity$7 this$1;
    final File val$launch;

    RenvorioHallActivity$7$2(RenvorioHallActivity$7 outer, File file) {
        this.this$1 = outer;
        this.val$launch = file;
    }

    public void run() {
        // Launches the captured file through RenvorioMrpLauncher, passing the outer activity.
        RenvorioMrpLauncher.launchFile(this.this$1.this$0, this.val$launch);
    }
}
