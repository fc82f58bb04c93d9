/*
 * Puts the remaining seconds on the send button, lowers the shared counter and schedules whatever
 * cooldownTick[0] holds one second later. Once the counter reaches zero, stopCooldown runs
 * instead.
 */
package com.renvorio.mrp;

// Counts down the resend cooldown once per second.
class RenvorioHallActivity$21$1 implements Runnable {
    RenvorioHallActivity$21$1(RenvorioHallActivity$21 owner) { this.owner = owner; }
    @Override public void run() {
        // For example, starting at 3 the button shows 3s, 2s and 1s, and stopCooldown runs on the
        // fourth tick.
        if (owner.remainSec[0] <= 0) { owner.stopCooldown.run(); return; }
        owner.sendBtn.setText(owner.remainSec[0] + "s");
        owner.remainSec[0]--;
        owner.activity.ui.postDelayed(owner.cooldownTick[0], 1000);
    }
    final RenvorioHallActivity$21 owner;
}
