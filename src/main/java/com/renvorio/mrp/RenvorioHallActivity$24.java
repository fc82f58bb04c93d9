package com.renvorio.mrp;

class RenvorioHallActivity$24 {
    final RenvorioHallActivity activity;

    RenvorioHallActivity$24(RenvorioHallActivity activity) {
        this.activity = activity;
    }
}
