package com.renvorio.mrp;

class RenvorioHallActivity$27 {
    final RenvorioHallActivity activity;

    RenvorioHallActivity$27(RenvorioHallActivity activity) {
        this.activity = activity;
    }
}
