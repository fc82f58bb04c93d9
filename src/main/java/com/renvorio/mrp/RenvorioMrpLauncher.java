/*
 * Copies a chosen MRP file into the emulator work directory as extern/start.mrp and starts it,
 * reaching the emulator core classes only through reflection. A launch first passes a login gate.
 * It then waits if RenvorioHotSwap asks to defer. On a background thread it prepares the engine
 * plugin and copies the file, then returns to the main thread to start. Starting takes one of
 * three paths: a plain startMrp when no emulator is running, a stop and cold start when the caller
 * is the hall activity, or a stop and restart hot swap otherwise. RenvorioHotSwap.enabled stays
 * true during either swap path until a delayed main-thread task clears it.
 */
package com.renvorio.mrp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

/** 将 MRP 复制到 extern/start.mrp 并启动内置模拟器。 */
public final class RenvorioMrpLauncher {

    private RenvorioMrpLauncher() {
    }

    /**
     * Asks the core EmuPath singleton for its full path and creates that directory if missing. If
     * the class, a method or the call throws, or the path is null, it falls back to
     * mythroad/240x320 under external storage. mkdirs results are not checked, so the returned
     * directory may not exist.
     */
    public static File workDir(Context context) {
        try {
            Class<?> emuPathCls = Class.forName("com.ralnorio.core.EmuPath");
            Object ep = emuPathCls.getMethod("getInstance").invoke(null);
            Object p = emuPathCls.getMethod("getFullPath").invoke(ep);
            if (p != null) {
                File d = new File(String.valueOf(p));
                if (!d.exists()) {
                    d.mkdirs();
                }
                return d;
            }
        } catch (Throwable ignored) {
        }
        File sd = Environment.getExternalStorageDirectory();
        File d = new File(sd, "mythroad/240x320");
        d.mkdirs();
        return d;
    }

    public static File workDir(Activity activity) {
        // The cast makes Java pick the Context overload; without it this call would resolve to
        // itself and recurse.
        return workDir((Context) activity);
    }

    public static File copyToExternStart(Activity activity, File downloaded) throws Exception {
        File base = workDir(activity);
        File extern = new File(base, "extern");
        if (!extern.exists()) {
            extern.mkdirs();
        }
        // The name is fixed because every start path below hands the emulator the relative path
        // extern/start.mrp.
        File dest = new File(extern, "start.mrp");
        if (dest.exists()) {
            dest.delete();
        }
        copyFile(downloaded, dest);
        return dest;
    }

