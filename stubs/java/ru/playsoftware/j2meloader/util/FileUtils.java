// Stand-in for the J2ME engine's FileUtils: makes the given folder the engine's work folder.
package ru.playsoftware.j2meloader.util;

import java.io.File;

import ru.playsoftware.j2meloader.config.Config;

public final class FileUtils {
    private FileUtils() {
    }

    public static boolean initWorkDir(File dir) {
        if (dir == null) return false;
        Config.setEmulatorDir(dir);
        for (String sub : new String[]{"converted", "data", "configs", "shaders"}) new File(dir, sub).mkdirs();
        try {
            new File(dir, ".nomedia").createNewFile();
        } catch (Exception ignored) {
        }
        return dir.isDirectory() && dir.canWrite();
    }
}
