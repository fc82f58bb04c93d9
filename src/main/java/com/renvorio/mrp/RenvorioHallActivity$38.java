/*
 * Click listener that passes the game JSON and its dialog to confirmDeleteGame. It does not
 * dismiss the dialog itself, unlike the play handler.
 */
package com.renvorio.mrp;

import android.app.Dialog;
import android.view.View;

import org.json.JSONObject;

class RenvorioHallActivity$38 implements View.OnClickListener {
    final RenvorioHallActivity this$0;
    final Dialog val$dlg;
    final JSONObject val$g;
    String val$apkUrl;

    RenvorioHallActivity$38(RenvorioHallActivity renvorioHallActivity, JSONObject g, Dialog dialog) {
        this.this$0 = renvorioHallActivity;
        this.val$g = g;
        this.val$dlg = dialog;
    }

    public void onClick(View v) {
        this.this$0.confirmDeleteGame(this.val$g, this.val$dlg);
    }
}