    public static void copyFile(File from, File to) throws Exception {
        try (InputStream in = new FileInputStream(from);
             FileOutputStream out = new FileOutputStream(to)) {
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 at end of stream, which ends the loop. With a non-empty buffer it
            // blocks until at least one byte is read, so a file stream does not return 0 here.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
    }

    public static void launchFile(final Activity activity, final File file) {
        // A null activity or file returns silently, with no toast.
        if (activity == null || file == null) {
            return;
        }
        // The launch itself runs only inside this callback, after the login check passes.
        RenvorioAuth.requireLoginThen(activity, "下载或启动 MRP 需先登录账号", new Runnable() {
            public void run() {
                launchFileLoggedIn(activity, file);
            }
        });
    }

    private static void launchFileLoggedIn(final Activity activity, final File file) {
        final Handler ui = new Handler(Looper.getMainLooper());
        try {
            RenvorioFloatMenuHelper.installLifecycle(activity.getApplicationContext());
        } catch (Throwable ignored) {
        }
        // While deferral is requested, only one retry is scheduled, 800 ms later. If it is still
        // deferred then, the user sees a toast and the launch is dropped rather than retried
        // again.
        if (RenvorioHotSwap.shouldDeferMrpLaunch()) {
            Toast.makeText(activity, "请稍候再进游戏…", Toast.LENGTH_SHORT).show();
            ui.postDelayed(new Runnable() {
                public void run() {
                    if (!RenvorioHotSwap.shouldDeferMrpLaunch()) {
                        launchFileLoggedIn(activity, file);
                    } else {
                        Toast.makeText(activity, "引擎还在退出，请稍后再试", Toast.LENGTH_SHORT).show();
                    }
                }
            }, 800L);
            return;
        }
        // Stamps the launch time into the shared hot-swap state before any work begins.
        RenvorioHotSwap.lastLaunchAt = System.currentTimeMillis();
        final Dialog dlg = RenvorioThemeUi.showDownload(activity, "MRP", "检查引擎…");
        // The plugin check and the file copy run off the main thread. Every dialog update and
        // toast is posted back to the main looper, since views must be touched there.
        new Thread(new Runnable() {
            public void run() {
                try {
                    RenvorioMrpPlugin.ensure(activity, new RenvorioMrpPlugin.ProgressCb() {
                        public void onProgress(final String msg, int pct) {
                            ui.post(new Runnable() {
                                public void run() {
                                    RenvorioThemeUi.setMessage(dlg, msg);
                                }
                            });
                        }
                    });
                    ui.post(new Runnable() {
                        public void run() {
                            RenvorioThemeUi.setMessage(dlg, "准备启动…");
                        }
                    });
                    copyToExternStart(activity, file);
                    // Emulator init and the start itself run on the main thread. A failure there
                    // dismisses the dialog and shows a long toast.
                    ui.post(new Runnable() {
                        public void run() {
                            try {
                                RenvorioMrpPlugin.ensureEmulatorInited(activity);
                                RenvorioThemeUi.dismiss(dlg);
                                startExtern(activity);
                            } catch (Exception e) {
                                RenvorioThemeUi.dismiss(dlg);
                                Toast.makeText(activity, RenvorioUiHelper.launchFailToast("启动失败: ", e), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                } catch (final Exception e) {
                    // Failures from the plugin check or the copy land here and get the same
                    // dismiss-and-toast handling.
                    ui.post(new Runnable() {
                        public void run() {
                            RenvorioThemeUi.dismiss(dlg);
                            Toast.makeText(activity, RenvorioUiHelper.launchFailToast("启动失败: ", e), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }, "renvorio-launch").start();
    }

    private static void startExtern(final Activity activity) {
        try {
            // Resets the audio stop gate before any start path; a failure is ignored and does not
            // block the launch.
            RenvorioMrpAudio.resetNativeStopGate();
        } catch (Throwable ignored) {
        }
        try {
            Object emu = getEmulator();
            Object mrp = newMrpFile();
            boolean running = emu != null && isRunning(emu);
            // The hall is detected by a substring match on the caller's class name. That decides
            // between a cold restart and a hot swap when an emulator is already running.
            boolean fromHall = activity != null
                && activity.getClass().getName().indexOf("RenvorioHallActivity") >= 0;
            if (running && fromHall) {
                coldRestartFromHall(activity, emu, mrp);
                return;
            }
            if (running) {
                hotSwap(activity, emu, mrp);
                return;
            }
            // Reached when there is no emulator instance or it reports not running. The static
            // startMrp is called with the fixed relative path.
            Class<?> emuCls = Class.forName("com.ralnorio.core.Emulator");
            Class<?> mrpCls = Class.forName("com.ralnorio.core.MrpFile");
            emuCls.getMethod("startMrp", Context.class, String.class, mrpCls)
                .invoke(null, activity, "extern/start.mrp", mrp);
        } catch (Throwable t) {
            Log.e("RenvorioLaunch", "startExtern", t);
            Toast.makeText(activity, "启动失败", Toast.LENGTH_SHORT).show();
        }
    }

    /** 大厅叠在引擎上：不做软热切，直接 stop 后整包 startMrp 冷启。 */
    private static void coldRestartFromHall(final Activity activity, final Object emu, final Object mrp) {
        // The engine is stopped, and after 450 ms its private running flag is forced false whether
        // or not the stop finished. startMrp then runs in full, and enabled is cleared 2000 ms
        // after that attempt, success or failure.
        RenvorioHotSwap.enabled = true;
        try {
            emu.getClass().getMethod("stop").invoke(emu);
        } catch (Throwable ignored) {
        }
        final Handler ui = new Handler(Looper.getMainLooper());
        ui.postDelayed(new Runnable() {
            public void run() {
                try {
                    Field f = emu.getClass().getDeclaredField("running");
                    f.setAccessible(true);
                    f.setBoolean(emu, false);
                } catch (Throwable ignored) {
                }
                try {
                    Class<?> emuCls = Class.forName("com.ralnorio.core.Emulator");
                    Class<?> mrpCls = Class.forName("com.ralnorio.core.MrpFile");
                    emuCls.getMethod("startMrp", Context.class, String.class, mrpCls)
                        .invoke(null, activity, "extern/start.mrp", mrp);
                } catch (Throwable t) {
                    Log.e("RenvorioLaunch", "coldRestartFromHall", t);
                    Toast.makeText(activity, "启动失败", Toast.LENGTH_SHORT).show();
                }
                ui.postDelayed(new Runnable() {
                    public void run() {
                        RenvorioHotSwap.enabled = false;
                    }
                }, 2000);
            }
        }, 450);
    }

    /**
     * After stop, the first check runs at 100 ms, then every 80 ms while isRunning stays true. The
     * counter caps this at 25 checks: if still running at check 25, it goes ahead anyway after
     * about 100 + 24 × 80 = 2020 ms. It then forces running false, sets the new MRP, restarts, and
     * brings EmulatorActivity forward. enabled is cleared 1500 ms later.
     */
    private static void hotSwap(final Activity activity, final Object emu, final Object mrp) {
        RenvorioHotSwap.enabled = true;
        try {
            emu.getClass().getMethod("stop").invoke(emu);
        } catch (Throwable ignored) {
        }
        final Handler ui = new Handler(Looper.getMainLooper());
        // A one-element array lets the anonymous Runnable change the count, since captured locals
        // must be effectively final.
        final int[] tries = {0};
        ui.postDelayed(new Runnable() {
            public void run() {
                tries[0]++;
                if (isRunning(emu) && tries[0] < 25) {
                    ui.postDelayed(this, 80);
                    return;
                }
                try {
                    Field f = emu.getClass().getDeclaredField("running");
                    f.setAccessible(true);
                    f.setBoolean(emu, false);
                    Class<?> mrpCls = Class.forName("com.ralnorio.core.MrpFile");
                    emu.getClass().getMethod("setRunMrp", String.class, mrpCls).invoke(emu, "extern/start.mrp", mrp);
                    emu.getClass().getMethod("start").invoke(emu);
                    Intent i = new Intent();
                    i.setClassName(activity, "com.ralnorio.app.EmulatorActivity");
                    // REORDER_TO_FRONT brings an existing EmulatorActivity to the top of its task
                    // instead of stacking a second copy.
                    i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    activity.startActivity(i);
                } catch (Throwable t) {
                    Log.e("RenvorioLaunch", "hotSwap", t);
                    Toast.makeText(activity, "热切换失败", Toast.LENGTH_SHORT).show();
                }
                ui.postDelayed(new Runnable() {
                    public void run() {
                        RenvorioHotSwap.enabled = false;
                    }
                }, 1500);
            }
        }, 100);
    }

    /**
     * Reads the private static instance field. It returns null if the class or field is missing or
     * not accessible.
     */
    private static Object getEmulator() {
        try {
            Class<?> emuCls = Class.forName("com.ralnorio.core.Emulator");
            Field f = emuCls.getDeclaredField("instance");
            f.setAccessible(true);
            return f.get(null);
        } catch (Throwable t) {
            return null;
        }
    }

    private static boolean isRunning(Object emu) {
        try {
            // Any failure reports false, including a null result, whose unboxing throws. In
            // hotSwap that ends polling at once.
            return (Boolean) emu.getClass().getMethod("isRunning").invoke(emu);
        } catch (Throwable t) {
            return false;
        }
    }

    private static Object newMrpFile() throws Exception {
        Class<?> mrpCls = Class.forName("com.ralnorio.core.MrpFile");
        // A new MrpFile is built for each start, with a fixed label string passed to its
        // constructor.
        return mrpCls.getConstructor(String.class).newInstance("运行mrp");
    }
}
