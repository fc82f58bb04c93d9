package com.renvorio.mrp;

    class RenvorioHallActivity$29$3 implements Runnable {
        final RenvorioHallActivity$29 this$1;
        final Exception e;

        RenvorioHallActivity$29$3(RenvorioHallActivity$29 outer, Exception e) {
            super();
            this.this$1 = outer;
            this.e = e;
        }

        public void run() {
            // The fallback text keeps m non-null for the contains check.
            String m = e.getMessage() != null ? e.getMessage() : "\u4e0b\u8f7d\u5931\u8d25";
            this$1.activity.toast("\u4e0b\u8f7d\u5931\u8d25: " + m);
            // A message with this literal marker clears stored auth. The retry runnable is then
            // passed to showLoginDialog.
            if (m.contains("登录")) {
                RenvorioAuth.clear(this$1.activity);
                this$1.activity.refreshAccountBar();
                this$1.activity.showLoginDialog(new RenvorioHallActivity$29$3$1(this));
            }
        }
    }
