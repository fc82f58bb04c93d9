package com.renvorio.mrp;

class RenvorioHallActivity$35 {
    final RenvorioHallActivity this$0;
    final String val$apkUrl;

    RenvorioHallActivity$35(RenvorioHallActivity this$0, String val$apkUrl) {
        this.this$0 = this$0;
        this.val$apkUrl = val$apkUrl;
    }
}
