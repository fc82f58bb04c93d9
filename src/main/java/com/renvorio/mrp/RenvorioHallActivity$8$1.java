package com.renvorio.mrp;

import org.json.JSONArray;

class RenvorioHallActivity$8$1
implements Runnable {
    final RenvorioHallActivity$8 this$1;
    final JSONArray val$cats;

    RenvorioHallActivity$8$1(RenvorioHallActivity$8 outer, JSONArray array) {
        this.this$1 = outer;
        this.val$cats = array;
    }

    public void run() {
        // Closes the list progress dialog first. The dialog is refilled only while it is still
        // showing, and any refill error is swallowed.
        this.this$1.this$0.dismissListPd();
        try {
            if (this.this$1.val$dlg.isShowing()) {
                RenvorioHallActivity.fillCatalogDialog(this.this$1.this$0, this.this$1.val$dlg, this.this$1.val$list, this.val$cats);
            }
        }
        catch (Throwable ignored) {
        }
    }
}
