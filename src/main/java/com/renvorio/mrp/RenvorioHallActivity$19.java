package com.renvorio.mrp;

class RenvorioHallActivity$19 {
    final RenvorioHallActivity activity;
    final String apkUrl;

    RenvorioHallActivity$19(RenvorioHallActivity activity, String apkUrl) {
        this.activity = activity;
        this.apkUrl = apkUrl;
    }
}
