/*
 * Prepares a video player plugin packaged as an APK so the host app can show its player views. The
 * single entry point is ensure, which runs these steps in order: a service health check, then a
 * cached or fresh download of the APK, then extraction of the ijk .so files for one ABI, then an
 * isolated class loader, then forced native binding, then a separate Resources/AssetManager pair.
 * The results live in static fields that the other public methods read. applyResourcesTo and
 * pluginUiContext do nothing useful until ensure has completed.
 */
package com.renvorio.mrp;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import dalvik.system.BaseDexClassLoader;
import dalvik.system.PathClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

/**
 * GSY 播放器插件：
 * <ul>
 *   <li>按服务端 manifest 下载 {@code vod-gsy-player.apk}（版本号一致时复用本地缓存）</li>
 *   <li>从 APK 解出当前 ABI 的 ijk native 库，并强制绑定到插件 ClassLoader</li>
 *   <li>插件 dex 用独立 PathClassLoader 加载，不合并宿主 dex</li>
 *   <li>插件资源使用独立的 AssetManager / Resources，可替换到 Activity 或 UI Context 上</li>
 * </ul>
 */
public final class RenvorioVodPlugin {

    /** GSY 播放器插件 APK 文件名。 */
    private static final String APK_NAME = "vod-gsy-player.apk";
    private static final String TAG = "RenvorioVodPlugin";

    /** 下载 / 加载进度回调。 */
    public interface ProgressCb { void onProgress(String text, int pct); }

    /**
     * Loaded and initialized through the plugin loader at the end of the load step, so a missing
     * or broken plugin dex fails ensure before dexInjected is set.
     */
    public static final String GSY_PLAYER_CLASS =
            "com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer";

    /** 记录插件版本的 SharedPreferences 名 */
    private static final String PREF = "renvorio_vod_gsy_v7";
    /**
     * Holds the manifest version of the last download that passed the size check; an empty string
     * means no complete download was ever recorded.
     */
    private static final String KEY_VER = "ver";

    /**
     * Set together with pluginAssets only by loadPluginResources, and replaced with a new instance
     * every time ensure gets past its fast path.
     */
    private static Resources pluginResources;
    private static AssetManager pluginAssets;
    /**
     * Becomes true only at the very end of a successful ensure; nothing in this class ever resets
     * it.
     */
    private static volatile boolean ready;

    public static Resources pluginResources() { return pluginResources; }

    /**
     * Null until the first ensure call assigns the path, which happens before any download starts.
     */
    private static File apkFile;
    public static File pluginApkFile() { return apkFile; }

    /** GSY 插件独立 ClassLoader（不合并宿主 dex） */
    private static volatile ClassLoader pluginClassLoader;
    /**
     * Guards the one-time loader creation and native binding, so later ensure calls only reload
     * resources.
     */
    private static volatile boolean dexInjected;

    public static ClassLoader pluginClassLoader() {
        // Falls back to this class's own loader, so callers always get a non-null loader, even
        // before the plugin is loaded.
        return pluginClassLoader != null ? pluginClassLoader : RenvorioVodPlugin.class.getClassLoader();
    }

    /** 插件是否已装好可用。 */
    public static boolean isReady() { return ready; }

    private RenvorioVodPlugin() {}

