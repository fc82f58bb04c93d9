package com.renvorio.mrp;

class RenvorioHallActivity$23$2 implements Runnable {
    RenvorioHallActivity$23$2(RenvorioHallActivity$23 owner, Exception e) {
        this.owner = owner; this.e = e;
    }
    @Override public void run() {
        // Resets loading state and closes the list progress dialog before showing the load error.
        owner.activity.loading = false; owner.activity.setLoadMoreVisible(false); owner.activity.dismissListPd();
        owner.activity.statusTv.setText("加载失败: " + e.getMessage());
    }
    final RenvorioHallActivity$23 owner; final Exception e;
}
