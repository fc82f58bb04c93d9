package com.renvorio.mrp;

class RenvorioHallActivity$20 {
    final RenvorioHallActivity activity;

    RenvorioHallActivity$20(RenvorioHallActivity activity) {
        this.activity = activity;
    }
}
