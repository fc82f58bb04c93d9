package com.renvorio.mrp;

class RenvorioHallActivity$17$2 implements Runnable {
    RenvorioHallActivity$17$2(RenvorioHallActivity$17 owner, Exception e) {
        this.owner = owner; this.e = e;
    }
    @Override public void run() {
        // Resets loading state and closes the list progress dialog. The status label then shows
        // the error.
        owner.activity.loading = false; owner.activity.setLoadMoreVisible(false); owner.activity.dismissListPd();
        owner.activity.statusTv.setText("加载失败: " + e.getMessage());
    }
    final RenvorioHallActivity$17 owner; final Exception e;
}
