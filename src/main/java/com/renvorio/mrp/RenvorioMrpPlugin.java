package com.renvorio.mrp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MRP engine plugin: installs the files the server manifest names (zips are unpacked) under
 * files/renvorio-mrp and records their version in prefs renvorio_mrp_plugin_v4 / "version", the
 * value RenvorioPluginUpdateChecker compares. ensureEmulatorInited then readies the engine classes.
 */
public final class RenvorioMrpPlugin {
    private static final String TAG = "RenvorioMrpPlugin";
    private static final String MANIFEST_URL = "https://updates.example/emu/mrp/plugin/manifest.json";
    private static final String PREF = "renvorio_mrp_plugin_v4";
    private static final String KEY_VER = "version";
    private static final Map<String, Typeface> FONTS = new HashMap<String, Typeface>();

    public interface ProgressCb { void onProgress(String msg, int pct); }

    private RenvorioMrpPlugin() {}

    private static String installedVersion(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY_VER, "");
    }

    /**
     * Off the main thread. An installed engine is kept without asking the server unless the update
     * checker flagged it, and also when the server cannot be reached.
     */
    public static synchronized void ensure(Context context, ProgressCb cb) throws Exception {
        Context app = context.getApplicationContext();
        String local = installedVersion(app);
        File dir = new File(app.getFilesDir(), "renvorio-mrp");
        boolean installed = local.length() > 0 && dir.isDirectory();
        String kind = RenvorioPluginUpdateChecker.KIND_MRP;
        if (installed && !RenvorioPluginUpdateChecker.shouldHitServer(app, kind)) {
            progress(cb, "MRP 引擎就绪", 100);
            return;
        }
        progress(cb, "检查 MRP 引擎…", 5);
        JSONObject manifest;
        try {
            ByteArrayOutputStream m = new ByteArrayOutputStream();
            download(MANIFEST_URL, m, null, null);
            manifest = new JSONObject(m.toString("UTF-8"));
        } catch (Exception e) {
            if (!installed) throw new Exception("无法获取 MRP 引擎: " + e.getMessage());
            Log.w(TAG, "manifest: " + e.getMessage());
            progress(cb, "MRP 引擎就绪", 100);
            return;
        }
        String remote = manifest.optString("version", "1");
        if (!installed || !remote.equals(local)) {
            install(app, manifest.optJSONArray("files"), dir, cb);
            app.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(KEY_VER, remote).commit();
        }
        RenvorioPluginUpdateChecker.clearPending(app, kind);
        progress(cb, "MRP 引擎就绪", 100);
        Log.i(TAG, "engine version " + remote);
    }

    /** Fetches every file into a fresh folder, checking size and sha256 when given, then swaps it in. */
    private static void install(Context app, JSONArray files, File dir, ProgressCb cb) throws Exception {
        if (files == null || files.length() == 0) throw new Exception("MRP 引擎清单为空");
        File tmp = new File(app.getFilesDir(), "renvorio-mrp.tmp");
        deleteRecursive(tmp);
        if (!tmp.mkdirs()) throw new Exception("无法创建插件目录");
        int n = files.length();
        for (int i = 0; i < n; i++) {
            JSONObject f = files.optJSONObject(i);
            String name = f != null ? f.optString("name", "") : files.optString(i, "");
            String url = f != null ? f.optString("url", "") : "";
            if (url.length() == 0) url = new URL(new URL(MANIFEST_URL), name).toString();
            name = new File(name.length() > 0 ? name : new URL(url).getPath()).getName();
            File out = new File(tmp, name);
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            OutputStream os = new FileOutputStream(out);
            try {
                download(url, os, md, cb);
            } finally {
                os.close();
            }
            long size = f != null ? f.optLong("size", -1) : -1;
            if (size >= 0 && size != out.length()) throw new Exception(name + " 大小不符");
            String sha = f != null ? f.optString("sha256", "") : "";
            if (sha.length() > 0 && !sha.equalsIgnoreCase(hex(md.digest()))) throw new Exception(name + " 校验失败");
            if (name.endsWith(".zip")) {
                unzip(out, tmp);
                out.delete();
            }
        }
        deleteRecursive(dir);
        if (!tmp.renameTo(dir)) throw new Exception("无法安装 MRP 引擎");
    }

    private static void download(String url, OutputStream os, MessageDigest md, ProgressCb cb) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(20000);
        c.setRequestProperty("User-Agent", "RenvorioApp/MrpPlugin");
        try {
            int code = c.getResponseCode();
            if (code != 200) throw new Exception("HTTP " + code);
            long total = c.getContentLengthLong(), got = 0;
            InputStream in = c.getInputStream();
            try {
                byte[] buf = new byte[8192];
                int r;
                while ((r = in.read(buf)) > 0) {
                    os.write(buf, 0, r);
                    if (md != null) md.update(buf, 0, r);
                    got += r;
                    if (total > 0) progress(cb, "下载 MRP 引擎 " + (got * 100 / total) + "%", 10 + (int) (got * 80 / total));
                }
            } finally {
                in.close();
            }
        } finally {
            c.disconnect();
        }
    }

    private static void unzip(File zip, File into) throws Exception {
        String root = into.getCanonicalPath() + File.separator;
        ZipInputStream zin = new ZipInputStream(new FileInputStream(zip));
        try {
            ZipEntry e;
            byte[] buf = new byte[8192];
            while ((e = zin.getNextEntry()) != null) {
                File f = new File(into, e.getName());
                if (!f.getCanonicalPath().startsWith(root)) throw new Exception("非法条目: " + e.getName());
                if (e.isDirectory()) {
                    f.mkdirs();
                    continue;
                }
                f.getParentFile().mkdirs();
                OutputStream os = new FileOutputStream(f);
                try {
                    int r;
                    while ((r = zin.read(buf)) > 0) os.write(buf, 0, r);
                } finally {
                    os.close();
                }
            }
        } finally {
            zin.close();
        }
    }

    /**
     * On the main thread, before Emulator.startMrp: loads the engine settings and makes sure the
     * engine root exists. Throws when the plugin or the engine classes are missing.
     */
    public static void ensureEmulatorInited(Activity activity) throws Exception {
        if (installedVersion(activity).length() == 0) throw new Exception("MRP 引擎未安装");
        Class.forName("com.ralnorio.core.Prefer").getMethod("init", Context.class).invoke(null, activity);
        Class<?> ep = Class.forName("com.ralnorio.core.EmuPath");
        Object inst = ep.getMethod("getInstance").invoke(null);
        File root = new File(String.valueOf(ep.getMethod("getFullPath").invoke(inst)));
        if (!root.isDirectory() && !root.mkdirs()) throw new Exception("无法创建目录 " + root);
        Class.forName("com.ralnorio.core.Emulator").getMethod("getInstance").invoke(null);
    }

    /** The key font from the app's assets; Typeface.DEFAULT when it cannot be loaded. */
    public static Typeface typeface(Context context, String assetPath) {
        synchronized (FONTS) {
            Typeface t = FONTS.get(assetPath);
            if (t == null) {
                try {
                    t = Typeface.createFromAsset(context.getAssets(), assetPath);
                } catch (Throwable e) {
                    Log.w(TAG, "font " + assetPath + ": " + e.getMessage());
                    t = Typeface.DEFAULT;
                }
                FONTS.put(assetPath, t);
            }
            return t;
        }
    }

    private static void progress(ProgressCb cb, String msg, int pct) {
        if (cb != null) cb.onProgress(msg, pct);
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static void deleteRecursive(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteRecursive(k);
        f.delete();
    }
}
