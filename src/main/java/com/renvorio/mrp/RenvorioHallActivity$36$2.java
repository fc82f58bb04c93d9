package com.renvorio.mrp;

class RenvorioHallActivity$36$2 implements Runnable {
    final RenvorioHallActivity$36 this$1;
    final long val$kb;

    RenvorioHallActivity$36$2(RenvorioHallActivity$36 this$1, long kb) {
        this.this$1 = this$1;
        this.val$kb = kb;
    }

    public void run() {
        // By the time this posted update runs, progress may be null or something no longer
        // showing.
        if (this.this$1.this$0.progress != null && this.this$1.this$0.progress.isShowing()) {
            this.this$1.this$0.progress.setMessage("已下载 " + this.val$kb + " KB");
        }
    }
}
