package com.renvorio.mrp;

class RenvorioHallActivity$7 {
    final RenvorioHallActivity this$0;

    RenvorioHallActivity$7(RenvorioHallActivity this$0) {
        this.this$0 = this$0;
    }
}
