/*
 * Keeps two local records in one private SharedPreferences file: a JSON array of recently played
 * entries shaped like hall cards, newest first, and an ordered set of watched file ids. recordPlay
 * builds a card, drops older entries that share its dedupe key, stores the array and then marks
 * the file watched; list and loadIntoHall read the same array back. After the first load, the
 * watched set lives in a static cache tied to the SharedPreferences instance it came from, and
 * each mark rewrites the whole set. The public methods that touch this state are synchronized on
 * the class, so updates to the cache and the stored strings never interleave.
 */
package com.renvorio.mrp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 影视「历史」本机记录：最近播放列表与已看标记（按文件 id）。
 * 条目是大厅卡片的形状（id / file_id / name / vod_item / show_key），可直接放进大厅列表。
 */
public final class RenvorioVodHistory {
    private static final String TAG = "RenvorioVodHist";
    private static final String PREF = "renvorio_vod_hist_v1";
    private static final String KEY = "items";
    private static final String KEY_WATCHED = "watched";
    /**
     * Only history entries are capped here; the head entry counts toward it, so at most MAX - 1
     * older entries survive each recordPlay.
     */
    private static final int MAX = 60;
    /**
     * Cap on the watched set; markEpisodeWatched trims from the oldest end once the set grows past
     * it.
     */
    private static final int MAX_WATCHED = 3000;

    /**
     * Watched file ids in the order they were marked, loaded once per SharedPreferences instance
     * (one per process on a device; a fresh one per test under Robolectric).
     */
    private static LinkedHashSet<Long> sWatched;
    /**
     * Compared by reference in watched(): a different SharedPreferences instance makes the cache
     * reload from storage.
     */
    private static SharedPreferences sWatchedFrom;

    private RenvorioVodHistory() {}

    /**
     * Puts the file first with a fresh watchedAt and marks it watched. A movie replaces the older
     * entry with the same file id; an episode replaces the older entry of the same show, so the list
     * keeps the last episode seen of each show. At most MAX entries are kept.
     */
    public static synchronized void recordPlay(Context ctx, long fileId, String title, String showKey,
            String episodeLabel, boolean isMovie) {
        // Ids of zero or below are never stored, which matches watched() dropping such ids when it
        // loads.
        if (ctx == null || fileId <= 0) return;
        try {
            Context app = ctx.getApplicationContext();
            String t = title != null ? title.trim() : "";
            String ep = episodeLabel != null ? episodeLabel.trim() : "";
            String sk = showKey != null ? showKey.trim() : "";
            // The name falls back from title to episode label to a generated label ending in the
            // id, e.g. a null title, empty label and id 42 give that generated text with 42.
            String name = t.length() > 0 ? t : (ep.length() > 0 ? ep : "影片 " + fileId);
            // For episodes the label is appended unless the name already holds it: title "Show"
            // with label "E3" becomes "Show · E3", while title "Show E3" stays as it is.
            if (!isMovie && ep.length() > 0 && !name.contains(ep)) name = name + " · " + ep;
            String desc = isMovie ? "电影" : (ep.length() > 0 ? "看到 " + ep : "剧集");
            JSONObject head = new JSONObject();
            // "f:" ids are movie cards for RenvorioApi.isVodMovie; episodes use "e:" so the hall
            // does not label them as movies.
            head.put("id", (isMovie ? "f:" : "e:") + fileId);
            head.put("file_id", fileId);
            head.put("name", name);
            head.put("title", t);
            head.put("show_key", sk);
            head.put("episode_label", ep);
            head.put("vod_item", isMovie ? "movie" : "episode");
            head.put("kind", "vod");
            head.put("type", "vod");
            head.put("_renvorioKind", "vod");
            head.put("description", desc);
            head.put("intro", desc);
            head.put("watchedAt", System.currentTimeMillis());
            // The new entry's key is worked out once, and every older entry with the same key is
            // skipped below; playing episode 5 of a show whose episode 4 is listed drops the
            // episode 4 entry.
            String dedupe = dedupeKey(head);
            JSONArray old = readRaw(app);
            JSONArray next = new JSONArray();
            next.put(head);
            // Elements that are not JSON objects are dropped along the way, so a damaged array
            // shrinks on the next write.
            for (int i = 0; i < old.length() && next.length() < MAX; i++) {
                JSONObject o = old.optJSONObject(i);
                if (o == null || dedupe.equals(dedupeKey(o))) continue;
                next.put(o);
            }
            // The history is written before the watched mark, and each write is a separate
            // asynchronous apply.
            prefs(app).edit().putString(KEY, next.toString()).apply();
            // Runs under the same class lock recordPlay already holds; Java monitors are
            // reentrant, so this does not block.
            markEpisodeWatched(app, fileId);
        } catch (Throwable t) {
            // Any failure, JSON errors included, is only logged and nothing is rethrown to the
            // caller.
            Log.w(TAG, "record: " + t.getMessage());
        }
    }

