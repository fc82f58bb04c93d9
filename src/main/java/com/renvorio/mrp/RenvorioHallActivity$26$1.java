package com.renvorio.mrp;

import java.io.File;

    class RenvorioHallActivity$26$1 implements Runnable {
        final RenvorioHallActivity$26 this$0;

        RenvorioHallActivity$26$1(RenvorioHallActivity$26 outer) {
            super();
            this.this$0 = outer;
        }

        /**
         * Launches the file returned by findLocalForGame. When it returns null, a message is shown and
         * nothing is launched.
         */
        public void run() {
            File local = this$0.activity.findLocalForGame(this$0.g);
            if (local != null) {
                RenvorioMrpLauncher.launchFile(this$0.activity, local);
                return;
            }
            this$0.activity.toast("\u672c\u5730\u6587\u4ef6\u4e22\u5931");
        }
    }
