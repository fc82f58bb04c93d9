package com.renvorio.mrp;

class RenvorioHallActivity$21$2 implements Runnable {
    RenvorioHallActivity$21$2(RenvorioHallActivity$21 owner, Exception e) {
        this.owner = owner; this.e = e;
    }
    @Override public void run() {
        owner.activity.loading = false; owner.activity.showLoading(false); owner.activity.toggleCatalogMode();
        // Resets loading state, then shows the search failure in the empty label.
        owner.activity.btnClear(); owner.activity.catalogEmpty.setText("搜索失败: " + e.getMessage());
    }
    final RenvorioHallActivity$21 owner; final Exception e;
}
