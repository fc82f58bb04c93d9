/*
 * Handles the login dialog's positive button. It checks the input, then logs in on a background
 * thread named renvorio-login and posts the outcome back to the activity's ui handler. The owner
 * supplies the email and password fields, the dialog and an optional afterLogin callback. On
 * success the session and user are saved, the account bar is refreshed, the dialog closes and
 * afterLogin runs. On failure the button is re-enabled and an error toast is shown.
 */
package com.renvorio.mrp;

import android.content.DialogInterface;
import android.app.ProgressDialog;
import android.view.View;

import org.json.JSONObject;

class RenvorioHallActivity$17$1 implements View.OnClickListener {

    RenvorioHallActivity$17$1(RenvorioHallActivity$17 owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        // Only the email is trimmed; the password is sent exactly as typed, including any leading
        // or trailing spaces.
        final String email = owner.emailField.getText().toString().trim();
        final String pass = owner.passField.getText().toString();
        if (email.length() == 0 || pass.length() == 0) {
            owner.activity.toast("请输入邮箱和密码");
            return;
        }
        // The positive button stays disabled during the request and is re-enabled
        // only on failure, which blocks double submits.
        owner.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        // The progress dialog is indeterminate and not cancelable, so the user cannot close it
        // while the request runs.
        final ProgressDialog loginDialog = ProgressDialog.show(
                owner.activity, "登录", "正在登录…", true, false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final JSONObject result = RenvorioAuth.login(email, pass);
                    final String session = result.optString("session", "");
                    final JSONObject user = result.optJSONObject("user");
                    // A response without a non-empty session is treated as failure and goes
                    // through the catch path, which shows this message.
                    if (session.length() == 0) throw new Exception("登录失败");
                    owner.activity.ui.post(new Runnable() {
                        @Override
                        public void run() {
                            try { loginDialog.dismiss(); } catch (Throwable ignored) {}
                            RenvorioAuth.saveSession(owner.activity, session, user);
                            owner.activity.refreshAccountBar();
                            owner.activity.toast("登录成功");
                            owner.dialog.dismiss();
                            if (owner.afterLogin != null) owner.afterLogin.run();
                        }
                    });
                } catch (final Exception e) {
                    owner.activity.ui.post(new Runnable() {
                        @Override
                        public void run() {
                            try { loginDialog.dismiss(); } catch (Throwable ignored) {}
                            owner.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                            owner.activity.toast(e.getMessage() != null ? e.getMessage() : "登录失败");
                        }
                    });
                }
            }
        }, "renvorio-login").start();
    }

    final RenvorioHallActivity$17 owner;
}
