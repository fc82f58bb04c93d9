/*
 * Replaces the games list with a downloaded-games result only while listMode is still 2. Otherwise
 * it only closes the list progress dialog.
 */
package com.renvorio.mrp;

import java.util.ArrayList;

import org.json.JSONObject;

class RenvorioHallActivity$22$2 implements Runnable {
    RenvorioHallActivity$22$2(RenvorioHallActivity$22 owner, ArrayList<JSONObject> result) {
        this.owner = owner; this.result = result;
    }
    @Override public void run() {
        if (owner.activity.listMode != 2) { owner.activity.dismissListPd(); return; }
        owner.activity.games.clear(); owner.activity.games.addAll(result);
        owner.activity.loading = false; owner.activity.dismissListPd();
        owner.activity.adapter.notifyDataSetChanged();
        // An empty list shows a hint instead of a count; three entries would read 已下载 · 3 款.
        owner.activity.statusTv.setText(owner.activity.games.isEmpty() ? "暂无本站已下载游戏，去筛选/首页下载吧"
                : "已下载 · " + owner.activity.games.size() + " 款");
    }
    final RenvorioHallActivity$22 owner; final ArrayList<JSONObject> result;
}
