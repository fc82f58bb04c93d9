/*
 * Gives every process of the app except the main one its own WebView data directory suffix on
 * Android 9 and later, once per process, before that process creates its first WebView.
 */
package com.renvorio.mrp;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

/**
 * WebView 多进程保护：Android 9+ 同一应用的多个进程不能共用 WebView 数据目录，
 * 非主进程在首次创建 WebView 前按进程名设置目录后缀。每个进程只做一次。
 */
public final class RenvorioWebViewSafe {
    private static boolean prepared;

    private RenvorioWebViewSafe() {
    }

    public static synchronized void prepareForProcess(Context ctx) {
        if (prepared || ctx == null) return;
        // Set before the version check and the try, so every later call in this process returns at
        // once, even when nothing was set or the call threw.
        prepared = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return;
        try {
            String proc = Application.getProcessName();
            // 主进程沿用默认目录，已有的 Cookie / 存储不受影响
            if (proc == null || proc.equals(ctx.getPackageName())) return;
            // Every character other than a letter, digit or underscore becomes an underscore, so a
            // process named pkg:web gets the suffix pkg_web.
            WebView.setDataDirectorySuffix(proc.replaceAll("[^A-Za-z0-9_]", "_"));
        } catch (Throwable t) {
            // 本进程已创建过 WebView 时会抛 IllegalStateException，沿用现状
            Log.w("RenvorioWebViewSafe", "prepareForProcess: " + t.getMessage());
        }
    }
}
