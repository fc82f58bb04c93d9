package com.renvorio.mrp;

    class RenvorioHallActivity$27$2 implements Runnable {
        final RenvorioHallActivity$27 this$0;
        final Exception e;

        RenvorioHallActivity$27$2(RenvorioHallActivity$27 outer, Exception e) {
            super();
            this.this$0 = outer;
            this.e = e;
        }

        public void run() {
            // Error path: resets the loading flag and calls setLoadMoreVisible with false. A null
            // exception message shows as "null".
            this$0.activity.loading = false;
            this$0.activity.setLoadMoreVisible(false);
            this$0.activity.dismissListPd();
            this$0.activity.statusTv
                    .setText("\u52a0\u8f7d\u5931\u8d25: " + e.getMessage());
        }
    }
