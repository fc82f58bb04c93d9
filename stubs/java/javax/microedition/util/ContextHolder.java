// Stand-in for the J2ME engine's ContextHolder: the Application the plugin hands it, the vibration
// switch the float menu sets, and the MicroActivity on screen.
package javax.microedition.util;

import android.app.Application;
import android.content.Context;

import javax.microedition.shell.MicroActivity;

public final class ContextHolder {
    private static Application app;
    private static MicroActivity activity;
    private static boolean vibration = true;

    private ContextHolder() {
    }

    public static void setApplication(Application a) {
        app = a;
    }

    public static Context getAppContext() {
        return app;
    }

    public static MicroActivity getActivity() {
        return activity;
    }

    public static void setCurrentActivity(MicroActivity a) {
        activity = a;
    }

    public static void setVibration(boolean on) {
        vibration = on;
    }

    public static boolean isVibration() {
        return vibration;
    }
}
