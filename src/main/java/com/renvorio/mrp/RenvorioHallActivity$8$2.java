/*
 * Runnable that dismisses the list progress dialog, then refills the catalog dialog with null
 * categories if it is still showing, and swallows any refill error.
 */
package com.renvorio.mrp;

class RenvorioHallActivity$8$2
implements Runnable {
    final RenvorioHallActivity$8 this$1;

    RenvorioHallActivity$8$2(RenvorioHallActivity$8 outer) {
        this.this$1 = outer;
    }

    public void run() {
        this.this$1.this$0.dismissListPd();
        try {
            if (this.this$1.val$dlg.isShowing()) {
                RenvorioHallActivity.fillCatalogDialog(this.this$1.this$0, this.this$1.val$dlg, this.this$1.val$list, null);
            }
        }
        catch (Throwable ignored) {
        }
    }
}
