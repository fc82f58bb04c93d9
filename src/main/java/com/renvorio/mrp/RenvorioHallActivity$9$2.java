/*
 * Runnable that dismisses the list progress dialog, then refills the dialog through
 * fillCatalogDialogMode with null categories if still showing, swallowing any refill error.
 */
package com.renvorio.mrp;

class RenvorioHallActivity$9$2
implements Runnable {
    final RenvorioHallActivity$9 this$1;

    RenvorioHallActivity$9$2(RenvorioHallActivity$9 outer) {
        this.this$1 = outer;
    }

    public void run() {
        this.this$1.this$0.dismissListPd();
        try {
            if (this.this$1.val$dlg.isShowing()) {
                RenvorioHallActivity.fillCatalogDialogMode(this.this$1.this$0, this.this$1.val$dlg, this.this$1.val$list, null);
            }
        }
        catch (Throwable ignored) {
        }
    }
}