    /** 检查服务、下载插件 APK、加载插件 dex / native 库 / 资源。 */
    public static synchronized void ensure(Context context, ProgressCb progress) throws Exception {
        // Fast path for an already loaded plugin; the method is synchronized, so concurrent
        // callers wait here instead of downloading twice.
        if (ready && dexInjected && pluginResources != null) {
            if (progress != null) progress.onProgress("GSY 播放器就绪", 100);
            return;
        }
        if (context == null) throw new IllegalArgumentException("context");
        // The application context is used for files, preferences and the host class loader, so
        // nothing is tied to the calling Activity's lifetime.
        Context app = context.getApplicationContext();

        if (progress != null) progress.onProgress("检查影视服务…", 5);
        // The health check runs before any file work, so an unreachable service or an empty index
        // aborts even when a cached APK exists.
        JSONObject health = RenvorioVodApi.health();
        if (!health.optBoolean("ok", false)) throw new Exception("影视服务不可用");
        if (!health.optBoolean("has_index", false)) throw new Exception("服务器暂无影视索引");

        File pluginDir = new File(app.getFilesDir(), "vod-gsy");
        if (!pluginDir.exists() && !pluginDir.mkdirs()) throw new Exception("无法创建插件目录");
        apkFile = new File(pluginDir, APK_NAME);

        // Returns only with an APK on disk larger than 2 MiB; otherwise it throws and nothing
        // below runs.
        ensurePluginApk(app, apkFile, progress);

        if (!dexInjected) {
            if (progress != null) progress.onProgress("加载 GSY 播放器…", 82);
            File nativeRoot = new File(pluginDir, "lib");
            String abi = preferredAbi();
            // Only two ABIs exist here, so the other one is deleted; for example, when abi is
            // arm64-v8a, lib/armeabi-v7a is removed.
            String other = "arm64-v8a".equals(abi) ? "armeabi-v7a" : "arm64-v8a";
            deleteRecursive(new File(nativeRoot, other));
            // Extraction must come before injection, because injectDexAndNative passes the ABI
            // directory to the loader only if it already exists.
            extractNativeLibs(apkFile, nativeRoot, abi);
            injectDexAndNative(app.getClassLoader(), apkFile, nativeRoot, abi);
            // Runs after the loader exists, since it resolves the ijk classes through
            // pluginClassLoader().
            forceIjkLoadFrom(new File(nativeRoot, abi));
            Class.forName(GSY_PLAYER_CLASS, true, pluginClassLoader());
            // Set only after every step above succeeds, so an exception leaves it false and the
            // next ensure retries the whole load.
            dexInjected = true;
        }

        if (progress != null) progress.onProgress("加载播放器资源…", 92);
        // Resources are rebuilt on every call that misses the fast path, even when the dex was
        // loaded earlier.
        loadPluginResources(app, apkFile);

        app.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putBoolean("ready", true).apply();
        ready = true;
        if (progress != null) progress.onProgress("GSY 播放器就绪", 100);
        Log.i(TAG, "gsy plugin ready");
    }

    /** 替换 Activity 资源为插件实现。 */
    public static void applyResourcesTo(Activity activity) {
        // Silently does nothing until ensure has built plugin resources.
        if (activity == null || pluginResources == null) return;
        try {
            // Sets every mResources and mAssets field found in the Activity's class chain, not
            // only the first one.
            setResourcesField(activity, pluginResources);
            if (pluginAssets != null) setAssetsField(activity, pluginAssets);
            // 同时替换 base context 及其下一级 base context 的资源
            try {
                // Each level has its own try block, so a failure on the base context does not stop
                // the next level from being patched.
                Context impl = activity.getBaseContext();
                setResourcesField(impl, pluginResources);
                if (pluginAssets != null) setAssetsField(impl, pluginAssets);
            } catch (Throwable ignored) {}
            try {
                Context impl = activity.getBaseContext();
                if (impl instanceof ContextWrapper) {
                    Context outer = ((ContextWrapper) impl).getBaseContext();
                    // The identity check avoids patching the same object twice when a wrapper
                    // returns itself.
                    if (outer != null && outer != impl) {
                        setResourcesField(outer, pluginResources);
                        if (pluginAssets != null) setAssetsField(outer, pluginAssets);
                    }
                }
            } catch (Throwable ignored) {}
            // Logs whether getResources() now really returns the plugin instance, which shows
            // whether the field replacement took effect.
            Log.i(TAG, "applyResourcesTo ok res=" + (activity.getResources() == pluginResources));
        } catch (Throwable t) {
            Log.w(TAG, "applyResources: " + t.getMessage());
        }
    }

