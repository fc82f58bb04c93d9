/*
 * Opens the mini-game catalog and starts single games. open shows a progress dialog and runs the
 * mini API binding and first list-page fetch on a worker thread. Then, on the main thread, it
 * switches the hall activity into the mini catalog by calling its methods and setting its fields
 * through reflection. openFromGame records the chosen game in RenvorioMiniHistory and starts
 * RenvorioMiniPlayActivity with the game's URL, title and id as extras.
 */
package com.renvorio.mrp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONObject;

/**
 * 「小游戏」入口：切到 mini 列表。
 */
public final class RenvorioMiniLauncher {
    private static final String TAG = "RenvorioMiniLaunch";

    private RenvorioMiniLauncher() {
    }

    public static void open(final Activity activity) {
        if (activity == null) {
            return;
        }
        try {
            RenvorioHotSwap.clearAll();
        } catch (Throwable ignored) {
        }
        // Bound to the main looper so dialog dismissal, toasts and activity changes run on the UI
        // thread rather than on the worker.
        final Handler ui = new Handler(Looper.getMainLooper());
        final Dialog dlg = RenvorioThemeUi.showDownload(activity, "小游戏", "加载游戏列表…");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // These calls run on the worker thread, and the catalog switch happens only if
                    // all three return without throwing.
                    RenvorioMiniApi.bind(activity);
                    RenvorioMiniApi.invalidateCache();
                    RenvorioMiniApi.listPage(activity, null, null, 1, 0);
                    ui.post(new Runnable() {
                        @Override
                        public void run() {
                            RenvorioThemeUi.dismiss(dlg);
                            applyMiniCatalogMode(activity);
                        }
                    });
                } catch (final Exception e) {
                    ui.post(new Runnable() {
                        @Override
                        public void run() {
                            RenvorioThemeUi.dismiss(dlg);
                            String m = e.getMessage();
                            // A message containing the marker text is shown as-is; any other
                            // failure, including one with a null message, goes through
                            // launchFailToast with a prefix.
                            String show = (m != null && m.contains("维护"))
                                    ? m
                                    : RenvorioUiHelper.launchFailToast("小游戏不可用: ", e);
                            Toast.makeText(activity, show, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }, "renvorio-mini-enter").start();
    }

    /** 从小游戏列表点一项：打开独立游玩页面。 */
    public static void openFromGame(Activity activity, JSONObject g) {
        if (activity == null || g == null) {
            return;
        }
        try {
            RenvorioHotSwap.clearAll();
        } catch (Throwable ignored) {
        }
        // The URL comes from game_url, then playUrl, and the title from name, then title, then a
        // fixed default; with no URL the game is neither recorded nor opened.
        String url = g.optString("game_url", g.optString("playUrl", ""));
        String title = g.optString("name", g.optString("title", "小游戏"));
        String id = g.optString("id", "");
        if (url == null || url.length() == 0) {
            Toast.makeText(activity, "无游戏地址", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // History is written before the launch, so a game is recorded even when startActivity
            // then fails.
            RenvorioMiniHistory.recordPlay(activity, g);
        } catch (Throwable ignored) {
        }
        try {
            Intent it = new Intent(activity, RenvorioMiniPlayActivity.class);
            it.putExtra("renvorio_mini_url", url);
            it.putExtra("renvorio_mini_title", title);
            it.putExtra("renvorio_mini_game_id", id != null ? id : "");
            activity.startActivity(it);
        } catch (Throwable t) {
            Log.e(TAG, "start mini play", t);
            Toast.makeText(activity, "无法打开: " + t.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Persists mini as the catalog mode and sets it on RenvorioApi before any layout hooks run;
     * each optional hall step below swallows its own failure, so only errors from these first
     * calls reach the outer catch and its failure toast.
     */
    private static void applyMiniCatalogMode(Activity activity) {
        try {
            RenvorioHotSwap.clearAll();
        } catch (Throwable ignored) {
        }
        try {
            RenvorioCatalogMode.set(activity, "mini");
            RenvorioApi.setCatalogMode("mini");
            RenvorioCatalogMode.syncDownloadedTab(activity);
            invokeHall(activity, "applyBrandTitle");
            invokeHall(activity, "applyModeSwitchUi");
            try {
                Method m = activity.getClass().getDeclaredMethod("applyListLayoutForMode");
                m.setAccessible(true);
                m.invoke(activity);
            } catch (Throwable ignored) {
            }
            try {
                RenvorioVodListUi.applyLayout(activity);
            } catch (Throwable ignored) {
            }
            try {
                // Clears both the stored query and the search box, so the mini list is not
                // filtered by an earlier search.
                Field query = activity.getClass().getDeclaredField("query");
                query.setAccessible(true);
                query.set(activity, "");
            } catch (Throwable ignored) {
            }
            try {
                Field se = activity.getClass().getDeclaredField("searchEt");
                se.setAccessible(true);
                Object et = se.get(activity);
                if (et instanceof EditText) {
                    ((EditText) et).setText("");
                }
            } catch (Throwable ignored) {
            }
        } catch (Throwable t) {
            Log.e(TAG, "applyMiniCatalogMode", t);
            Toast.makeText(activity, "切换小游戏失败", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // loadHome(true) is preferred; if it is missing or throws, applyCatalogMode("mini") is
            // tried, and that path returns without the success toast.
            Method loadHome = activity.getClass().getDeclaredMethod("loadHome", boolean.class);
            loadHome.setAccessible(true);
            loadHome.invoke(activity, true);
        } catch (Throwable e1) {
            try {
                Method applyMode = activity.getClass().getDeclaredMethod("applyCatalogMode", String.class);
                applyMode.setAccessible(true);
                applyMode.invoke(activity, "mini");
                return;
            } catch (Throwable e2) {
                Log.e(TAG, "apply mini mode", e2);
                Toast.makeText(activity, "切换小游戏失败", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // Reached only when loadHome succeeds.
        try {
            Toast.makeText(activity, "已切换到小游戏", Toast.LENGTH_SHORT).show();
        } catch (Throwable t) {
            Log.e(TAG, "applyMiniCatalogMode", t);
            Toast.makeText(activity, "切换小游戏失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Calls a no-argument method declared on the activity's runtime class by name, ignoring its
     * absence or any exception it throws.
     */
    private static void invokeHall(Activity activity, String name) {
        try {
            Method m = activity.getClass().getDeclaredMethod(name);
            m.setAccessible(true);
            m.invoke(activity);
        } catch (Throwable ignored) {
        }
    }
}
