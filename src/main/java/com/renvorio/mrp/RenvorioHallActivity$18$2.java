package com.renvorio.mrp;

class RenvorioHallActivity$18$2 implements Runnable {
    RenvorioHallActivity$18$2(RenvorioHallActivity$18 owner, Exception e) {
        this.owner = owner; this.e = e;
    }
    @Override public void run() {
        // Clears the loading flag and closes the list progress dialog before the error text
        // overwrites the label.
        owner.activity.loading = false; owner.activity.setLoadMoreVisible(false); owner.activity.dismissListPd();
        owner.activity.statusTv.setText("加载失败: " + e.getMessage());
    }
    final RenvorioHallActivity$18 owner; final Exception e;
}