    /**
     * Walks from the runtime class up to Object and sets every declared mResources field, because
     * several classes in a chain can each hold their own copy. Classes without the field are
     * skipped, and other failures are logged without stopping the walk.
     */
    private static void setResourcesField(Object o, Resources res) {
        if (o == null || res == null) return;
        Class<?> c = o.getClass();
        while (c != null) {
            try {
                Field f = c.getDeclaredField("mResources");
                f.setAccessible(true);
                f.set(o, res);
            } catch (NoSuchFieldException ignored) {
            } catch (Throwable t) {
                Log.w(TAG, "set mResources on " + c.getSimpleName() + ": " + t.getMessage());
            }
            c = c.getSuperclass();
        }
    }

    /**
     * Same walk as setResourcesField, but for mAssets, and every failure is ignored without
     * logging.
     */
    private static void setAssetsField(Object o, AssetManager am) {
        if (o == null || am == null) return;
        Class<?> c = o.getClass();
        while (c != null) {
            try {
                Field f = c.getDeclaredField("mAssets");
                f.setAccessible(true);
                f.set(o, am);
            } catch (NoSuchFieldException ignored) {
            } catch (Throwable ignored) {}
            c = c.getSuperclass();
        }
    }

    /**
     * UI Context（AppCompat NoActionBar 主题）：资源、Assets、ClassLoader 均指向插件。
     *
     * @param useActivityBase true 时以传入的 Context 为基底；false 用 Application Context。
     */
    public static Context pluginUiContext(Context base, final boolean useActivityBase) {
        // Before ensure has loaded resources, the caller's context is returned unchanged.
        if (pluginResources == null) return base;
        Context appContext = base.getApplicationContext() != null ? base.getApplicationContext() : base;
        Context themeBase = useActivityBase ? base : appContext;
        int theme = 0;
        try {
            // getIdentifier returns 0 when a name is missing, which drives the fallback order:
            // NoActionBar, then plain AppCompat, then a platform theme.
            theme = pluginResources.getIdentifier("Theme.AppCompat.NoActionBar", "style",
                    "cn.uidp.renvorio.webdav");
            if (theme == 0) theme = pluginResources.getIdentifier("Theme.AppCompat", "style",
                    "cn.uidp.renvorio.webdav");
        } catch (Throwable ignored) {}
        if (theme == 0) theme = android.R.style.Theme_Black_NoTitleBar_Fullscreen;
        // The loader is captured once, so this wrapper keeps the loader that was current when it
        // was created.
        final ClassLoader cl = pluginClassLoader();
        // LayoutInflater 始终从 Application Context 克隆
        ContextThemeWrapper wrapper = new ContextThemeWrapper(themeBase, theme) {
            // The inflater is created lazily, once per wrapper.
            private LayoutInflater inflater;
            @Override public Resources getResources() {
                return pluginResources != null ? pluginResources : super.getResources();
            }
            @Override public AssetManager getAssets() {
                return pluginAssets != null ? pluginAssets : super.getAssets();
            }
            @Override public ClassLoader getClassLoader() {
                return cl != null ? cl : super.getClassLoader();
            }
            @Override public Object getSystemService(String name) {
                if (LAYOUT_INFLATER_SERVICE.equals(name)) {
                    if (inflater == null) {
                        // cloneInContext(this) makes inflated views resolve resources, the theme
                        // and view classes through this wrapper, while the base inflater always
                        // comes from the application context.
                        inflater = LayoutInflater.from(appContext).cloneInContext(this);
                    }
                    return inflater;
                }
                return super.getSystemService(name);
            }
        };
        // ContextThemeWrapper 内部缓存的 mResources 也指向插件资源
        try {
            // ContextThemeWrapper keeps its own mResources field, which is set directly so the
            // value stored there also matches the plugin resources.
            Field f = findField(ContextThemeWrapper.class, "mResources");
            if (f != null) {
                f.setAccessible(true);
                f.set(wrapper, pluginResources);
            }
        } catch (Throwable ignored) {}
        return wrapper;
    }

