/*
 * Runnable that launches the captured file through RenvorioMrpLauncher.launchFile with the
 * activity held by the enclosing $26 instance.
 */
package com.renvorio.mrp;

import java.io.File;

    class RenvorioHallActivity$26$2 implements Runnable {
        final RenvorioHallActivity$26 this$0;
        final File val$launch;

        RenvorioHallActivity$26$2(RenvorioHallActivity$26 outer, File launch) {
            super();
            this.this$0 = outer;
            this.val$launch = launch;
        }

        public void run() {
            RenvorioMrpLauncher.launchFile(this$0.activity, val$launch);
        }
    }
