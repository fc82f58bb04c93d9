package com.ralnorio.core;

import android.os.Environment;

import java.io.File;

/** The engine's root directory; games are addressed relative to it (e.g. extern/start.mrp). */
public final class EmuPath {
    private static final EmuPath instance = new EmuPath();

    private EmuPath() {
    }

    public static EmuPath getInstance() {
        return instance;
    }

    /** External storage plus Prefer.mythroadPath, e.g. /sdcard/mythroad/240x320. */
    public String getFullPath() {
        return new File(Environment.getExternalStorageDirectory(), Prefer.mythroadPath).getAbsolutePath();
    }
}
