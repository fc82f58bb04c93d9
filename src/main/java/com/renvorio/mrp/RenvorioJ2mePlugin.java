/*
 * Downloads and keeps a per-kind set of emulator plugin files in app-private storage, then readies
 * the J2ME engine. ensure() calls sync(), which compares the server manifest version with the one
 * stored in SharedPreferences, and when they differ or files are missing, fetches each file
 * through get(), checks it with sha256(), extracts archives with unzip() and records the new
 * version and file list. CHECKED is shared by every call in the process and lets later sync()
 * calls for the same kind skip the network. installAppResources() swaps the Application's
 * base-context Resources for a merged host-plus-plugin set, and restoreAppResources() puts the
 * saved host Resources back.
 */
package com.renvorio.mrp;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * J2ME 引擎插件：按 updates 服务器的 manifest.json 下载 / 校验插件文件（版本一致时复用本地），
 * 版本号记入 renvorio_jar_plugin_v2（RenvorioPluginUpdateChecker 对比用），再初始化引擎。
 */
public final class RenvorioJ2mePlugin {
    private static final String TAG = "RenvorioJ2mePlugin";
    private static final String UPDATES = "https://updates.example";
    /** 本进程内已与服务器核对过的插件种类 */
    private static final Set<String> CHECKED = new HashSet<String>();

    /**
     * Holds the host Resources captured before the swap; null means no swap is active, so
     * restoreAppResources does nothing.
     */
    private static Resources sHostRes;
    /**
     * Built once and reused by every later install.
     */
    private static Resources sEngineRes;

    public interface ProgressCb {
        void onProgress(String msg, int pct);
    }

    private RenvorioJ2mePlugin() {
    }

    /** 确保 J2ME 插件已装好、引擎类可加载并拿到 Application。 */
    public static void ensure(Context ctx, ProgressCb cb) throws Exception {
        // ContextHolder.setApplication takes an Application, so the application context is cast
        // rather than passing ctx itself.
        Application app = (Application) ctx.getApplicationContext();
        // The default version "2" is used only when the manifest has no "version" key.
        sync(app, RenvorioPluginUpdateChecker.KIND_JAR, "2", "renvorio_jar_plugin_v2", "J2ME", cb);
        if (cb != null) cb.onProgress("加载 J2ME 引擎…", 95);
        try {
            // The engine classes are looked up by name only after sync, so a missing class becomes
            // the generic engine-unavailable error; other reflection failures propagate unchanged.
            Class.forName("javax.microedition.util.ContextHolder")
                    .getMethod("setApplication", Application.class).invoke(null, app);
            // Loads the launcher class only to prove it is present.
            Class.forName("ru.woesss.j2me.installer.BundledJarLauncher");
        } catch (ClassNotFoundException e) {
            throw new Exception("J2ME 引擎不可用");
        }
        if (cb != null) cb.onProgress("J2ME 引擎就绪", 100);
    }

    /**
     * 插件带资源包（*.apk）时，把应用 Resources 换成「宿主 + 插件」的合并资源；
     * 没有资源包时引擎资源就在宿主 APK 里，什么也不做。
     */
    public static synchronized void installAppResources(Application app) {
        // Only the first .apk that listFiles returns is used; listFiles gives no ordering
        // guarantee.
        File[] apks = pluginDir(app, RenvorioPluginUpdateChecker.KIND_JAR).listFiles(new FileFilter() {
            public boolean accept(File f) {
                return f.getName().endsWith(".apk");
            }
        });
        if (apks == null || apks.length == 0) return;
        try {
            if (sEngineRes == null) {
                // The host APK path is added before the plugin APK, so the merged AssetManager can
                // reach both packages' resources.
                AssetManager am = AssetManager.class.newInstance();
                Method add = AssetManager.class.getMethod("addAssetPath", String.class);
                add.invoke(am, app.getApplicationInfo().sourceDir);
                add.invoke(am, apks[0].getAbsolutePath());
                Resources host = app.getResources();
                // Reuses the host display metrics and configuration so the merged Resources
                // resolve the same qualifiers as the host.
                sEngineRes = new Resources(am, host.getDisplayMetrics(), host.getConfiguration());
            }
            // Captured only when null, so a repeated install cannot overwrite the saved host
            // Resources with the already-installed engine set.
            if (sHostRes == null) sHostRes = app.getResources();
            setResources(app, sEngineRes);
        } catch (Throwable t) {
            Log.w(TAG, "installAppResources: " + t.getMessage());
        }
    }

