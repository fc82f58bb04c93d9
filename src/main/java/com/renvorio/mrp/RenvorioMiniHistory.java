/*
 * Keeps a per-device list of recently played mini games in SharedPreferences as one JSON array
 * string, newest first and deduplicated by id. recordPlay reads the stored array, puts a
 * timestamped copy of the game at the front and writes the whole array back, while list and
 * readRaw turn the stored string back into objects. loadIntoHall pushes that list into a hall
 * activity by setting its fields and calling its methods by name through reflection. It resets
 * paging state on the calling thread and swaps the list on the main thread.
 */
package com.renvorio.mrp;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 小游戏列表「最近游玩」本机记录。
 */
public final class RenvorioMiniHistory {
    private static final String TAG = "RenvorioMiniHist";
    private static final String PREF = "renvorio_mini_hist_v1";
    private static final String KEY = "items";
    private static final int MAX = 40;

    private RenvorioMiniHistory() {}

    public static void recordPlay(Context ctx, JSONObject miniGame) {
        if (ctx == null || miniGame == null) return;
        try {
            Context app = ctx.getApplicationContext();
            JSONArray old = readRaw(app);
            String id = miniGame.optString("id", "");
            JSONArray next = new JSONArray();
            // Copies the game through its JSON text, so adding played_at does not change the
            // caller's object.
            JSONObject head = new JSONObject(miniGame.toString());
            head.put("played_at", System.currentTimeMillis());
            next.put(head);
            // Walks old entries from newest, and the loop stops once next holds MAX items, so at
            // most 39 old entries survive; for example, 40 stored with one sharing this id gives
            // the head plus the other 39, and 40 stored with no match drops the oldest.
            for (int i = 0; i < old.length() && next.length() < MAX; i++) {
                JSONObject o = old.optJSONObject(i);
                if (o == null) continue;
                // Drops the earlier record of the same game so it appears once, at the front;
                // games with an empty id are never deduplicated and may repeat.
                if (id.length() > 0 && id.equals(o.optString("id", ""))) continue;
                next.put(o);
            }
            app.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                    .edit()
                    .putString(KEY, next.toString())
                    .apply();
        } catch (Throwable t) {
            Log.w(TAG, "record: " + t.getMessage());
        }
    }

    /**
     * Parses fresh objects from storage on each call, so changes made to them are not saved;
     * non-object elements are skipped and a null context gives an empty list.
     */
    public static List<JSONObject> list(Context ctx) {
        List<JSONObject> out = new ArrayList<>();
        if (ctx == null) return out;
        JSONArray arr = readRaw(ctx.getApplicationContext());
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o != null) out.add(o);
        }
        return out;
    }

    /** 拉取最近游玩到大厅列表（不走 API）。 */
    public static void loadIntoHall(final Activity activity) {
        // Switches the activity to mode 2 and clears its paging state (hasMore false, offset 0,
        // loading false), each field set in its own try so a missing one does not stop the rest;
        // getDeclaredField only sees fields declared on the activity's own runtime class, not its
        // superclasses.
        if (activity == null) return;
        try {
            Field lm = activity.getClass().getDeclaredField("listMode");
            lm.setAccessible(true);
            lm.setInt(activity, 2);
        } catch (Throwable ignored) {}
        try {
            Field f = activity.getClass().getDeclaredField("hasMore");
            f.setAccessible(true);
            f.setBoolean(activity, false);
        } catch (Throwable ignored) {}
        try {
            Field f = activity.getClass().getDeclaredField("offset");
            f.setAccessible(true);
            f.setInt(activity, 0);
        } catch (Throwable ignored) {}
        try {
            Field f = activity.getClass().getDeclaredField("loading");
            f.setAccessible(true);
            f.setBoolean(activity, false);
        } catch (Throwable ignored) {}

        final List<JSONObject> items = list(activity);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    try {
                        Field lm = activity.getClass().getDeclaredField("listMode");
                        lm.setAccessible(true);
                        // If the mode changed away from 2 before this runs, the history is not
                        // applied; when listMode cannot be read, the check is skipped and loading
                        // continues.
                        if (lm.getInt(activity) != 2) return;
                    } catch (Throwable ignored) {}
                    Field f = activity.getClass().getDeclaredField("games");
                    f.setAccessible(true);
                    @SuppressWarnings("unchecked")
                    List<JSONObject> games = (List<JSONObject>) f.get(activity);
                    if (games == null) return;
                    // The activity's own list object is refilled in place rather than replaced, so
                    // anything already holding that list sees the history.
                    games.clear();
                    games.addAll(items);
                    try {
                        Field ld = activity.getClass().getDeclaredField("loading");
                        ld.setAccessible(true);
                        ld.setBoolean(activity, false);
                    } catch (Throwable ignored) {}
                    try {
                        Method m = activity.getClass().getDeclaredMethod("dismissListPd");
                        m.setAccessible(true);
                        m.invoke(activity);
                    } catch (Throwable ignored) {}
                    try {
                        // The adapter is refreshed through its public notifyDataSetChanged; if the
                        // lookup or the call throws, refreshList is tried instead, while a null
                        // adapter leads to neither.
                        Field af = activity.getClass().getDeclaredField("adapter");
                        af.setAccessible(true);
                        Object ad = af.get(activity);
                        if (ad != null) {
                            ad.getClass().getMethod("notifyDataSetChanged").invoke(ad);
                        }
                    } catch (Throwable t) {
                        try {
                            Method m = activity.getClass().getDeclaredMethod("refreshList");
                            m.setAccessible(true);
                            m.invoke(activity);
                        } catch (Throwable ignored) {}
                    }
                    try {
                        Field stf = activity.getClass().getDeclaredField("statusTv");
                        stf.setAccessible(true);
                        Object sv = stf.get(activity);
                        if (sv instanceof TextView) {
                            TextView tv = (TextView) sv;
                            tv.setText(items.isEmpty()
                                    ? "暂无最近玩过，去首页点开游戏吧"
                                    : "最近 · " + items.size() + " 个");
                        }
                    } catch (Throwable ignored) {}
                    if (items.isEmpty()) {
                        Toast.makeText(activity, "暂无最近玩过", Toast.LENGTH_SHORT).show();
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "loadIntoHall", t);
                    Toast.makeText(activity, "加载最近失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * A missing key gives the default empty array text; an empty or unparsable stored string also
     * yields an empty array, so a corrupt value is overwritten by the next recordPlay.
     */
    private static JSONArray readRaw(Context ctx) {
        try {
            String raw = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY, "[]");
            if (raw == null || raw.length() == 0) return new JSONArray();
            return new JSONArray(raw);
        } catch (Throwable ignored) {
            return new JSONArray();
        }
    }
}
