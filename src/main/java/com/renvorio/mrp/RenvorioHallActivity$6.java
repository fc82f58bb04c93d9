package com.renvorio.mrp;

class RenvorioHallActivity$6 {
    final RenvorioHallActivity this$0;
    final String val$q;

    RenvorioHallActivity$6(RenvorioHallActivity this$0, String val$q) {
        this.this$0 = this$0;
        this.val$q = val$q;
    }
}
