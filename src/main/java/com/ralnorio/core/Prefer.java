package com.ralnorio.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The emulator front end's settings. They live in static fields that the keyboards, the engine
 * and the float menu (by reflection, so they stay public) read directly; init loads them from the
 * default preferences that EmuPreferenceActivity edits, and otherSave writes them back.
 */
public class Prefer {
    /** Which page the splash opens; both pages are the hall's splash today. */
    public static boolean defaultPage = false;

    /** Built-in keypad: 0 mini, 1 centre, 2 full, 3 hidden. */
    public static int multiTouchKeyMode = 0;
    public static boolean dpadAtLeft = true;
    public static boolean enableKeyVirb = true;
    /** 0..255. */
    public static int keypadOpacity = 255;
    /** Row of the float menu's filter list, 0..4. */
    public static int screenFilterMode = 0;
    public static boolean isUseSpeedTimer = false;
    /** Engine timer speed in percent, 0..200. */
    public static int TimerSpeed = 100;
    /** Engine root under external storage; see EmuPath. */
    public static String mythroadPath = "mythroad/240x320";

    private static final Prefer instance = new Prefer();
    private SharedPreferences sp;

    public static Prefer getInstance() {
        return instance;
    }

    /** Loads every setting; called again after the settings screen closes. */
    public static void init(Context context) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        instance.sp = p;
        multiTouchKeyMode = p.getInt("keypadMode", multiTouchKeyMode);
        dpadAtLeft = p.getBoolean("dpadAtLeft", dpadAtLeft);
        enableKeyVirb = p.getBoolean("enableKeyVirb", enableKeyVirb);
        keypadOpacity = p.getInt("keypadOpacity", keypadOpacity);
        screenFilterMode = parse(p.getString("filterMode", null), screenFilterMode);
        isUseSpeedTimer = p.getBoolean("useSpeedTimer", isUseSpeedTimer);
        TimerSpeed = p.getInt("timerSpeed", TimerSpeed);
        String path = p.getString("mythroadPath", "").trim();
        if (path.length() > 0) mythroadPath = path;
        MrpScreen.parseScaleMode(p.getString("scalingMode", MrpScreen.getScaleModeTag()));
    }

    /** Persists what the running game may have changed; a no-op before init. */
    public void otherSave() {
        if (sp == null) return;
        sp.edit().putInt("keypadMode", multiTouchKeyMode)
                .putInt("keypadOpacity", keypadOpacity)
                .putString("filterMode", String.valueOf(screenFilterMode))
                .putInt("timerSpeed", TimerSpeed)
                .putString("scalingMode", MrpScreen.getScaleModeTag())
                .commit();
    }

    private static int parse(String s, int def) {
        try {
            return s == null ? def : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
