/*
 * Reports a failed update with a toast, then tries to open owner.apkUrl through a view intent. If
 * that activity cannot start, the error is ignored.
 */
package com.renvorio.mrp;

import android.content.Intent;
import android.net.Uri;

class RenvorioHallActivity$19$3 implements Runnable {
    RenvorioHallActivity$19$3(RenvorioHallActivity$19 owner, Exception e) {
        this.owner = owner; this.e = e;
    }
    @Override public void run() {
        owner.activity.toast("更新失败: " + e.getMessage());
        try { owner.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(owner.apkUrl))); } catch (Exception ig) {}
    }
    final RenvorioHallActivity$19 owner; final Exception e;
}
