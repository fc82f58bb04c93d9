/*
 * Finishes the emulator activity after the hall has been launched over a running MRP game. It does
 * this by invoking the private RenvorioFloatMenuHelper.finishEmuAfterHallResumed through
 * reflection, sharing one main-looper Handler with it. It also releases the hot-swap
 * return-to-hall state exactly once: 400 ms after the game activity is destroyed, or 3 s after
 * this call, whichever comes first. Both releases are posted to the main looper, so the flag and
 * the release only ever run on that thread.
 */
package com.renvorio.mrp;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;

/**
 * The MRP side of "return to hall", run once the hall has been started over the game.
 * RenvorioFloatMenuHelper.finishEmuAfterHallResumed already finishes the emulator activity (audio
 * stopped) once the hall has resumed, with a 2 s fallback; EmulatorActivity stops the engine as
 * it goes. That method drops its lifecycle callback before the finish, so its own release of the
 * return-to-hall guard never fires: the guard is released here when the game activity is
 * destroyed, and at the latest after 3 s, so later launches and returns are not refused.
 */
public final class RenvorioMrpShutdown {
    private RenvorioMrpShutdown() {}

    public static void afterHallStarted(final Activity emuActivity) throws Exception {
        final Handler h = new Handler(Looper.getMainLooper());
        final Application app = emuActivity.getApplication();
        // A one-element array lets the anonymous Runnable flip a flag captured as final. Whichever
        // posted release runs second finds it set and does nothing.
        final boolean[] released = {false};
        final Runnable release = new Runnable() {
            public void run() {
                if (released[0]) return;
                released[0] = true;
                RenvorioHotSwap.endReturnToHall();
                RenvorioHotSwap.clearAll();
            }
        };
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) {}
            public void onActivityStarted(Activity a) {}
            public void onActivityResumed(Activity a) {}
            public void onActivityPaused(Activity a) {}
            public void onActivityStopped(Activity a) {}
            public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            public void onActivityDestroyed(Activity a) {
                if (a != emuActivity) return;
                // Unregistered on the first match, so the callback does not outlive the game
                // activity or react to later activities.
                app.unregisterActivityLifecycleCallbacks(this);
                h.postDelayed(release, 400);
            }
        });
        // The fallback is posted before the reflective call. If finishing throws or the destroy
        // event never arrives, the guard is still released.
        h.postDelayed(release, 3000);
        // getDeclaredMethod plus setAccessible reaches the non-public helper. If the method is
        // missing, the exception propagates to the caller, with the 3 s release already scheduled.
        Method finish = RenvorioFloatMenuHelper.class.getDeclaredMethod("finishEmuAfterHallResumed",
                Activity.class, Handler.class);
        finish.setAccessible(true);
        finish.invoke(null, emuActivity, h);
    }
}
