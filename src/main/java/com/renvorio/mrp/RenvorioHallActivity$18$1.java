/*
 * Validates the email and password from the owner's fields, then runs RenvorioAuth.login on a
 * background thread. The result is posted back to the activity's ui handler. A non-empty session
 * saves the session and user, refreshes the account bar, closes the dialog and runs afterLogin
 * when it is set. Any exception, including an empty session, closes the progress dialog,
 * re-enables the positive button and shows the error message, or a default if the message is null.
 */
package com.renvorio.mrp;

import android.content.DialogInterface;
import android.app.ProgressDialog;
import android.view.View;

import org.json.JSONObject;

class RenvorioHallActivity$18$1 implements View.OnClickListener {

    RenvorioHallActivity$18$1(RenvorioHallActivity$18 owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        // The email is trimmed but the password is not, so a password made only of spaces passes
        // the emptiness check.
        final String email = owner.emailField.getText().toString().trim();
        final String pass = owner.passField.getText().toString();
        if (email.length() == 0 || pass.length() == 0) {
            owner.activity.toast("请输入邮箱和密码");
            return;
        }
        // The positive button is disabled until failure re-enables it, preventing a second
        // concurrent login.
        owner.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        // Because this dialog cannot be cancelled, it stays open until one of the two posted
        // runnables closes it.
        final ProgressDialog loginDialog = ProgressDialog.show(
                owner.activity, "登录", "正在登录…", true, false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final JSONObject result = RenvorioAuth.login(email, pass);
                    final String session = result.optString("session", "");
                    final JSONObject user = result.optJSONObject("user");
                    // An empty session string counts as failure, even when the login call itself
                    // returned normally.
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

    final RenvorioHallActivity$18 owner;
}
