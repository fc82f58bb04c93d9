package com.renvorio.mrp;

class RenvorioHallActivity$7$3
implements Runnable {
    final RenvorioHallActivity$7 this$1;
    final Exception val$e;

    RenvorioHallActivity$7$3(RenvorioHallActivity$7 outer, Exception exception) {
        this.this$1 = outer;
        this.val$e = exception;
    }

    public void run() {
        // Reports a failed download with the exception message in a toast.
        this.this$1.this$0.toast("下载失败: " + this.val$e.getMessage());
    }
}
