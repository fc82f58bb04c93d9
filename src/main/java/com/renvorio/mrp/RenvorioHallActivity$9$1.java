package com.renvorio.mrp;

import org.json.JSONArray;

class RenvorioHallActivity$9$1
implements Runnable {
    final RenvorioHallActivity$9 this$1;
    final JSONArray val$cats;

    RenvorioHallActivity$9$1(RenvorioHallActivity$9 outer, JSONArray array) {
        this.this$1 = outer;
        this.val$cats = array;
    }

    public void run() {
        // The list progress dialog is closed before the refill. The refill runs only while the
        // dialog is still showing, and its errors are ignored.
        this.this$1.this$0.dismissListPd();
        try {
            if (this.this$1.val$dlg.isShowing()) {
                RenvorioHallActivity.fillCatalogDialogMode(this.this$1.this$0, this.this$1.val$dlg, this.this$1.val$list, this.val$cats);
            }
        }
        catch (Throwable ignored) {
        }
    }
}