    /** True once the file was played here or marked watched. */
    public static synchronized boolean isEpisodeWatched(Context ctx, long fileId) {
        if (ctx == null || fileId <= 0) return false;
        // The first call for a preferences instance loads the stored set; later calls use the
        // cache.
        return watched(ctx).contains(fileId);
    }

    /** Marks the file watched; the oldest marks go once there are more than MAX_WATCHED. */
    public static synchronized void markEpisodeWatched(Context ctx, long fileId) {
        if (ctx == null || fileId <= 0) return;
        // The cached set is changed in place, so the cache stays current without rereading
        // storage.
        LinkedHashSet<Long> set = watched(ctx);
        // Removing first moves a repeated id to the newest end.
        set.remove(fileId);
        set.add(fileId);
        // Iteration starts at the oldest id; with 3000 ids stored, adding a new one gives 3001 and
        // removes exactly the first.
        Iterator<Long> it = set.iterator();
        while (set.size() > MAX_WATCHED && it.hasNext()) {
            it.next();
            it.remove();
        }
        JSONArray arr = new JSONArray();
        // The whole set is serialized on every mark, oldest first, so the stored order matches the
        // cache order.
        for (Long id : set) arr.put(id.longValue());
        try {
            prefs(ctx).edit().putString(KEY_WATCHED, arr.toString()).apply();
        } catch (Throwable t) {
            Log.w(TAG, "mark: " + t.getMessage());
        }
    }

