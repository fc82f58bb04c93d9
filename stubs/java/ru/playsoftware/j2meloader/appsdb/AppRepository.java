// Stand-in for the J2ME engine's app database: the installed MIDlets are the folders under
// Config.getAppDir() that hold a converted.dex, read afresh on each getAll.
package ru.playsoftware.j2meloader.appsdb;

import android.app.Application;

import io.reactivex.Flowable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.playsoftware.j2meloader.applist.AppItem;
import ru.playsoftware.j2meloader.config.Config;
import ru.playsoftware.j2meloader.util.AppUtils;

public class AppRepository {
    private final AppItemDao appItemDao = new AppItemDao();

    public AppRepository(Application app) {
    }

    public void onWorkDirReady() {
        new File(Config.getAppDir()).mkdirs();
    }

    public Flowable<List<AppItem>> getAll() {
        List<AppItem> out = new ArrayList<AppItem>();
        File[] dirs = new File(Config.getAppDir()).listFiles();
        if (dirs != null) {
            for (File d : dirs) {
                if (d.getName().startsWith(".") || !new File(d, "converted.dex").isFile()) continue;
                out.add(AppUtils.itemFor(d));
            }
        }
        return Flowable.just(out);
    }

    public void delete(AppItem item) {
        appItemDao.delete(item);
    }
}
