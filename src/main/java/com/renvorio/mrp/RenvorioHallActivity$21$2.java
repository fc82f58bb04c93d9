package com.renvorio.mrp;

class RenvorioHallActivity$21$2 implements Runnable {
    RenvorioHallActivity$21$2(RenvorioHallActivity$21 owner, Exception e) {
        this.owner = owner; this.e = e;
    }
    @Override public void run() {
        owner.activity.loading = false; owner.activity.setLoadMoreVisible(false); owner.activity.dismissListPd();
        // Resets loading state and hides the keyboard, then shows the search failure in the status
        // label.
        owner.activity.hideKeyboard(); owner.activity.statusTv.setText("搜索失败: " + e.getMessage());
    }
    final RenvorioHallActivity$21 owner; final Exception e;
}