    /** 默认以 Application Context 为基底。 */
    public static Context pluginUiContext(Context base) {
        return pluginUiContext(base, false);
    }

    /**
     * Returns only arm64-v8a or armeabi-v7a. On API 23 and later the choice follows the bitness of
     * the current process. Older releases read CPU_ABI by reflection, and any value containing
     * "64" maps to arm64-v8a.
     */
    private static String preferredAbi() {
        try {
            if (Build.VERSION.SDK_INT >= 23) {
                return android.os.Process.is64Bit() ? "arm64-v8a" : "armeabi-v7a";
            }
        } catch (Throwable ignored) {}
        try {
            String abi = String.valueOf(Build.class.getField("CPU_ABI").get(null));
            if (abi != null && abi.contains("64")) return "arm64-v8a";
        } catch (Throwable ignored) {}
        return "armeabi-v7a";
    }

    /**
     * Either reuses the cached APK or downloads a new one, and records the version only after the
     * download passes the size check.
     */
    private static void ensurePluginApk(Context app, File file, ProgressCb progress) throws Exception {
        SharedPreferences sp = app.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        String cachedVer = sp.getString(KEY_VER, "");
        JSONObject manifest;
        try {
            manifest = RenvorioVodApi.pluginManifest();
            // The manifest may arrive wrapped in a "manifest" object; when it is, the inner object
            // is used.
            JSONObject inner = manifest.optJSONObject("manifest");
            if (inner != null) manifest = inner;
        } catch (Exception manifestErr) {
            // Offline fallback: when the manifest cannot be fetched, a file over 2 MiB (2,097,152
            // bytes) with any recorded version is accepted without checking the version.
            if (file.isFile() && file.length() > 2L * 1024 * 1024 && cachedVer.length() > 0) {
                if (progress != null) progress.onProgress("播放器已缓存(离线)", 40);
                return;
            }
            throw manifestErr;
        }

        String ver = manifest.optString("version", "1");
        String url = manifest.optString("apkUrl", "");
        // An empty apkUrl, or any URL containing vod-engine, is replaced with the default plugin
        // path.
        if (url.length() == 0) url = "/emu/vod/plugin/" + APK_NAME;
        if (url.contains("vod-engine")) url = "/emu/vod/plugin/" + APK_NAME; // 不沿用旧插件文件名
        // Anything not starting with http counts as a path on the fixed https base; for example,
        // "emu/x.apk" becomes base + "/emu/x.apk".
        if (!url.startsWith("http")) {
            url = "https://cdn.example" + (url.startsWith("/") ? url : "/" + url);
        }
        // 本地已有且版本号一致：直接复用（替换旧版须换 version）
        if (file.isFile() && file.length() > 2L * 1024 * 1024 && ver.equals(cachedVer)) {
            if (progress != null) progress.onProgress("播放器已缓存", 40);
            return;
        }
        // The old file is deleted before downloading, so a failed download leaves no file and the
        // next call cannot reuse a stale one.
        if (file.exists()) file.delete();
        // 清理旧插件目录
        try {
            // Removes directories left by earlier plugin layouts.
            deleteRecursive(new File(app.getFilesDir(), "vod-engine"));
            deleteRecursive(new File(app.getFilesDir(), "vod-plugin"));
        } catch (Throwable ignored) {}

        if (progress != null) progress.onProgress("下载 GSY 播放器…", 10);
        download(url, file, progress);
        if (!file.isFile() || file.length() < 2L * 1024 * 1024)
            throw new Exception("GSY 播放器下载不完整");
        // Written only after the size check, so an interrupted download never pairs a partial file
        // with a version.
        sp.edit().putString(KEY_VER, ver).apply();
    }

    private static void deleteRecursive(File f) {
        if (f == null || !f.exists()) return;
        if (f.isDirectory()) {
            File[] ch = f.listFiles();
            if (ch != null) for (int i = 0; i < ch.length; i++) deleteRecursive(ch[i]);
        }
        f.delete();
    }

