// Stand-in for the J2ME engine's AppUtils: deleting an app's files and reading the JAR manifest
// the installer leaves in the app folder.
package ru.playsoftware.j2meloader.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import ru.playsoftware.j2meloader.applist.AppItem;
import ru.playsoftware.j2meloader.config.Config;

public final class AppUtils {
    /** Where the installer keeps the JAR's resources inside an app folder. */
    public static final String RES_DIR = "res";

    private AppUtils() {
    }

    /** Removes the app's converted folder, its data and its config. */
    public static void deleteApp(AppItem item) {
        String p = item.getPath();
        if (p == null || p.length() == 0) return;
        deleteTree(new File(Config.getAppDir(), p));
        deleteTree(new File(Config.getDataDir(), p));
        deleteTree(new File(Config.getConfigsDir(), p));
    }

    /** Main attributes of the JAR manifest kept in the app folder, or null. */
    public static Attributes readManifest(File appDir) {
        File f = new File(appDir, RES_DIR + "/META-INF/MANIFEST.MF");
        if (!f.isFile()) return null;
        try {
            InputStream in = new FileInputStream(f);
            try {
                return new Manifest(in).getMainAttributes();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** The app in this folder, titled by MIDlet-Name, else the first MIDlet's name, else the folder. */
    public static AppItem itemFor(File appDir) {
        Attributes a = readManifest(appDir);
        String title = a != null ? a.getValue("MIDlet-Name") : null;
        String m1 = a != null ? a.getValue("MIDlet-1") : null;
        if ((title == null || title.trim().length() == 0) && m1 != null) title = m1.split(",")[0];
        title = title != null && title.trim().length() > 0 ? title.trim() : appDir.getName();
        return new AppItem(appDir.getName(), title);
    }

    public static void deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }
}
