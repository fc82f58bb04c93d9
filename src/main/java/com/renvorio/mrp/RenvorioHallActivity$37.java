/*
 * Click handler for a dialog button. It dismisses the dialog before acting. When val$jar is true
 * it calls playGame with false. Otherwise it goes through requireLoginThen, and its runnable
 * launches the locally stored file for val$g.
 */
package com.renvorio.mrp;

import android.app.Dialog;
import android.view.View;

import java.io.File;

import org.json.JSONObject;

class RenvorioHallActivity$37 implements View.OnClickListener {
    final RenvorioHallActivity this$0;
    final Dialog val$dlg;
    final JSONObject val$g;
    final boolean val$jar;

    RenvorioHallActivity$37(RenvorioHallActivity renvorioHallActivity, Dialog dialog, boolean jar, JSONObject g) {
        this.this$0 = renvorioHallActivity;
        this.val$dlg = dialog;
        this.val$jar = jar;
        this.val$g = g;
    }

    public void onClick(View v) {
        this.val$dlg.dismiss();
        if (this.val$jar) {
            this.this$0.playGame(this.val$g, false);
        } else {
            this.this$0.requireLoginThen(new Runnable() {
                public void run() {
                    // The file is looked up when the runnable passed to requireLoginThen runs, not
                    // at click time. A null result shows a toast instead of launching anything.
                    File local = this$0.findLocalForGame(val$g);
                    if (local != null) {
                        RenvorioMrpLauncher.launchFile(this$0, local);
                    } else {
                        this$0.toast("本地文件丢失");
                    }
                }
            });
        }
    }
}
