/*
 * Failure handler for the seeded list. It clears loading, hides load-more, dismisses the list
 * progress dialog and shows a fixed prefix plus the exception message, which prints as "null" when
 * the message is null.
 */
package com.renvorio.mrp;

    class RenvorioHallActivity$29$2 implements Runnable {
        final RenvorioHallActivity$29 this$0;
        final Exception e;

        RenvorioHallActivity$29$2(RenvorioHallActivity$29 outer, Exception e) {
            super();
            this.this$0 = outer;
            this.e = e;
        }

        public void run() {
            this$0.activity.loading = false;
            this$0.activity.setLoadMoreVisible(false);
            this$0.activity.dismissListPd();
            this$0.activity.statusTv.setText("\u52a0\u8f7d\u5931\u8d25: " + e.getMessage());
        }
    }
