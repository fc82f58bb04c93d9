/*
 * Runnable that writes a download percentage into the activity's progress dialog, and does nothing
 * when that dialog is null or no longer showing.
 */
package com.renvorio.mrp;

class RenvorioHallActivity$7$1
implements Runnable {
    final RenvorioHallActivity$7 this$1;
    final int val$pct;

    RenvorioHallActivity$7$1(RenvorioHallActivity$7 outer, int pct) {
        this.this$1 = outer;
        this.val$pct = pct;
    }

    public void run() {
        if (this.this$1.this$0.progress != null && this.this$1.this$0.progress.isShowing()) {
            this.this$1.this$0.progress.setMessage("\u4e0b\u8f7d\u4e2d " + this.val$pct + "%");
        }
    }
}
