/*
 * Click handler for the register dialog's positive button. It reads the four fields and checks
 * them in a fixed order, stopping at the first failed check with a toast. When all checks pass, it
 * disables the button, shows a progress dialog the user can't cancel and starts the
 * "renvorio-register" thread.
 */
package com.renvorio.mrp;

import android.content.DialogInterface;
import android.app.ProgressDialog;
import android.view.View;

    class RenvorioHallActivity$25$1 implements View.OnClickListener {
        final RenvorioHallActivity$25 this$0;

        RenvorioHallActivity$25$1(RenvorioHallActivity$25 outer) {
            super();
            this.this$0 = outer;
        }

        public void onClick(View v) {
            final String email = this$0.emailEt.getText().toString().trim();
            final String code = this$0.codeEt.getText().toString().trim();
            // The password is not trimmed, unlike the email and code, so spaces count toward the
            // six-character minimum and must match pass2 exactly.
            final String pass = this$0.passEt.getText().toString();
            String pass2 = this$0.pass2Et.getText().toString();
            // Only checks for a non-empty value containing '@': "a@" passes, while "abc" fails.
            if (email.length() == 0 || email.indexOf('@') < 0) {
                this$0.activity.toast("\u8bf7\u586b\u5199\u6709\u6548\u90ae\u7bb1");
                return;
            }
            if (code.length() == 0) {
                this$0.activity.toast("\u8bf7\u8f93\u5165\u90ae\u7bb1\u9a8c\u8bc1\u7801");
                return;
            }
            // For example, "12345" (length 5) is rejected and "123456" passes.
            if (pass.length() < 6) {
                this$0.activity.toast("\u5bc6\u7801\u81f3\u5c11 6 \u4f4d");
                return;
            }
            if (!pass.equals(pass2)) {
                this$0.activity.toast("\u4e24\u6b21\u5bc6\u7801\u4e0d\u4e00\u81f4");
                return;
            }
            // Disabling the positive button stops a second tap from
            // starting a second registration thread.
            this$0.dlg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            // The arguments make the dialog indeterminate and not cancelable, so only the worker's
            // posted runnables close it.
            final ProgressDialog pd = ProgressDialog.show(this$0.activity, "\u6ce8\u518c",
                    "\u6b63\u5728\u6ce8\u518c\u2026", true, false);
            (new Thread(new RenvorioHallActivity$25$1$1(this, email, pass, code, pd), "renvorio-register")).start();
        }
    }