    /** Entries newest first; a null context or unreadable data gives an empty list. */
    public static synchronized List<JSONObject> list(Context ctx) {
        List<JSONObject> out = new ArrayList<>();
        if (ctx == null) return out;
        // readRaw never returns null, so a missing or corrupt value simply gives an empty list.
        JSONArray arr = readRaw(ctx.getApplicationContext());
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o != null) out.add(o);
        }
        return out;
    }

    /** 把观看历史放进大厅列表（影视模式的「历史」页，listMode 2，不走 API）。 */
    public static void loadIntoHall(final Activity activity) {
        if (activity == null) return;
        // These fields are looked up on the activity's runtime class only, not its superclasses;
        // any that are absent are skipped by setField.
        setField(activity, "listMode", 2);
        setField(activity, "hasMore", false);
        setField(activity, "offset", 0);
        setField(activity, "loading", false);
        // The entries are read now, on the calling thread, and the posted task uses this snapshot.
        final List<JSONObject> items = list(activity);
        // The list and view changes run on the main looper after the current message, whichever
        // thread called.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The user may have left the history tab before this runs.
                    Object mode = getField(activity, "listMode");
                    // A missing listMode field reads as null, which is not an Integer, so the
                    // update still goes ahead.
                    if (mode instanceof Integer && (Integer) mode != 2) return;
                    Object g = getField(activity, "games");
                    if (!(g instanceof List)) return;
                    @SuppressWarnings("unchecked")
                    List<JSONObject> games = (List<JSONObject>) g;
                    // The activity's own list object is cleared and refilled rather than replaced,
                    // so anything else holding that list sees the new entries.
                    games.clear();
                    games.addAll(items);
                    callHall(activity, "dismissListPd");
                    Object ad = getField(activity, "adapter");
                    boolean notified = false;
                    if (ad != null) {
                        try {
                            // getMethod finds public methods, inherited ones included, so an
                            // adapter subclass works without declaring it.
                            ad.getClass().getMethod("notifyDataSetChanged").invoke(ad);
                            notified = true;
                        } catch (Throwable ignored) {}
                    }
                    // refreshList is a fallback used only when there is no adapter or its notify
                    // call failed.
                    if (!notified) callHall(activity, "refreshList");
                    Object st = getField(activity, "statusTv");
                    if (st instanceof TextView) {
                        ((TextView) st).setText(items.isEmpty()
                                ? "暂无观看历史，去首页点开影片吧"
                                : "历史 · " + items.size() + " 部");
                    }
                    if (items.isEmpty()) {
                        Toast.makeText(activity, "暂无观看历史", Toast.LENGTH_SHORT).show();
                    }
                } catch (Throwable t) {
                    // Any failure in the posted task is logged and shown as a short toast; nothing
                    // propagates to the looper.
                    Log.e(TAG, "loadIntoHall", t);
                    Toast.makeText(activity, "加载历史失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Episodes with a show key share one key per show, "s:<key>"; movies and keyless episodes key
     * by file id, e.g. movie 7 gives "f:7" and an episode of show "abc" gives "s:abc".
     */
    private static String dedupeKey(JSONObject o) {
        String sk = o.optString("show_key", "");
        if (!"movie".equals(o.optString("vod_item", "")) && sk.length() > 0) return "s:" + sk;
        return "f:" + o.optLong("file_id", 0);
    }

    private static LinkedHashSet<Long> watched(Context ctx) {
        SharedPreferences sp = prefs(ctx);
        // The cache is reused only while sWatched exists and was loaded from this very preferences
        // instance.
        if (sWatched != null && sWatchedFrom == sp) return sWatched;
        LinkedHashSet<Long> set = new LinkedHashSet<>();
        try {
            // When the stored string parses, entries that are zero, negative or not numbers are
            // skipped; when it fails to parse, the set stays empty.
            JSONArray arr = new JSONArray(sp.getString(KEY_WATCHED, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                long id = arr.optLong(i, 0);
                if (id > 0) set.add(id);
            }
        } catch (Throwable ignored) {}
        // Even an empty set from a failed parse is cached, so the stored value is not reread for
        // this instance and the next mark overwrites it.
        sWatched = set;
        sWatchedFrom = sp;
        return set;
    }

    /** A missing or malformed value gives an empty array, never null. */
    private static JSONArray readRaw(Context ctx) {
        try {
            String raw = prefs(ctx).getString(KEY, "[]");
            if (raw == null || raw.length() == 0) return new JSONArray();
            return new JSONArray(raw);
        } catch (Throwable ignored) {
            return new JSONArray();
        }
    }

    private static SharedPreferences prefs(Context ctx) {
        // Always goes through the application context, so any context passed in reaches the same
        // file.
        return ctx.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /** Hall members are optional: a missing one is skipped. */
    private static void setField(Object o, String name, Object value) {
        try {
            // getDeclaredField sees only fields declared by the runtime class itself, not those
            // inherited from a superclass.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(o, value);
        } catch (Throwable ignored) {}
    }

    private static Object getField(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            // A missing field and a field holding null both come back as null to the caller.
            return f.get(o);
        } catch (Throwable t) {
            return null;
        }
    }

    private static void callHall(Activity a, String name) {
        try {
            // Only no-argument methods declared on the runtime class are found; failures in the
            // invoked method are swallowed too.
            Method m = a.getClass().getDeclaredMethod(name);
            m.setAccessible(true);
            m.invoke(a);
        } catch (Throwable ignored) {}
    }
}
