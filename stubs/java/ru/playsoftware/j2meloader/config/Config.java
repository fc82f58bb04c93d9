// Stand-in for the J2ME engine's Config: the work folder FileUtils.initWorkDir sets (until then
// "J2ME-Loader" under the app's files dir) and the folders inside it.
package ru.playsoftware.j2meloader.config;

import android.content.Context;

import java.io.File;

import javax.microedition.util.ContextHolder;

public final class Config {
    private static File emulatorDir;

    private Config() {
    }

    public static synchronized void setEmulatorDir(File dir) {
        emulatorDir = dir;
    }

    public static synchronized File getEmulatorDir() {
        if (emulatorDir == null) {
            Context c = ContextHolder.getAppContext();
            if (c == null) throw new IllegalStateException("ContextHolder has no application");
            emulatorDir = new File(c.getFilesDir(), "J2ME-Loader");
        }
        return emulatorDir;
    }

    /** Installed MIDlets, one folder each. */
    public static String getAppDir() {
        return new File(getEmulatorDir(), "converted").getPath();
    }

    public static String getDataDir() {
        return new File(getEmulatorDir(), "data").getPath();
    }

    public static String getConfigsDir() {
        return new File(getEmulatorDir(), "configs").getPath();
    }

    public static String getShadersDir() {
        return new File(getEmulatorDir(), "shaders").getPath();
    }
}
