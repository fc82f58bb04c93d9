// Stand-in for the J2ME engine's AppItem: one installed MIDlet, named by its folder under
// Config.getAppDir().
package ru.playsoftware.j2meloader.applist;

import java.io.File;

import ru.playsoftware.j2meloader.config.Config;

public class AppItem {
    private final String path;
    private final String title;

    public AppItem(String path, String title) {
        this.path = path;
        this.title = title;
    }

    public String getPath() {
        return path;
    }

    public String getTitle() {
        return title;
    }

    /** The MIDlet's folder, absolute. */
    public String getPathExt() {
        return new File(Config.getAppDir(), path).getPath();
    }
}
