package com.renvorio.mrp;

import android.widget.Button;

/**
 * The register dialog's code cooldown: holds what the tick $21$1 counts down.
 */
class RenvorioHallActivity$21 {
    RenvorioHallActivity$21(RenvorioHallActivity activity, int[] remainSec, Button sendBtn,
                            Runnable stopCooldown, Runnable[] cooldownTick) {
        this.activity = activity;
        this.remainSec = remainSec;
        this.sendBtn = sendBtn;
        this.stopCooldown = stopCooldown;
        this.cooldownTick = cooldownTick;
    }
    final RenvorioHallActivity activity;
    final int[] remainSec;
    final Button sendBtn;
    final Runnable stopCooldown;
    final Runnable[] cooldownTick;
}
