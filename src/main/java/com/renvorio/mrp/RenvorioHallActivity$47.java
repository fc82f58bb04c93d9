package com.renvorio.mrp;

class RenvorioHallActivity$47 {
    final RenvorioHallActivity this$0;
    final String val$apkUrl;

    RenvorioHallActivity$47(RenvorioHallActivity this$0, String val$apkUrl) {
        this.this$0 = this$0;
        this.val$apkUrl = val$apkUrl;
    }
}
