package com.renvorio.mrp;

import org.json.JSONArray;

class RenvorioHallActivity$19$1 implements Runnable {
    RenvorioHallActivity$19$1(RenvorioHallActivity$19 owner, int total, JSONArray arr) {
        this.owner = owner; this.total = total; this.arr = arr;
    }
    @Override public void run() {
        // The result is stale if the list left mode 5. It is dropped, and only the list progress
        // dialog is closed.
        if (owner.activity.listMode != 5) { owner.activity.dismissListPd(); return; }
        // A negative total means unknown, so the previous count is kept.
        if (total >= 0) owner.activity.listTotal = total;
        owner.activity.appendGames(arr);
        owner.activity.loading = false; owner.activity.setLoadMoreVisible(false); owner.activity.dismissListPd();
        // Uses the total when known, otherwise the number of shown items.
        owner.activity.statusTv.setText(owner.activity.listTotal >= 0
                ? "首页随机 · 共 " + owner.activity.listTotal + " 款"
                : "首页随机 · " + owner.activity.games.size() + " 款");
    }
    final RenvorioHallActivity$19 owner; final int total; final JSONArray arr;
}
