package com.renvorio.mrp;

class RenvorioHallActivity$9 {
    final RenvorioHallActivity this$0;
    final android.app.AlertDialog val$dlg;
    final android.view.ViewGroup val$list;

    RenvorioHallActivity$9(RenvorioHallActivity this$0, android.app.AlertDialog val$dlg, android.view.ViewGroup val$list) {
        this.this$0 = this$0;
        this.val$dlg = val$dlg;
        this.val$list = val$list;
    }
}
