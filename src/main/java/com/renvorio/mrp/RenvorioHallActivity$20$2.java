package com.renvorio.mrp;

class RenvorioHallActivity$20$2 implements Runnable {
    RenvorioHallActivity$20$2(RenvorioHallActivity$20 owner, Exception e) {
        this.owner = owner; this.e = e;
    }
    @Override public void run() {
        // Clears loading and closes the list progress dialog before showing the load error.
        owner.activity.loading = false; owner.activity.setLoadMoreVisible(false); owner.activity.dismissListPd();
        owner.activity.statusTv.setText("加载失败: " + e.getMessage());
    }
    final RenvorioHallActivity$20 owner; final Exception e;
}
