package com.renvorio.mrp;

class RenvorioHallActivity$5 {
    final RenvorioHallActivity this$0;

    RenvorioHallActivity$5(RenvorioHallActivity this$0) {
        this.this$0 = this$0;
    }
}
