/*
 * Installs the MRP engine plugin and prepares it for a launch. ensure runs the shared plugin sync
 * off the main thread and forwards its progress. ensureEmulatorInited then runs on the main
 * thread: it requires a recorded version, and it reaches the engine's Prefer, EmuPath and Emulator
 * classes purely by reflection, so nothing here links against them. typeface keeps one Typeface
 * per asset path for the whole process.
 */
package com.renvorio.mrp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * MRP engine plugin: synced like the J2ME and FC plugins (RenvorioJ2mePlugin.sync on
 * /emu/mrp/plugin/manifest.json), its version kept in prefs renvorio_mrp_plugin_v4 / "version", the
 * value RenvorioPluginUpdateChecker compares. ensureEmulatorInited then readies the engine classes.
 */
public final class RenvorioMrpPlugin {
    private static final String TAG = "RenvorioMrpPlugin";
    private static final String PREF = "renvorio_mrp_plugin_v4";
    /**
     * Guarded by its own monitor. A failed load is cached as Typeface.DEFAULT, so that path is
     * never tried again in this process.
     */
    private static final Map<String, Typeface> FONTS = new HashMap<String, Typeface>();

    public interface ProgressCb { void onProgress(String msg, int pct); }

    private RenvorioMrpPlugin() {}

    /**
     * An empty string means nothing was recorded, and ensureEmulatorInited treats that as the
     * engine being absent.
     */
    private static String installedVersion(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("version", "");
    }

    /**
     * Off the main thread. An installed engine is kept without asking the server unless the update
     * checker flagged it, and also when the server cannot be reached.
     */
    public static void ensure(Context context, final ProgressCb cb) throws Exception {
        RenvorioJ2mePlugin.sync(context, RenvorioPluginUpdateChecker.KIND_MRP, "1", PREF, "MRP",
                cb == null ? null : new RenvorioJ2mePlugin.ProgressCb() {
                    @Override
                    public void onProgress(String msg, int pct) {
                        cb.onProgress(msg, pct);
                    }
                });
        // Reached only when sync returns without throwing, so 100 is reported only after a
        // successful sync.
        if (cb != null) cb.onProgress("MRP 引擎就绪", 100);
    }

    /**
     * On the main thread, before Emulator.startMrp: loads the engine settings and makes sure the
     * engine root exists. Throws when the plugin or the engine classes are missing.
     */
    public static void ensureEmulatorInited(Activity activity) throws Exception {
        if (installedVersion(activity).length() == 0) throw new Exception("MRP 引擎未安装");
        Class.forName("com.ralnorio.core.Prefer").getMethod("init", Context.class).invoke(null, activity);
        Class<?> ep = Class.forName("com.ralnorio.core.EmuPath");
        Object inst = ep.getMethod("getInstance").invoke(null);
        File root = new File(String.valueOf(ep.getMethod("getFullPath").invoke(inst)));
        // mkdirs is tried only when the root is not already a directory. A false result means the
        // directory could not be created, and the method throws before the engine is touched.
        if (!root.isDirectory() && !root.mkdirs()) throw new Exception("无法创建目录 " + root);
        // The returned instance is dropped. The call only creates or fetches the Emulator
        // singleton ahead of startMrp.
        Class.forName("com.ralnorio.core.Emulator").getMethod("getInstance").invoke(null);
    }

    /** The key font from the app's assets; Typeface.DEFAULT when it cannot be loaded. */
    public static Typeface typeface(Context context, String assetPath) {
        synchronized (FONTS) {
            Typeface t = FONTS.get(assetPath);
            if (t == null) {
                try {
                    // Any Throwable, including the runtime exception for a missing asset, falls
                    // back to the default face.
                    t = Typeface.createFromAsset(context.getAssets(), assetPath);
                } catch (Throwable e) {
                    Log.w(TAG, "font " + assetPath + ": " + e.getMessage());
                    t = Typeface.DEFAULT;
                }
                FONTS.put(assetPath, t);
            }
            return t;
        }
    }
}
