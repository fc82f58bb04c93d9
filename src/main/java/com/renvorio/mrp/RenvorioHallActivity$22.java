/*
 * Stopping cancels any pending tick on the ui handler, clears cooldownTick[0], resets remainSec to
 * zero and restores the button label. The one-element arrays are shared with the tick runnable,
 * which reads and lowers the same counter.
 */
package com.renvorio.mrp;

import android.widget.Button;

// Stops the code resend cooldown and re-enables the send button.
class RenvorioHallActivity$22 implements Runnable {

    RenvorioHallActivity$22(RenvorioHallActivity activity, Runnable[] cooldownTick, int[] remainSec, Button sendBtn) {
        this.activity = activity;
        this.cooldownTick = cooldownTick;
        this.remainSec = remainSec;
        this.sendBtn = sendBtn;
    }

    public void run() {
        // When no tick is scheduled, removal is skipped, so running this twice changes nothing
        // more.
        if (cooldownTick[0] != null) {
            activity.ui.removeCallbacks(cooldownTick[0]);
        }
        cooldownTick[0] = null;
        remainSec[0] = 0;
        sendBtn.setEnabled(true);
        sendBtn.setText("获取验证码");
    }

    final RenvorioHallActivity activity;
    final Runnable[] cooldownTick;
    final int[] remainSec;
    final Button sendBtn;
    Runnable startCooldown;
    android.widget.EditText codeField;
    org.json.JSONObject g;
    boolean forceRedownload;
}
