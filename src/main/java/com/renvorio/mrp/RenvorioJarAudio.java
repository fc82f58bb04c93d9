/*
 * Stops every J2ME media player held in the static players field of the engine's Manager. The
 * engine's classes are reached only by reflection. If those classes or the field are missing, or
 * the field does not hold a Collection, the method logs a warning and returns.
 */
package com.renvorio.mrp;

import android.app.Activity;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;

/** J2ME 停声：停掉引擎 media.Manager 记着的全部 Player（反射，引擎不在时什么也不做）。 */
public final class RenvorioJarAudio {
    private RenvorioJarAudio() {
    }

    public static void stopAll(Activity activity) {
        try {
            Class<?> player = Class.forName("javax.microedition.media.Player");
            Field f = Class.forName("javax.microedition.media.Manager").getDeclaredField("players");
            f.setAccessible(true);
            Object players = f.get(null);
            if (!(players instanceof Collection)) return;
            Method stop = player.getMethod("stop");
            ArrayList<Object> copy;
            // The set is copied while locked on the collection itself. The stop calls then run on
            // the copy, without holding that lock and without iterating the live collection.
            synchronized (players) {
                copy = new ArrayList<Object>((Collection<?>) players);
            }
            for (Object p : copy) {
                try {
                    // If one player fails to stop, the failure is logged and the loop goes on to
                    // the rest.
                    stop.invoke(p);
                } catch (Throwable t) {
                    Log.w("RenvorioJarAudio", "stop: " + t.getMessage());
                }
            }
        } catch (Throwable t) {
            Log.w("RenvorioJarAudio", "stopAll: " + t.getMessage());
        }
    }
}
