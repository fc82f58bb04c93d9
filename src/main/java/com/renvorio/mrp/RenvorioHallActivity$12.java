package com.renvorio.mrp;

class RenvorioHallActivity$12 {
    final RenvorioHallActivity activity;
    final String query;
    final String apkUrl;

    RenvorioHallActivity$12(RenvorioHallActivity activity, String query, String apkUrl) {
        this.activity = activity;
        this.query = query;
        this.apkUrl = apkUrl;
    }
}
