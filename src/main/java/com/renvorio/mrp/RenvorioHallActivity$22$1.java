/*
 * Requests a register verification code for the email off the UI thread. On the ui handler,
 * success starts the resend cooldown, and failure restores the send button.
 */
package com.renvorio.mrp;

import org.json.JSONObject;

class RenvorioHallActivity$22$1 implements Runnable {

    RenvorioHallActivity$22$1(RenvorioHallActivity$22 owner, String email) {
        this.owner = owner;
        this.email = email;
    }

    @Override
    public void run() {
        try {
            final JSONObject res = RenvorioAuth.sendCode(email, "register");
            owner.activity.ui.post(new Runnable() {
                public void run() {
                    // A missing or non-positive cooldown falls back to 60 seconds, so 0 or -5 both
                    // become 60.
                    int sec = res.optInt("cooldown", 60);
                    if (sec < 1) sec = 60;
                    owner.remainSec[0] = sec;
                    String msg = res.optString("message", "验证码已发送");
                    // The dev code is added to the message only when emailSent is explicitly false
                    // and devCode is non-empty.
                    if (!res.optBoolean("emailSent", true) && res.optString("devCode", "").length() > 0) {
                        msg += "（开发码：" + res.optString("devCode") + "）";
                    }
                    owner.activity.toast(msg);
                    owner.startCooldown.run();
                    owner.codeField.requestFocus();
                }
            });
        } catch (final Exception e) {
            owner.activity.ui.post(new Runnable() {
                public void run() {
                    // No cooldown was started for this attempt, so the button is restored
                    // immediately so the user can retry.
                    owner.sendBtn.setEnabled(true);
                    owner.sendBtn.setText("获取验证码");
                    owner.activity.toast(e.getMessage() != null ? e.getMessage() : "发送失败");
                }
            });
        }
    }

    final RenvorioHallActivity$22 owner; final String email;
}
