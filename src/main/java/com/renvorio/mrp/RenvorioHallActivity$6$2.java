/*
 * Runnable for a failed search: it clears the loading flag and puts a failure message with the
 * exception's text in the status view.
 */
package com.renvorio.mrp;

class RenvorioHallActivity$6$2
implements Runnable {
    final RenvorioHallActivity$6 this$1;
    final Exception val$e;

    RenvorioHallActivity$6$2(RenvorioHallActivity$6 outer, Exception exception) {
        this.this$1 = outer;
        this.val$e = exception;
    }

    public void run() {
        this.this$1.this$0.loading = false;
        this.this$1.this$0.statusTv.setText("搜索失败: " + this.val$e.getMessage());
    }
}
