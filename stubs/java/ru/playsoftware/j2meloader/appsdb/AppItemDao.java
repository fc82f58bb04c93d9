// Stand-in for the J2ME engine's AppItem DAO: a row is the MIDlet's folder, so deleting the row
// removes that folder.
package ru.playsoftware.j2meloader.appsdb;

import java.io.File;

import ru.playsoftware.j2meloader.applist.AppItem;
import ru.playsoftware.j2meloader.util.AppUtils;

public class AppItemDao {
    public void delete(AppItem item) {
        if (item != null && item.getPath().length() > 0) AppUtils.deleteTree(new File(item.getPathExt()));
    }
}
