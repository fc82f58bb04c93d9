package com.renvorio.mrp;

class RenvorioHallActivity$23$2 implements Runnable {
    RenvorioHallActivity$23$2(RenvorioHallActivity$23 owner, Exception e) {
        this.owner = owner; this.e = e;
    }
    @Override public void run() {
        // Resets loading state and mode before showing the load error.
        owner.activity.loading = false; owner.activity.showLoading(false); owner.activity.toggleCatalogMode();
        owner.activity.catalogEmpty.setText("加载失败: " + e.getMessage());
    }
    final RenvorioHallActivity$23 owner; final Exception e;
}
