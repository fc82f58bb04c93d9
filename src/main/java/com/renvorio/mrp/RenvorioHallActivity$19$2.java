package com.renvorio.mrp;

class RenvorioHallActivity$19$2 implements Runnable {
    RenvorioHallActivity$19$2(RenvorioHallActivity$19 owner, Exception e) {
        this.owner = owner; this.e = e;
    }
    @Override public void run() {
        // Resets loading state first, then puts the error into the status label.
        owner.activity.loading = false; owner.activity.setLoadMoreVisible(false); owner.activity.dismissListPd();
        owner.activity.statusTv.setText("加载失败: " + e.getMessage());
    }
    final RenvorioHallActivity$19 owner; final Exception e;
}