    /** 回大厅时撤销 installAppResources。 */
    public static synchronized void restoreAppResources(Application app) {
        if (sHostRes == null) return;
        try {
            setResources(app, sHostRes);
            // Cleared only after a successful swap back; sEngineRes is kept for the next install.
            sHostRes = null;
        } catch (Throwable t) {
            Log.w(TAG, "restoreAppResources: " + t.getMessage());
        }
    }

    private static void setResources(Application app, Resources res) throws Exception {
        Context base = app.getBaseContext();
        // getDeclaredField looks only at the base context's concrete class, so it throws if that
        // class does not itself declare mResources; both callers catch this.
        Field f = base.getClass().getDeclaredField("mResources");
        f.setAccessible(true);
        f.set(base, res);
    }

    static File pluginDir(Context c, String kind) {
        return new File(c.getApplicationContext().getFilesDir(), "renvorio-plugins/" + kind);
    }

    /**
     * 插件同步（J2ME / FC 共用）：读 /emu/&lt;kind&gt;/plugin/manifest.json，版本与 prefName/"version"
     * 不同或文件缺失时重新下载 files（校验 size / sha256，zip 解到插件目录），记下版本并清掉
     * 更新提示。已装好且无待更新时不请求服务器；服务器不可达时沿用已装版本。返回插件目录。
     */
    static synchronized File sync(Context ctx, String kind, String defVersion, String prefName,
                                  String label, ProgressCb cb) throws Exception {
        Context app = ctx.getApplicationContext();
        SharedPreferences sp = app.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        File dir = pluginDir(app, kind);
        // An empty "files" list counts as not installed, so a fresh install always contacts the
        // server.
        String local = sp.getString("version", "");
        boolean installed = local.length() > 0 && filesPresent(dir, sp.getString("files", ""));
        // The server is skipped when the plugin is installed and either this kind was already
        // checked in this process or the update checker says not to ask.
        if (installed && (CHECKED.contains(kind) || !RenvorioPluginUpdateChecker.shouldHitServer(app, kind))) {
            return dir;
        }
        if (cb != null) cb.onProgress("检查 " + label + " 插件…", 5);
        JSONObject manifest;
        try {
            // A null callback means fetching the manifest reports no progress.
            manifest = new JSONObject(new String(get(UPDATES + "/emu/" + kind + "/plugin/manifest.json", null, 0, 0), "UTF-8"));
        } catch (Exception e) {
            if (installed) {
                Log.w(TAG, kind + " manifest: " + e.getMessage() + ", keep " + local);
                return dir;
            }
            throw new Exception(label + " 插件获取失败：" + RenvorioUiHelper.userMessage(e));
        }
        String remote = manifest.optString("version", defVersion);
        // When installed and versions match, nothing is downloaded, but the pending flag is still
        // cleared and the kind marked checked.
        if (!installed || !remote.equals(local)) {
            JSONArray files = manifest.optJSONArray("files");
            if (files == null || files.length() == 0) throw new Exception(label + " 插件清单为空");
            // The directory is wiped first so files and extracted contents from the old version
            // cannot linger.
            deleteTree(dir);
            if (!dir.mkdirs()) throw new Exception("无法创建插件目录");
            StringBuilder names = new StringBuilder();
            for (int i = 0; i < files.length(); i++) {
                JSONObject f = files.optJSONObject(i);
                // An entry may be an object or a bare name string; bare names get the default URL
                // and no size or hash check.
                String name = f != null ? f.optString("name", "") : files.optString(i, "");
                String url = f != null ? f.optString("url", "") : "";
                // Rejecting slashes and leading dots keeps every written file directly inside the
                // plugin directory.
                if (name.length() == 0 || name.contains("/") || name.startsWith(".")) throw new Exception("插件文件名无效");
                if (url.length() == 0) url = UPDATES + "/emu/" + kind + "/plugin/" + name;
                // With 3 files, the starting percentages are 10, 36 and 63, and each download gets
                // a span of 80/3 = 26.
                if (cb != null) cb.onProgress("下载 " + label + " 插件 " + name + "…", 10 + 80 * i / files.length());
                byte[] data = get(url, cb, 10 + 80 * i / files.length(), 80 / files.length());
                long size = f != null ? f.optLong("size", -1) : -1;
                String sha = f != null ? f.optString("sha256", "") : "";
                // A size of -1 or an empty sha256 skips that check.
                if ((size >= 0 && size != data.length) || (sha.length() > 0 && !sha.equalsIgnoreCase(sha256(data)))) {
                    throw new Exception(label + " 插件校验失败：" + name);
                }
                FileOutputStream out = new FileOutputStream(new File(dir, name));
                out.write(data);
                out.close();
                // The archive stays on disk and its name is what gets recorded, so filesPresent
                // checks the zip itself, not its contents.
                if (name.toLowerCase(Locale.US).endsWith(".zip")) unzip(new File(dir, name), dir);
                names.append(i > 0 ? "," : "").append(name);
            }
            // Written only after every file succeeds; if one fails midway, the wiped directory
            // makes filesPresent false, so the next call downloads again.
            sp.edit().putString("version", remote).putString("files", names.toString()).apply();
            Log.i(TAG, kind + " plugin " + local + " -> " + remote);
        }
        RenvorioPluginUpdateChecker.clearPending(app, kind);
        CHECKED.add(kind);
        return dir;
    }

