package com.renvorio.mrp;

class RenvorioHallActivity$39$1 implements Runnable {
    final RenvorioHallActivity$39 this$1;
    final int val$pct;

    RenvorioHallActivity$39$1(RenvorioHallActivity$39 this$1, int pct) {
        this.this$1 = this$1;
        this.val$pct = pct;
    }

    public void run() {
        // By the time this posted update runs, progress may be null or something no longer
        // showing.
        if (this.this$1.this$0.progress != null && this.this$1.this$0.progress.isShowing()) {
            this.this$1.this$0.progress.setMessage("下载中 " + this.val$pct + "%");
        }
    }
}
