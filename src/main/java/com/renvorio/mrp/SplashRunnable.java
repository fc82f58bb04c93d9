package com.renvorio.mrp;

import android.content.Intent;

import com.ralnorio.core.Prefer;

class SplashRunnable implements Runnable {
    final SplashActivity activity;

    SplashRunnable(SplashActivity activity) {
        this.activity = activity;
    }

    /**
     * Starts RenvorioSplashActivity, then finishes the splash so Back from the next screen does not
     * return to it.
     */
    @Override
    public void run() {
        SplashActivity splashActivity = this.activity;
        if (!Prefer.defaultPage) {
            splashActivity.startActivity(new Intent(splashActivity, RenvorioSplashActivity.class));
        } else {
            splashActivity.startActivity(new Intent(splashActivity, RenvorioSplashActivity.class));
        }
        this.activity.finish();
    }
}