    private static boolean filesPresent(File dir, String names) {
        if (names.length() == 0) return false;
        for (String n : names.split(",")) if (!new File(dir, n).isFile()) return false;
        return true;
    }

    /** GET 整个响应；cb 非空时按 base..base+span 报进度。 */
    private static byte[] get(String url, ProgressCb cb, int base, int span) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(15000);
            c.setReadTimeout(60000);
            c.setRequestProperty("User-Agent", "RenvorioApp/Plugin");
            int code = c.getResponseCode();
            if (code != 200) throw new Exception("HTTP " + code);
            // getContentLength returns -1 when the length is unknown, which turns off percentage
            // reporting below.
            long total = c.getContentLength();
            InputStream in = c.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            long last = -1;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                // Example: total 200000, 50000 read gives 25%; with base 10 and span 26 it reports
                // 10 + 26*25/100 = 16. A value is only reported when the percentage changes.
                long pct = total > 0 ? out.size() * 100L / total : -1;
                if (cb != null && pct >= 0 && pct != last) {
                    last = pct;
                    cb.onProgress("下载插件 " + pct + "%", base + (int) (span * pct / 100));
                }
            }
            in.close();
            return out.toByteArray();
        } finally {
            c.disconnect();
        }
    }

    private static String sha256(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Produces lowercase hex; sync compares hashes case-insensitively.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) sb.append(String.format(Locale.US, "%02x", b));
        return sb.toString();
    }

    private static void unzip(File zip, File dir) throws Exception {
        // The trailing separator stops a sibling such as "plugins2" from passing the prefix check.
        String base = dir.getCanonicalPath() + File.separator;
        ZipInputStream zin = new ZipInputStream(new FileInputStream(zip));
        try {
            ZipEntry e;
            byte[] buf = new byte[16384];
            while ((e = zin.getNextEntry()) != null) {
                File out = new File(dir, e.getName());
                // Entries such as "../x" resolve outside the directory and abort extraction.
                if (!out.getCanonicalPath().startsWith(base)) throw new Exception("插件包路径无效");
                if (e.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                FileOutputStream fos = new FileOutputStream(out);
                int n;
                while ((n = zin.read(buf)) > 0) fos.write(buf, 0, n);
                fos.close();
            }
        } finally {
            zin.close();
        }
    }

    private static void deleteTree(File f) {
        File[] kids = f.listFiles();
        // Children go first because File.delete removes only empty directories.
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }
}
