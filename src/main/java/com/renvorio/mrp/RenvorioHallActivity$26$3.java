package com.renvorio.mrp;

    class RenvorioHallActivity$26$3 implements Runnable {
        final RenvorioHallActivity$26 this$1;
        final Exception e;

        RenvorioHallActivity$26$3(RenvorioHallActivity$26 outer, Exception e) {
            super();
            this.this$1 = outer;
            this.e = e;
        }

        public void run() {
            // m is never null, so the contains check below cannot throw.
            String m = e.getMessage() != null ? e.getMessage() : "\u4e0b\u8f7d\u5931\u8d25";
            this$1.activity.toast("\u4e0b\u8f7d\u5931\u8d25: " + m);
            // A message containing this literal marker clears stored auth. The retry runnable is
            // then handed to showLoginDialog.
            if (m.contains("登录")) {
                RenvorioAuth.clear(this$1.activity);
                this$1.activity.refreshAccountBar();
                this$1.activity.showLoginDialog(new RenvorioHallActivity$26$3$1(this));
            }
        }
    }
