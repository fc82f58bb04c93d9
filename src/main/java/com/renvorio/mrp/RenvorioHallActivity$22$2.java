package com.renvorio.mrp;

import java.util.ArrayList;

class RenvorioHallActivity$22$2 implements Runnable {
    RenvorioHallActivity$22$2(RenvorioHallActivity$22 owner, ArrayList result) {
        this.owner = owner; this.result = result;
    }
    @Override public void run() {
        // The result is stale if the list left mode 2. It is dropped.
        if (owner.activity.listMode != 2) { owner.activity.toggleCatalogMode(); return; }
        // Replaces the whole list rather than appending.
        owner.activity.shown.clear(); owner.activity.shown.addAll(result);
        owner.activity.loading = false; owner.activity.toggleCatalogMode();
        owner.activity.catalogAdapter.notifyDataSetChanged();
        // An empty list shows a prompt instead of a count.
        owner.activity.catalogEmpty.setText(owner.activity.shown.isEmpty() ? "暂无本站已下载游戏，去筛选/首页下载吧"
                : "已下载 · " + owner.activity.shown.size() + " 款");
    }
    final RenvorioHallActivity$22 owner; final ArrayList result;
}
