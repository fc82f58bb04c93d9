package com.renvorio.mrp;

class RenvorioHallActivity$15 {
    final RenvorioHallActivity activity;

    RenvorioHallActivity$15(RenvorioHallActivity activity) {
        this.activity = activity;
    }
}
