package com.renvorio.mrp;

    class RenvorioHallActivity$28$3$1 implements Runnable {
        final RenvorioHallActivity$28$3 this$2;

        RenvorioHallActivity$28$3$1(RenvorioHallActivity$28$3 outer) {
            super();
            this.this$2 = outer;
        }

        public void run() {
            // Calls doDownloadAndPlay again with the same g and forceRedownload values.
            this$2.this$1.activity.doDownloadAndPlay(this$2.this$1.g, this$2.this$1.forceRedownload);
        }
    }
