/*
 * Content provider whose only work is in onCreate: it installs a process-wide uncaught-exception
 * handler that appends each crash to a log file in the app's files folder, and it sets up the
 * floating-menu lifecycle. Its query, insert, update, delete and getType stubs return null or 0.
 */
package com.renvorio.mrp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

/**
 * 不在本 Provider 里初始化 J2ME，仅安装全局崩溃日志与悬浮菜单生命周期。
 */
public class RenvorioJ2meInitProvider extends ContentProvider {

    private static final String TAG = "LexiaJ2meInit";

    @Override
    public boolean onCreate() {
        Log.i(TAG, "init provider (lazy J2ME); install crash logger");
        try {
            final Context ctx = getContext();
            if (ctx != null) {
                // The previous handler is captured before replacing it so each crash is still
                // passed on to it.
                final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
                Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                    public void uncaughtException(Thread t, Throwable e) {
                        try {
                            File f = new File(ctx.getFilesDir(), "renvorio_crash.log");
                            // The log is opened in append mode, so entries from earlier crashes
                            // are kept.
                            PrintWriter pw = new PrintWriter(new FileWriter(f, true));
                            pw.println("==== " + new Date() + " thread=" + t.getName());
                            e.printStackTrace(pw);
                            pw.println();
                            pw.close();
                            Log.e(TAG, "uncaught", e);
                        } catch (Throwable ign) {
                        }
                        if (prev != null) {
                            prev.uncaughtException(t, e);
                        } else {
                            // With no earlier handler the process exits with status 10 after
                            // logging.
                            System.exit(10);
                        }
                    }
                });
                try {
                    // A failure here is only logged, so the crash logger stays installed.
                    RenvorioFloatMenuHelper.installLifecycle(ctx.getApplicationContext());
                } catch (Throwable e) {
                    Log.w(TAG, "float lifecycle: " + e.getMessage());
                }
            }
        } catch (Throwable e) {
            Log.w(TAG, "crash logger: " + e.getMessage());
        }
        // Returns true even when setup failed, since every error above is caught and logged.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String s, String[] a) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues v, String s, String[] a) {
        return 0;
    }
}
