// Stand-in for the native MRP VM front (the Java side of the engine). It runs no VM and decodes
// nothing but the MRP header: it keeps the state its callers read back (running flag, the game it
// was told to run, the key events posted to it) so the app's own code can drive it.
package com.ralnorio.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class Emulator {
    static Emulator instance;

    boolean running;
    Activity emulatorActivity;
    EmuAudio audio = new EmuAudio();
    private final MrpScreen screen = new MrpScreen();
    private final List<int[]> events = new ArrayList<int[]>();
    private String runMrpPath;
    private boolean paused;

    public static synchronized Emulator getInstance() {
        if (instance == null) instance = new Emulator();
        return instance;
    }

    /** Selects the game (relative to EmuPath's root) and opens EmulatorActivity, which starts it. */
    public static void startMrp(Context context, String relPath, MrpFile mrp) {
        Emulator e = getInstance();
        e.setRunMrp(relPath, mrp);
        Intent i = new Intent();
        i.setClassName(context, "com.ralnorio.app.EmulatorActivity");
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (!(context instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    /** The MrpFile carries only a display name, which nothing here shows. */
    public void setRunMrp(String relPath, MrpFile mrp) {
        runMrpPath = relPath;
    }

    /** Runs the selected game when it is an MRP; the screen then shows the game name from its header. */
    public void start() {
        String name = headerName(getRunMrpFile());
        running = name != null;
        paused = false;
        if (running) screen.showTitle(name);
    }

    /** The game name in an MRP header ("MRPG", then 24 GBK bytes at 28), or null without one. */
    static String headerName(File f) {
        if (f == null) return null;
        byte[] h = new byte[52];
        try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
            in.readFully(h);
        } catch (IOException e) {
            return null;
        }
        if (h[0] != 'M' || h[1] != 'R' || h[2] != 'P' || h[3] != 'G') return null;
        int n = 0;
        while (n < 24 && h[28 + n] != 0) n++;
        return new String(h, 28, n, Charset.forName("GBK"));
    }

    public void stop() {
        running = false;
        audio.stop();
    }

    public void pause() { paused = true; }

    public void resume() { paused = false; }

    public boolean isRunning() { return running; }

    public boolean isPaused() { return paused; }

    /** The host activity, or null; set by EmulatorActivity while it lives. */
    public void setEmulatorActivity(Activity a) {
        emulatorActivity = a;
        audio.attach(a);
    }

    /** The VM stops with its host activity; a newer host leaves it running. */
    public void detachActivity(Activity a) {
        if (emulatorActivity != a) return;
        setEmulatorActivity(null);
        stop();
    }

    public EmuAudio getAudio() { return audio; }

    public MrpScreen getScreen() { return screen; }

    /** type 0 = key down, 1 = key up; p0 is the MRP key code. */
    public synchronized void postMrpEvent(int type, int p0, int p1) {
        events.add(new int[]{type, p0, p1});
    }

    public synchronized List<int[]> getPostedEvents() { return new ArrayList<int[]>(events); }

    public String getRunMrpPath() { return runMrpPath; }

    public File getRunMrpFile() {
        return runMrpPath == null ? null : new File(EmuPath.getInstance().getFullPath(), runMrpPath);
    }
}
