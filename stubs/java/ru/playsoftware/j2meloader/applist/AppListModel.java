// Stand-in for the J2ME engine's app list model: it only hands out the repository.
package ru.playsoftware.j2meloader.applist;

import android.app.Application;

import ru.playsoftware.j2meloader.appsdb.AppRepository;

public class AppListModel {
    private final AppRepository repository;

    public AppListModel(Application app) {
        repository = new AppRepository(app);
    }

    public AppRepository getAppRepository() {
        return repository;
    }
}