    /** 下载插件 APK（手动跟随重定向，最多 6 次；非 200 状态码直接报错）。 */
    private static void download(String urlStr, File out, ProgressCb progress) throws Exception {
        // Redirects are followed by hand, so every hop's status code is checked and a hop can
        // switch between http and https, which automatic following in HttpURLConnection does not
        // do.
        String cur = urlStr;
        HttpURLConnection c = null;
        try {
            int hops = 0;
            // Attempt k runs with hops equal to k. A redirect on attempt 6 exits the loop with
            // hops at 7 and triggers the error below, while a 200 on attempt 6 exits with hops at
            // 6.
            while (hops++ < 6) {
                // The previous hop's connection is closed before the next one is opened.
                if (c != null) try { c.disconnect(); } catch (Exception ignored) {}
                c = (HttpURLConnection) new URL(cur).openConnection();
                c.setConnectTimeout(20000);
                c.setReadTimeout(600000);
                c.setInstanceFollowRedirects(false);
                c.setRequestProperty("User-Agent", "RenvorioApp/vod-gsy");
                int code = c.getResponseCode();
                if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                    String loc = c.getHeaderField("Location");
                    if (loc == null || loc.length() == 0) throw new Exception("redirect empty");
                    // A Location starting with "/" gets the scheme and authority of the current
                    // URL; any other value is used as given.
                    if (loc.startsWith("/")) {
                        URI base = URI.create(cur);
                        cur = base.getScheme() + "://" + base.getAuthority() + loc;
                    } else cur = loc;
                    continue;
                }
                // Any status other than 200, including 206, aborts the download.
                if (code != 200) throw new Exception("播放器下载 HTTP " + code);
                break;
            }
            if (hops > 6) throw new Exception("播放器下载重定向过多");

            // The Content-Length header is parsed as a long first; getContentLength() is the
            // fallback, and total stays -1 when both are unknown.
            long total = -1;
            try {
                String cl = c.getHeaderField("Content-Length");
                if (cl != null && cl.length() > 0) total = Long.parseLong(cl.trim());
            } catch (Exception ignored) {}
            if (total <= 0) {
                int cl = c.getContentLength();
                if (cl > 0) total = cl;
            }

            InputStream in = c.getInputStream();
            // Data goes to a .part file, so the target path only appears after the stream has been
            // fully read.
            File tmp = new File(out.getAbsolutePath() + ".part");
            FileOutputStream os = new FileOutputStream(tmp);
            byte[] buf = new byte[8192];
            int n;
            long got = 0;
            long t0 = System.currentTimeMillis();
            int lastPct = -1;
            long lastProgUi = 0;
            while ((n = in.read(buf)) > 0) {
                os.write(buf, 0, n);
                got += n;
                if (progress != null) {
                    long now = System.currentTimeMillis();
                    // Average bytes per second since the start; the max(1) keeps the first chunk
                    // from dividing by zero.
                    long speed = got * 1000 / Math.max(1L, now - t0);
                    int pct;
                    String txt;
                    if (total > 0) {
                        // Maps the download onto 10–80 percent; for example, 15 MiB of 30 MiB
                        // gives 10 + 35 = 45.
                        pct = 10 + (int) (got * 70 / total);
                        if (pct > 80) pct = 80;
                        txt = "下载 GSY " + fmtMb(got) + " / " + fmtMb(total) + " · " + fmtSpeed(speed);
                    } else {
                        // With an unknown size, each 256 KiB adds one point, capped at 70; for
                        // example, 5 MiB gives 10 + 20 = 30.
                        pct = 10 + (int) Math.min(60, got / (256 * 1024));
                        txt = "下载 GSY " + fmtMb(got) + " · " + fmtSpeed(speed);
                    }
                    // 进度未变时最多每 250ms 回调一次
                    if (pct == lastPct && now - lastProgUi < 250) continue;
                    lastPct = pct;
                    lastProgUi = now;
                    progress.onProgress(txt, pct);
                }
            }
            os.close();
            in.close();
            if (out.exists()) out.delete();
            // If renaming fails, the .part file is copied byte for byte and then deleted.
            if (!tmp.renameTo(out)) {
                InputStream partIn = new FileInputStream(tmp);
                FileOutputStream copyOut = new FileOutputStream(out);
                int k;
                while ((k = partIn.read(buf)) > 0) copyOut.write(buf, 0, k);
                copyOut.close();
                partIn.close();
                tmp.delete();
            }
        } finally {
            if (c != null) try { c.disconnect(); } catch (Exception ignored) {}
        }
    }

    /**
     * Extracts only the preferred ABI, and only entries under lib/<abi>/ that end in .so and
     * contain "ijk" in the file name, flattened into one directory.
     */
    private static void extractNativeLibs(File apk, File nativeRoot, String preferredAbi) throws Exception {
        String[] abis = { preferredAbi };
        ZipFile zf = new ZipFile(apk);
        try {
            for (int t = 0; t < abis.length; t++) {
                String abi = abis[t];
                if (abi == null || abi.length() == 0) continue;
                File abiDir = new File(nativeRoot, abi);
                if (!abiDir.exists()) abiDir.mkdirs();
                Enumeration<? extends ZipEntry> it = zf.entries();
                while (it.hasMoreElements()) {
                    ZipEntry ze = it.nextElement();
                    String name = ze.getName();
                    if (!name.startsWith("lib/" + abi + "/") || !name.endsWith(".so")) continue;
                    String base = name.substring(name.lastIndexOf('/') + 1);
                    // 只解出 ijk 相关的 so
                    if (!base.contains("ijk")) continue;
                    File dst = new File(abiDir, base);
                    // Unchanged files are skipped by comparing sizes; when the zip entry size is
                    // unknown (-1), the file is always rewritten.
                    if (dst.isFile() && dst.length() == ze.getSize()) {
                        continue;
                    }
                    InputStream is = zf.getInputStream(ze);
                    FileOutputStream os = new FileOutputStream(dst);
                    byte[] b = new byte[8192];
                    int len;
                    while ((len = is.read(b)) > 0) os.write(b, 0, len);
                    os.close();
                    is.close();
                }
            }
        } finally {
            zf.close();
        }
    }

    /** 反射 Runtime#load0 将指定 so 绑定到 loader。 */
    private static void loadNativeInto(ClassLoader loader, File so) throws Exception {
        // Binds a .so to the given loader through Runtime's non-public load0, so that loader's JNI
        // classes find the native methods.
        if (loader == null || so == null || !so.isFile()) {
            throw new UnsatisfiedLinkError("bad so " + so);
        }
        final String path = so.getAbsolutePath();
        Runtime rt = Runtime.getRuntime();
        try {
            // The String-path signature is tried first and the File signature second; only the
            // second failure is reported, as an UnsatisfiedLinkError.
            Method m = Runtime.class.getDeclaredMethod("load0", ClassLoader.class, String.class);
            m.setAccessible(true);
            m.invoke(rt, loader, path);
            return;
        } catch (Throwable ignored) {}
        try {
            Method m = Runtime.class.getDeclaredMethod("load0", ClassLoader.class, File.class);
            m.setAccessible(true);
            m.invoke(rt, loader, so);
            return;
        } catch (Throwable t2) {
            throw new UnsatisfiedLinkError("load0 failed for " + path
                    + (t2.getMessage() != null ? ": " + t2.getMessage() : ""));
        }
    }

    /**
     * 接管 IjkLibLoader：loadLibrary 时从本机 abiDir 找到 .so，经 load0 绑定到插件 ClassLoader。
     */
    private static void forceIjkLoadFrom(final File abiDir) {
        // Returns quietly when the ABI directory is missing.
        if (abiDir == null || !abiDir.isDirectory()) return;
        final ClassLoader cl = pluginClassLoader();
        try {
            // Loading IjkMediaPlayer through the plugin loader makes its static native loading run
            // against that loader.
            Class<?> ijkPlayer = Class.forName(
                    "tv.danmaku.ijk.media.player.IjkMediaPlayer", true, cl);
            final Class<?> loaderIface = Class.forName(
                    "tv.danmaku.ijk.media.player.IjkLibLoader", true, cl);
            // The proxy answers loadLibrary by looking for lib<name>.so first and then the bare
            // name; for example, "ijkffmpeg" resolves to libijkffmpeg.so. Every other method
            // returns null.
            Object loader = Proxy.newProxyInstance(cl,
                    new Class<?>[] { loaderIface }, new InvocationHandler() {
                @Override public Object invoke(Object proxy, Method method,
                                               Object[] args) throws Throwable {
                    if ("loadLibrary".equals(method.getName())
                            && args != null && args.length >= 1 && args[0] instanceof String) {
                        String libName = (String) args[0];
                        File so = new File(abiDir, "lib" + libName + ".so");
                        if (!so.isFile()) so = new File(abiDir, libName);
                        if (!so.isFile()) {
                            throw new UnsatisfiedLinkError(
                                    "missing " + libName + " in " + abiDir.getAbsolutePath());
                        }
                        loadNativeInto(cl, so);
                        Log.i(TAG, "ijk load into pluginCL " + so.getAbsolutePath());
                        return null;
                    }
                    return null;
                }
            });
            // Any failure here is only logged, so ensure goes on and the later Class.forName check
            // decides success.
            Method loadLibrariesOnce = ijkPlayer.getMethod("loadLibrariesOnce", loaderIface);
            loadLibrariesOnce.invoke(null, loader);
            Log.i(TAG, "ijk libraries forced into plugin ClassLoader from " + abiDir.getAbsolutePath());
        } catch (Throwable t) {
            Log.e(TAG, "forceIjkLoadFrom failed", t);
        }
    }

    @SuppressWarnings("unchecked")
    private static void injectDexAndNative(ClassLoader host, File apk, File nativeRoot, String abi) throws Exception {
        // 独立 PathClassLoader（插件 dex + 本机 native 目录），不合并宿主 dex
        File abiDir = new File(nativeRoot, abi);
        // When the ABI directory does not exist, the loader gets an empty native search path.
        String nativeDir = abiDir.isDirectory() ? abiDir.getAbsolutePath() : "";
        // With the host loader as parent, classes found in both resolve to the host's copy first,
        // by normal parent delegation.
        pluginClassLoader = new PathClassLoader(apk.getAbsolutePath(), nativeDir, host);
        Log.i(TAG, "gsy plugin ClassLoader ready (isolated, no host dex merge)");

        // 移除宿主 pathList 里的插件 native 目录（避免宿主 findLibrary 命中插件目录）
        try {
            // Removes host native directories whose path contains vod-gsy or vod-engine. The list
            // is walked backwards, so removing an entry does not shift the indexes still to be
            // visited.
            Object hostList = getFieldValue(getPathList(host), "nativeLibraryDirectories");
            if (hostList instanceof List) {
                List<File> dirs = (List<File>) hostList;
                for (int i = dirs.size() - 1; i >= 0; i--) {
                    File d = dirs.get(i);
                    if (d == null) continue;
                    String p = d.getAbsolutePath();
                    if (p.contains("vod-gsy") || p.contains("vod-engine")) {
                        dirs.remove(i);
                        Log.i(TAG, "removed host nativeDir " + p);
                    }
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "native dir cleanup: " + t.getMessage());
        }
    }

    /**
     * Builds a separate AssetManager containing only the plugin APK, so the host's own resources
     * stay untouched.
     */
    private static void loadPluginResources(Context host, File apk) throws Exception {
        AssetManager am = AssetManager.class.newInstance();
        Method addAssetPath = AssetManager.class.getDeclaredMethod("addAssetPath", String.class);
        addAssetPath.setAccessible(true);
        Object cookie = addAssetPath.invoke(am, apk.getAbsolutePath());
        Log.i(TAG, "addAssetPath(isolated) cookie=" + cookie);
        // A zero cookie means the path was not added; a non-Integer cookie is not checked.
        if (cookie instanceof Integer && (Integer) cookie == 0) throw new Exception("addAssetPath gsy plugin failed");
        // The host's display metrics and configuration are reused, so plugin resources resolve for
        // the same density and locale.
        DisplayMetrics dm = host.getResources().getDisplayMetrics();
        Configuration cfg = host.getResources().getConfiguration();
        pluginAssets = am;
        try {
            // The constructor that takes a ClassLoader is tried first; if it is unavailable, the
            // public three-argument constructor is used.
            pluginResources = Resources.class
                    .getConstructor(ClassLoader.class, AssetManager.class, DisplayMetrics.class, Configuration.class)
                    .newInstance(pluginClassLoader(), am, dm, cfg);
        } catch (Throwable t) {
            pluginResources = new Resources(am, dm, cfg);
        }
        // 自检：用插件 R.layout 的 id 加载 GSY 自带的 video_layout_standard
        try {
            // Self-check: the layout id is read from the plugin's own R class and loaded from the
            // plugin Resources, and any failure makes ensure throw.
            Class<?> rLayout = Class.forName(
                    "com.shuyu.gsyvideoplayer.R$layout", true, pluginClassLoader());
            Field f = rLayout.getField("video_layout_standard");
            int layoutId = f.getInt(null);
            pluginResources.getLayout(layoutId);
            Log.i(TAG, "gsy layout ok id=0x" + Integer.toHexString(layoutId));
        } catch (Throwable lt) {
            Log.e(TAG, "gsy layout self-check failed", lt);
            throw new Exception("播放器布局资源无效: " + (lt.getMessage() != null ? lt.getMessage() : lt.getClass().getSimpleName()));
        }
        Log.i(TAG, "gsy resources ready cookie=" + cookie);
    }

    private static Object getPathList(ClassLoader loader) throws Exception {
        // Searches the loader's class chain first, then BaseDexClassLoader.
        Field f = findField(loader.getClass(), "pathList");
        if (f == null) f = findField(BaseDexClassLoader.class, "pathList");
        f.setAccessible(true);
        return f.get(loader);
    }

    private static Object getFieldValue(Object target, String name) throws Exception {
        Field f = findField(target.getClass(), name);
        f.setAccessible(true);
        return f.get(target);
    }

    /**
     * Walks up the superclass chain and returns the first declared field with this name, or null
     * when no class declares it.
     */
    private static Field findField(Class<?> type, String name) {
        while (type != null) {
            try { return type.getDeclaredField(name); } catch (NoSuchFieldException e) { type = type.getSuperclass(); }
        }
        return null;
    }

    /**
     * For example, 5,242,880 bytes gives "5.00MB" and 15 MiB gives "15.0MB"; negative input is
     * shown as 0.
     */
    private static String fmtMb(long bytes) {
        long n = bytes < 0 ? 0 : bytes;
        double mb = n / 1024.0 / 1024.0;
        if (mb < 10) return String.format("%.2fMB", mb);
        return String.format("%.1fMB", mb);
    }

    private static String fmtSpeed(long bytesPerSec) {
        // For example, 0 gives "--", 1,572,864 gives "1.5MB/S", 512,000 gives "500KB/S" and 500
        // gives "500B/S".
        if (bytesPerSec <= 0) return "--";
        double mb = bytesPerSec / 1024.0 / 1024.0;
        if (mb >= 1) {
            if (mb >= 10) return String.format("%.0fMB/S", mb);
            return String.format("%.1fMB/S", mb);
        }
        double kb = bytesPerSec / 1024.0;
        if (kb >= 1) return String.format("%.0fKB/S", kb);
        return bytesPerSec + "B/S";
    }
}
