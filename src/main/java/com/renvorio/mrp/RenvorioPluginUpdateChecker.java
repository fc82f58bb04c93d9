/*
 * Records whether each of three plugin kinds has an update waiting, in its own preference file.
 * checkAll fetches a JSON manifest per kind, compares its "version" with the version string kept
 * in that kind's own preference file, and stores a per-kind pending flag. A timestamp is written
 * only when all three checks succeed. shouldHitServer lets callers skip the server unless no full
 * check has completed yet or the kind is pending, and clearPending resets a kind's flag once it
 * has been handled.
 */
package com.renvorio.mrp;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/** 插件更新检查：对比远端 manifest.json 与本地记录的版本号，仅有差异时才需请求服务器。 */
public final class RenvorioPluginUpdateChecker {

    /**
     * These values also form the suffix of the "pending_" flag keys.
     */
    public static final String KIND_JAR = "jar";
    public static final String KIND_MRP = "mrp";
    public static final String KIND_FC = "fc";

    private static final String PREF = "renvorio_plugin_upd_v1";
    private static final String KEY_CHECKED = "checked_at";
    private static final String TAG = "RenvorioPluginUpd";

    private RenvorioPluginUpdateChecker() {
    }

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public static boolean isUpdatePending(Context c, String kind) {
        if (c == null || kind == null) return false;
        return prefs(c).getBoolean("pending_" + kind, false);
    }

    /**
     * A null context, or no full check stamped yet, means true; after that only a pending kind
     * returns true.
     */
    public static boolean shouldHitServer(Context c, String kind) {
        if (c == null) return true;
        if (prefs(c).getLong(KEY_CHECKED, 0) <= 0L) return true;
        return isUpdatePending(c, kind);
    }

    public static void clearPending(Context c, String kind) {
        if (c == null || kind == null) return;
        prefs(c).edit().putBoolean("pending_" + kind, false).apply();
    }

    public static void markPending(Context c, String kind, boolean pending) {
        if (c == null || kind == null) return;
        prefs(c).edit().putBoolean("pending_" + kind, pending).apply();
    }

    public static void checkAllAsync(Context c) {
        if (c == null) return;
        final Context app = c.getApplicationContext();
        new Thread(new Runnable() {
            public void run() {
                checkAll(app);
            }
        }, "renvorio-plugin-check").start();
    }

    public static void checkAll(Context c) {
        if (c == null) return;
        // Each call passes the manifest path, the preference file and key holding the local
        // version, and a fallback remote version. The non-short-circuit &= still runs every check
        // after an earlier failure.
        boolean ok = checkOne(c, KIND_JAR, "/emu/jar/plugin/manifest.json", "renvorio_jar_plugin_v2", "version", "2");
        ok &= checkOne(c, KIND_MRP, "/emu/mrp/plugin/manifest.json", "renvorio_mrp_plugin_v4", "version", "1");
        ok &= checkOne(c, KIND_FC, "/emu/fc/plugin/manifest.json", "renvorio_fc_plugin_v3", "version", "3");
        // Stamped only when every check succeeded. A failed kind keeps its previous pending flag.
        if (ok) prefs(c).edit().putLong(KEY_CHECKED, System.currentTimeMillis()).apply();
    }

    private static boolean checkOne(Context c, String kind, String path,
                                 String prefName, String versionKey, String defaultLocalVer) {
        try {
            JSONObject m = fetchManifest(path);
            // A manifest without "version" falls back to the given default. For jar, "2" is
            // compared with the local value, so a local "2" is not pending.
            String remote = m.optString("version", defaultLocalVer);
            String local = c.getSharedPreferences(prefName, Context.MODE_PRIVATE)
                    .getString(versionKey, "");
            // A missing local version reads as "", so any non-empty remote version marks the kind
            // pending.
            boolean pending = remote == null || remote.length() == 0 || !remote.equals(local);
            markPending(c, kind, pending);
            Log.i(TAG, kind + " local=" + local + " remote=" + remote + " pending=" + pending);
            return true;
        } catch (Throwable e) {
            Log.w(TAG, kind + " check fail: " + e.getMessage());
            return false;
        }
    }

    /**
     * Throws on a non-200 status, an I/O error or invalid JSON, and checkOne turns each into a
     * false result. Connect timeout is 8 s and read timeout 12 s.
     */
    private static JSONObject fetchManifest(String path) throws Exception {
        String url = "https://updates.example" + path;
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(12000);
        conn.setRequestProperty("User-Agent", "RenvorioApp/PluginCheck");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            int code = conn.getResponseCode();
            if (code != 200) throw new Exception("HTTP " + code);
            InputStream in = conn.getInputStream();
            try {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) >= 0) out.write(buf, 0, n);
            } finally {
                in.close();
            }
        } finally {
            // The connection is released even when the status check throws.
            conn.disconnect();
        }
        return new JSONObject(new String(out.toByteArray(), "UTF-8"));
    }
}
