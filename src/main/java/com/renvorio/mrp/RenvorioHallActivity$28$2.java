package com.renvorio.mrp;

    class RenvorioHallActivity$28$2 implements Runnable {
        final RenvorioHallActivity$28 this$0;
        final Exception e;

        RenvorioHallActivity$28$2(RenvorioHallActivity$28 outer, Exception e) {
            super();
            this.this$0 = outer;
            this.e = e;
        }

        public void run() {
            // Error path: clears loading and calls setLoadMoreVisible with false before setting the
            // status. A null message prints "null".
            this$0.activity.loading = false;
            this$0.activity.setLoadMoreVisible(false);
            this$0.activity.dismissListPd();
            this$0.activity.statusTv
                    .setText("\u52a0\u8f7d\u5931\u8d25: " + e.getMessage());
        }
    }
