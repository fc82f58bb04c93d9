/*
 * Test-side helpers that act as the device for every test: boot brings up the server and the
 * graphics runtime, waitFor and advance run the main looper either by real time or by moving its
 * clock, and settle holds each test's end until no app thread is left. find, click and dialog
 * reach views by their exact text, while follow and startToHall build each activity the app
 * starts, as Robolectric only records started activities. All helpers idle the main looper and so
 * must run on the test thread.
 */
package com.renvorio.mrp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import standin.StandInServer;

/**
 * The device's part for the start and the tests: the stand-in server, granted permissions, the
 * main looper, and each activity the app starts.
 */
final class Device {
    private Device() {
    }

    static void boot() {
        // Starts the server if this JVM has not started it yet.
        StandInServer.ensureStarted();
        // Robolectric's native graphics runtime sets up its JNI constants (FileDescriptor, the NIO
        // buffer classes) on their first use, through one JNIEnv slot that every thread writes: two
        // threads that first use them at once (the icon loader decoding files) abort the JVM. A
        // device has them from its start; set them up here, on the main thread, before the app runs.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
    }

    /** Runs the main looper, without moving its clock, until the condition holds or the time is up. */
    static boolean waitFor(BooleanSupplier cond, long ms) {
        // Time is real milliseconds; the looper's clock never moves here, so only tasks already
        // due run.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return true;
            try {
                // A short sleep lets worker threads post their replies between looper runs.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a failure.
                return false;
            }
        }
        // One last check once the time is up.
        return cond.getAsBoolean();
    }

    /** Whether a thread of this name is alive. */
    static boolean running(String name) {
        // Scans all live threads by name; tests use it to wait until a named worker has ended.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> name.equals(t.getName()));
    }

    /**
     * Ends a test: waits until no other thread runs the app's code (the workers of each screen the
     * test started, icon fetches), running on the main looper the replies they post, so that none
     * lands in the next test, whose setup runs the looper before its application exists.
     */
    static void settle() {
        final List<String> busy = new ArrayList<String>();
        final int[] quiet = new int[1];
        // Twice in a row, so that a pool thread caught between two tasks is not taken for done.
        boolean done = waitFor(() -> {
            busy.clear();
            for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
                // The test thread is left out; any other thread with an app class anywhere on its
                // stack counts as busy, and its name goes into busy for the failure message.
                if (t.getKey() != Thread.currentThread() && runsApp(t.getValue())) busy.add(t.getKey().getName());
            }
            // quiet counts passes in a row with no busy thread and an idle looper; one busy pass
            // resets it to 0.
            quiet[0] = busy.isEmpty() && shadowOf(Looper.getMainLooper()).isIdle() ? quiet[0] + 1 : 0;
            return quiet[0] >= 2;
        }, 30000);
        // Thirty seconds without two quiet passes fails the test, naming the threads still at
        // work.
        if (!done) throw new AssertionError("still at work after the test: " + busy);
    }

    private static boolean runsApp(StackTraceElement[] stack) {
        for (StackTraceElement f : stack) {
            // App code is recognised by these two package prefixes.
            if (f.getClassName().startsWith("com.renvorio.") || f.getClassName().startsWith("com.ralnorio.")) return true;
        }
        return false;
    }

    /** Moves the main looper's clock on, running what falls due. */
    static void advance(long ms) {
        // Unlike waitFor, this runs delayed tasks such as countdowns and turbo timers as their
        // time comes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Answers the activity's last permission request, granting or denying all of it. */
    static void answerPermissions(Activity a, boolean grant) {
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        if (req == null) return;
        int[] results = new int[req.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // Also grants on the application, so later permission checks see the grant and not only
        // the callback.
        if (grant) shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(req.requestedPermissions);
        // The results go straight to the activity's callback, as the system's answer would.
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results);
    }

    /** Starts the activity that the given one asked for, or null when it asked for none. */
    static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // An intent without a component is not followed.
        if (next == null || next.getComponent() == null) return null;
        try {
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // Builds the activity with the same intent, so its extras reach it, and runs it
            // through setup.
            return Robolectric.buildActivity(cls, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** From the launcher to the hall: grants what the splash asks, and follows each start. */
    static RenvorioHallActivity startToHall() {
        boot();
        Activity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
        answerPermissions(a, true);
        // At most 200 steps: each waits 100 ms of real time for a new activity, else moves the
        // clock 250 ms so splash delays come due; null comes back when the hall is never reached.
        for (int step = 0; step < 200 && !(a instanceof RenvorioHallActivity); step++) {
            final Activity cur = a;
            final Activity[] next = new Activity[1];
            if (waitFor(() -> (next[0] = follow(cur)) != null, 100)) {
                a = next[0];
            } else {
                advance(250);
            }
        }
        return a instanceof RenvorioHallActivity ? (RenvorioHallActivity) a : null;
    }

    /** The first visible TextView under root whose text is exactly the given one, or null. */
    static TextView find(View root, String text) {
        // A view that is not visible hides its whole subtree from the search.
        if (root == null || root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.equals(String.valueOf(((TextView) root).getText()))) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = find(g.getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The first view of the class under root, depth first, or null. */
    static <T extends View> T first(View v, Class<T> cls) {
        // Checks v itself before its children, so the outermost match wins.
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = first(((ViewGroup) v).getChildAt(i), cls);
                if (t != null) return t;
            }
        }
        return null;
    }

    static void click(View root, String text) {
        TextView t = find(root, text);
        if (t == null) throw new AssertionError("no view with text " + text + " in " + texts(root));
        // Walks up to the nearest ancestor with a click listener, e.g. the row that holds the
        // label, and clicks that.
        View v = t;
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        // Runs what the click posted before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last shown dialog that is still showing and holds a view with this text, or null. */
    static android.app.Dialog dialog(String text) {
        List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        // Newest first, so the dialog opened last wins when two showing ones hold the same text.
        for (int i = shown.size() - 1; i >= 0; i--) {
            android.app.Dialog d = shown.get(i);
            if (d.isShowing() && find(d.getWindow().getDecorView(), text) != null) return d;
        }
        return null;
    }

    /** Starts the hall by itself and waits for its first list and its boot dialogs. */
    static RenvorioHallActivity hall() {
        boot();
        final RenvorioHallActivity h = Robolectric.buildActivity(RenvorioHallActivity.class).setup().get();
        // Waits for the list to load and the 知道了 boot dialog to show; the result of the wait is
        // not checked, and the hall is returned either way.
        waitFor(() -> !h.loading && dialog("知道了") != null, 10000);
        return h;
    }

    /**
     * The non-empty texts of visible views under v, depth first; used in failure messages and to
     * match texts by prefix.
     */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<String>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) out.add(t.toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    static File screenshot(Activity a, String name) throws Exception {
        View root = a.getWindow().getDecorView();
        // At least 1×1, since createBitmap refuses a width or height of 0, as a view not laid out
        // yet has.
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        // Written as a lossless PNG under the target directory, which is made if missing.
        File out = new File("target", name);
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        return out;
    }
}
