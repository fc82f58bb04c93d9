package com.renvorio.mrp;

class RenvorioHallActivity$23 {
    final RenvorioHallActivity activity;

    RenvorioHallActivity$23(RenvorioHallActivity activity) {
        this.activity = activity;
    }
}
