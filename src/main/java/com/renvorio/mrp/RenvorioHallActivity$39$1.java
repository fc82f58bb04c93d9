package com.renvorio.mrp;

class RenvorioHallActivity$39$1 implements Runnable {
    final RenvorioHallActivity$39 this$1;
    final int val$pct;

    RenvorioHallActivity$39$1(RenvorioHallActivity$39 this$1, int pct) {
        this.this$1 = this$1;
        this.val$pct = pct;
    }

    public void run() {
        // By the time this posted update runs, access$5000 may give null or something no longer
        // showing.
        if (RenvorioHallActivity.access$5000(this.this$1.this$0) != null && RenvorioHallActivity.access$5000(this.this$1.this$0).isShowing()) {
            RenvorioHallActivity.access$5000(this.this$1.this$0).setMessage("下载中 " + this.val$pct + "%");
        }
    }
}
