/*
 * Posted UI-thread handler for a failed load: clears the activity's loading flag, hides the
 * load-more control and writes a fixed prefix plus the exception message into statusTv.
 */
package com.renvorio.mrp;

    class RenvorioHallActivity$24$2 implements Runnable {
        final RenvorioHallActivity$24 this$0;
        final Exception e;

        RenvorioHallActivity$24$2(RenvorioHallActivity$24 outer, Exception e) {
            super();
            this.this$0 = outer;
            this.e = e;
        }

        public void run() {
            this$0.activity.loading = false;
            this$0.activity.setLoadMoreVisible(false);
            // A null exception message prints as "null" through string concatenation.
            this$0.activity.statusTv
                    .setText("\u52a0\u8f7d\u5931\u8d25: " + e.getMessage());
        }
    }
