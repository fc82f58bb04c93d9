/*
 * Downloads, installs, launches and removes J2ME JAR games through an embedded engine that is
 * reached only by reflection. State is shared through the download index (RenvorioDlIndex and the
 * "renvorio_hall" preferences), keyed by game id or "jar:" plus the file name, and through the
 * engine's app database and work directories. Public entry points check login first, then either
 * play an installed MIDlet or run download → rememberJar → ensureEngine → silentInstallWithRetry →
 * rememberMidlet → ensureDefaultConfig. Network and install work runs on named background threads,
 * and results come back through a main-looper Handler. A MIDlet counts as installed only when its
 * directory holds a non-empty converted.dex.
 */
package com.renvorio.mrp;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * JAR 游戏：借助内置 J2ME-Loader，
 * 下载 JAR → 静默安装 → 启动 MicroActivity。
 */
public final class RenvorioJarLauncher {
    private static final String TAG = "RenvorioJarLauncher";
    /**
     * Every silentInstall call holds this lock, so one engine install with its tmp cleanup runs at
     * a time, even when install, retry and web-launch threads overlap.
     */
    private static final Object INSTALL_LOCK = new Object();
    /**
     * Preference key that limits purgeJunkJarsOnce to a single run; the flag is written even when
     * the purge throws, so a failed purge is not retried.
     */
    private static final String KEY_JUNK_JARS_PURGED = "dl_junk_jars_purged_v1";

    private RenvorioJarLauncher() {
    }

    /** 本地 JAR 存放目录：内部私有目录，外部存储不可见。*/
    public static File jarDir(Context ctx) {
        // Every JAR this class resolves by default lands here, and isInJarDir checks membership
        // against this directory's canonical path; it is created on first use.
        File dir = new File(ctx.getFilesDir(), "renvorio-jar");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    public static File jarDir(Activity ctx) {
        return jarDir((Context) ctx);
    }

    private static boolean isInJarDir(Context ctx, File f) {
        try {
            // The trailing separator stops a sibling directory such as "renvorio-jar2" from
            // matching the prefix, and canonical paths resolve ".." before the comparison; any I/O
            // error counts as outside.
            String base = jarDir(ctx).getCanonicalPath() + File.separator;
            return f.getCanonicalPath().startsWith(base);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 只清理一次“无效/脏 jar”。
     * 关键规则：有图标或有名字 → 保留（不去重、不清理，哪怕是重复 jar）。
     */
    public static void purgeJunkJarsOnce(Context ctx) {
        if (ctx == null) return;
        // The application context is used for preferences and index access, so the caller's
        // lifecycle does not matter here.
        final Context app = ctx.getApplicationContext();
        try {
            SharedPreferences sp = app.getSharedPreferences("renvorio_hall", Context.MODE_PRIVATE);
            if (sp.getBoolean(KEY_JUNK_JARS_PURGED, false)) return;

            // The index maps keys (game id or synthetic ids) to entry objects with fields such as
            // kind, file, localPath, midletPath, icon and name.
            JSONObject index = RenvorioDlIndex.read(app);
            ArrayList<String> toRemoveKeys = new ArrayList<>();
            HashSet<String> survivingAbsPaths = new HashSet<>();
            // Counts JARs or engine directories actually removed; it is used only in the final log
            // line.
            int purged = 0;

            // 1) 清理 index 里明显脏的条目（文件不存在/非有效 jar 等）
            Iterator<String> keys = index.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                if (k == null || k.length() == 0) continue;
                JSONObject e = index.optJSONObject(k);
                // Only JAR entries are judged; entries of other kinds stay in the index untouched.
                if (e == null || !isJarEntry(e)) continue;

                File f = resolveJarFromEntry(e);
                // An entry whose JAR cannot be found loses only its index key; its midletPath
                // directory is not deleted on this branch.
                if (f == null || !f.isFile()) {
                    toRemoveKeys.add(k);
                    continue;
                }
                // Kept files are recorded by absolute path so pass 2 does not judge the same file
                // again.
                if (!shouldPurgeJar(e, f, k)) {
                    survivingAbsPaths.add(f.getAbsolutePath());
                    continue;
                }
                // The key is dropped whether or not the delete succeeded, so the index never keeps
                // pointing at a purged JAR.
                if (deleteJarAndMidlet(f, e)) purged++;
                toRemoveKeys.add(k);
            }

            // 2) 扫描本地目录里未被保留的 jar（避免漏网）
            List<File> all = RenvorioDlIndex.scanLocalJars(app);
            for (int i = 0; i < all.size(); i++) {
                File f = all.get(i);
                if (f == null) continue;
                String abs = f.getAbsolutePath();
                if (survivingAbsPaths.contains(abs)) continue;

                String k = findJarIdInIndex(index, f);
                JSONObject entry = (k != null) ? index.optJSONObject(k) : null;
                // An unindexed file is judged with an empty entry and a "jar:" id, which can never
                // count as a name. Example: "abc.jar" absent from the index gets entry {} and id
                // "jar:abc.jar", so hasIcon and hasName are both false and the file is deleted.
                if (entry == null) entry = new JSONObject();

                if (!shouldPurgeJar(entry, f, k != null ? k : ("jar:" + f.getName()))) {
                    continue;
                }
                if (deleteJarAndMidlet(f, entry)) purged++;
                // Unindexed files have no key to remove; only their file is deleted.
                if (k != null) toRemoveKeys.add(k);
            }

            // The index rewrite and the done flag go in one editor commit, so they are stored
            // together; apply writes asynchronously.
            if (!toRemoveKeys.isEmpty()) {
                for (int i = 0; i < toRemoveKeys.size(); i++) {
                    index.remove(toRemoveKeys.get(i));
                }
                SharedPreferences.Editor ed = sp.edit();
                ed.putString("dl_index", index.toString());
                ed.putBoolean(KEY_JUNK_JARS_PURGED, true);
                ed.apply();
            } else {
                sp.edit().putBoolean(KEY_JUNK_JARS_PURGED, true).apply();
            }
            Log.i(TAG, "junk jar purge once done, purged=" + purged);
        } catch (Throwable t) {
            // The flag is set on failure too, so one bad run never makes the purge repeat on every
            // start.
            try {
                app.getSharedPreferences("renvorio_hall", Context.MODE_PRIVATE).edit()
                        .putBoolean(KEY_JUNK_JARS_PURGED, true).apply();
            } catch (Throwable ignored) {
            }
            Log.w(TAG, "junk jar purge once failed", t);
        }
    }

    /**
     * An entry is a JAR when kind is "jar", or when file or localPath ends in ".jar" in any letter
     * case.
     */
    private static boolean isJarEntry(JSONObject e) {
        if ("jar".equals(e.optString("kind", ""))) return true;
        String file = e.optString("file", "").toLowerCase();
        String lp = e.optString("localPath", "").toLowerCase();
        return file.endsWith(".jar") || lp.endsWith(".jar");
    }

    /**
     * Tries localPath and then file, each taken as a path; returns null when neither names an
     * existing regular file.
     */
    private static File resolveJarFromEntry(JSONObject e) {
        String lp = e.optString("localPath", "");
        if (lp.length() > 0) {
            File f = new File(lp);
            if (f.isFile()) return f;
        }
        String name = e.optString("file", "");
        if (name.length() > 0) {
            File f = new File(name);
            if (f.isFile()) return f;
        }
        return null;
    }

    /**
     * Returns the first JAR entry whose localPath equals the absolute path or whose file equals
     * the bare name; key iteration order decides between duplicates, and any error yields null.
     */
    private static String findJarIdInIndex(JSONObject index, File f) {
        if (index == null || f == null) return null;
        String absPath = f.getAbsolutePath();
        String fileName = f.getName();
        try {
            Iterator<String> keys = index.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                JSONObject e = index.optJSONObject(k);
                if (e == null || !isJarEntry(e)) continue;
                if (absPath.equals(e.optString("localPath", ""))) return k;
                if (fileName.equals(e.optString("file", ""))) return k;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Junk rule: a JAR is kept when it has an icon path (icon, then iconPath, then picPath) or a
     * real display name, and purged otherwise.
     */
    private static boolean shouldPurgeJar(JSONObject e, File f, String id) {
        if (f == null) return true; // 文件不存在：应该清理 index
        JSONObject entry = (e != null) ? e : new JSONObject();
        String iconPath = entry.optString("icon", "");
        if (iconPath.length() == 0) iconPath = entry.optString("iconPath", "");
        if (iconPath.length() == 0) iconPath = entry.optString("picPath", "");
        boolean hasIcon = iconPath.length() != 0;

        String name = entry.optString("name", "").trim();
        String fileNoExt = f.getName();
        if (fileNoExt.toLowerCase().endsWith(".jar")) {
            fileNoExt = fileNoExt.substring(0, fileNoExt.length() - 4);
        }
        // A name counts only if it is non-blank and differs from the file name with and without
        // ".jar" and from the id, and only if the id is not synthetic ("jar:" or "local:").
        // Example: file "tetris.jar" with name "tetris" gives no name; id "123" with name "Tetris
        // Deluxe" keeps the file.
        boolean hasName = name.length() != 0
                && !name.equals(fileNoExt)
                && !name.equalsIgnoreCase(f.getName())
                && !name.equals(id)
                && !(id != null && id.startsWith("jar:"))
                && !(id != null && id.startsWith("local:"));

        // 核心规则：有图标或有名字 永不清理（哪怕 jar/id 重复）
        if (hasIcon || hasName) return false;
        // 否则一律视为脏/无效，直接清理
        return true;
    }

    /**
     * Removes the JAR and the entry's midletPath tree, and reports true if either was removed.
     */
    private static boolean deleteJarAndMidlet(File jarFile, JSONObject e) {
        boolean removedSomething = false;
        try {
            if (jarFile != null && jarFile.isFile()) {
                boolean del = jarFile.delete();
                // A failed delete still counts when the file is gone afterwards, for example when
                // something else removed it first.
                if (del || !jarFile.exists()) removedSomething = true;
            }
        } catch (Throwable ignored) {
        }
        try {
            String midletPath = (e != null) ? e.optString("midletPath", "") : "";
            if (midletPath.length() > 0) {
                File midletDir = new File(midletPath);
                // The directory counts as removed once deleteTree ran, even if some children could
                // not be deleted.
                if (midletDir.isDirectory()) {
                    deleteTree(midletDir);
                    removedSomething = true;
                }
            }
        } catch (Throwable ignored) {
        }
        return removedSomething;
    }

    /**
     * Depth-first, so each directory is emptied before its own delete. A null listFiles
     * (unreadable directory) skips the children, and every failure is swallowed.
     */
    private static void deleteTree(File f) {
        if (f == null || !f.exists()) return;
        if (f.isDirectory()) {
            File[] kids = f.listFiles();
            if (kids != null) {
                for (int i = 0; i < kids.length; i++) {
                    deleteTree(kids[i]);
                }
            }
        }
        try {
            f.delete();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Checks the game's own midletPath first, then asks the index by id. With no ready path and no
     * id, or on any exception, the result is false.
     */
    public static boolean isInstalled(Context ctx, JSONObject game) {
        if (ctx == null || game == null) return false;
        try {
            String midletPath = game.optString("midletPath", "");
            if (isMidletReady(midletPath)) return true;

            String id = game.optString("id", "");
            if (id.length() == 0) return false;
            return RenvorioDlIndex.isJarInstalled(ctx, id);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Removes the engine installation (or only the engine tmp dir when no midlet path is known),
     * the JAR file and the matching index entries, then resyncs the engine database. Returns true
     * when anything was removed or the index changed.
     */
    public static boolean uninstall(Context ctx, JSONObject game) {
        if (ctx == null || game == null) return false;
        try {
            String id = game.optString("id", "");
            JSONObject index = RenvorioDlIndex.read(ctx);
            JSONObject e = id.length() > 0 ? index.optJSONObject(id) : null;

            String midletPath = game.optString("midletPath", "");
            // The game object's midletPath wins; the index entry's is the fallback.
            if (midletPath.length() == 0 && e != null) {
                midletPath = e.optString("midletPath", "");
            }
            boolean removed = false;
            // A known midlet path sets removed even if deleteTree left files behind.
            if (midletPath.length() > 0) {
                purgeEngineInstallation(ctx, midletPath);
                removed = true;
            } else {
                purgeConvertedTmp(ctx);
            }

            File jar = null;
            String lp = game.optString("localPath", "");
            if (lp.length() > 0) {
                File f = new File(lp);
                // A localPath supplied with the game is used only when it lies inside jarDir.
                if (isInJarDir(ctx, f)) jar = f;
            }
            if ((jar == null || !jar.isFile()) && e != null) {
                String entryPath = e.optString("localPath", "");
                if (entryPath.length() > 0) {
                    jar = new File(entryPath);
                }
            }
            // Last resort derives the path the same way install does; without an Activity, the
            // guess is id + ".jar" in jarDir.
            if (jar == null || !jar.isFile()) {
                try {
                    if (ctx instanceof Activity) {
                        jar = resolveJarFile((Activity) ctx, game);
                    } else if (id.length() > 0) {
                        jar = new File(jarDir(ctx), id + ".jar");
                    }
                } catch (Exception ignored) {
                }
            }
            if (jar != null && jar.isFile()) {
                boolean del = jar.delete();
                if (del || !jar.exists()) removed = true;
            }

            boolean indexChanged = false;
            // With an id only that key is dropped. Without one, every entry whose file or jarName
            // equals the game's filename (or jarName) is dropped.
            if (id.length() > 0 && index.has(id)) {
                index.remove(id);
                ctx.getSharedPreferences("renvorio_hall", Context.MODE_PRIVATE).edit()
                        .putString("dl_index", index.toString()).apply();
                indexChanged = true;
            } else if (id.length() == 0) {
                String mark = game.optString("filename", game.optString("jarName", ""));
                if (mark.length() > 0) {
                    Iterator<String> it = index.keys();
                    ArrayList<String> rm = new ArrayList<>();
                    while (it.hasNext()) {
                        String k = it.next();
                        JSONObject v = index.optJSONObject(k);
                        if (v == null) continue;
                        if (mark.equals(v.optString("file", ""))
                                || mark.equals(v.optString("jarName", ""))) {
                            rm.add(k);
                        }
                    }
                    for (int i = 0; i < rm.size(); i++) index.remove(rm.get(i));
                    if (!rm.isEmpty()) {
                        ctx.getSharedPreferences("renvorio_hall", Context.MODE_PRIVATE).edit()
                                .putString("dl_index", index.toString()).apply();
                        indexChanged = true;
                    }
                }
            }
            // Runs even when nothing was removed, so the engine's list is reloaded and its tmp dir
            // cleared after every uninstall. It blocks the calling thread, including a fixed
            // pause.
            syncEngineDb(ctx);
            return removed || indexChanged;
        } catch (Throwable t) {
            Log.w(TAG, "uninstall failed", t);
            return false;
        }
    }

    /**
     * Expects midletPath laid out as <j2me>/<root>/<title>. Example: "/w/j2me/apps/Game" deletes
     * /w/j2me/data/Game, /w/j2me/configs/Game, /w/j2me/apps/.tmp and then /w/j2me/apps/Game, and
     * finally the engine row.
     */
    private static void purgeEngineInstallation(Context ctx, String midletPath) {
        if (midletPath == null || midletPath.length() == 0) return;
        File appDir = new File(midletPath);
        String title = appDir.getName();
        File root = appDir.getParentFile();
        // With no grandparent, only the app directory and the database row are handled.
        File j2me = (root != null) ? root.getParentFile() : null;
        if (j2me != null) {
            deleteTree(new File(j2me, "data/" + title));
            deleteTree(new File(j2me, "configs/" + title));
            deleteTree(new File(root, ".tmp"));
        }
        deleteTree(appDir);
        try {
            // Engine rows are matched by getPath equal to the app directory name, not the full
            // path.
            deleteEngineDbItemByPath(ctx, title);
        } catch (Throwable t) {
            Log.w(TAG, "deleteEngineDbItem: " + t.getMessage());
        }
    }

    /**
     * Asks the engine Config for its app directory and deletes that directory's .tmp subtree;
     * errors are only logged.
     */
    private static void purgeConvertedTmp(Context ctx) {
        try {
            ensureEngine(ctx);
            Class<?> config = Class.forName("ru.playsoftware.j2meloader.config.Config");
            String appDir = String.valueOf(config.getMethod("getAppDir").invoke(null));
            if (appDir != null && appDir.length() > 0) {
                deleteTree(new File(appDir, ".tmp"));
            }
        } catch (Throwable t) {
            Log.w(TAG, "purgeConvertedTmp: " + t.getMessage());
        }
    }

    /**
     * Builds a fresh AppListModel and repository, blocks to load all items, and deletes the first
     * item whose path equals title, both through AppUtils.deleteApp and through the repository's
     * DAO. It must run off the main thread because of blockingFirst.
     */
    private static void deleteEngineDbItemByPath(Context ctx, String title) throws Exception {
        if (title == null || title.length() == 0) return;
        ensureEngine(ctx);
        Application app = (Application) ctx.getApplicationContext();
        Class<?> appListModel = Class.forName("ru.playsoftware.j2meloader.applist.AppListModel");
        Object model = appListModel.getConstructor(Application.class).newInstance(app);
        Object repo = appListModel.getMethod("getAppRepository").invoke(model);
        try {
            repo.getClass().getMethod("onWorkDirReady").invoke(repo);
        } catch (Throwable ignored) {
        }
        Object single = null;
        Object raw = null;
        try {
            single = repo.getClass().getMethod("getAll").invoke(repo);
            raw = single.getClass().getMethod("blockingFirst").invoke(single);
        } catch (Throwable e) {
            Log.w(TAG, "getAll for delete: " + e.getMessage());
        }
        // If loading failed or returned no list, nothing is deleted.
        if (!(raw instanceof List)) return;
        List<?> list = (List<?>) raw;
        Field appItemDao = null;
        try {
            appItemDao = repo.getClass().getDeclaredField("appItemDao");
            appItemDao.setAccessible(true);
        } catch (Throwable ignored) {
        }
        // The DAO sits in a private field reached reflectively; if the field is missing, only
        // deleteApp runs. If the DAO delete throws, the repository's own delete is tried instead.
        Object dao = (appItemDao != null) ? appItemDao.get(repo) : null;
        for (int i = 0; i < list.size(); i++) {
            Object ai = list.get(i);
            if (ai == null) continue;
            String itemPath = String.valueOf(ai.getClass().getMethod("getPath").invoke(ai));
            if (!title.equals(itemPath)) continue;
            try {
                Class<?> appUtils = Class.forName("ru.playsoftware.j2meloader.util.AppUtils");
                appUtils.getMethod("deleteApp", Class.forName("ru.playsoftware.j2meloader.applist.AppItem"))
                        .invoke(null, ai);
            } catch (Throwable ignored) {
            }
            if (dao != null) {
                try {
                    dao.getClass().getMethod("delete", ai.getClass()).invoke(dao, ai);
                } catch (Throwable e) {
                    try {
                        repo.getClass().getMethod("delete", ai.getClass()).invoke(repo, ai);
                    } catch (Throwable ignored) {
                    }
                }
            }
            // Only the first matching row is deleted, even if several share the title.
            break;
        }
    }

    /**
     * Refreshes the engine's view: clears tmp, builds a repository, blocks on getAll so the list
     * reloads, pauses, then clears tmp again. Every failure is logged, never thrown.
     */
    private static void syncEngineDb(Context ctx) {
        try {
            ensureEngine(ctx);
            purgeConvertedTmp(ctx);
            Application app = (Application) ctx.getApplicationContext();
            Class<?> appListModel = Class.forName("ru.playsoftware.j2meloader.applist.AppListModel");
            Object model = appListModel.getConstructor(Application.class).newInstance(app);
            Object repo = appListModel.getMethod("getAppRepository").invoke(model);
            try {
                repo.getClass().getMethod("onWorkDirReady").invoke(repo);
            } catch (Throwable ignored) {
            }
            try {
                Object single = repo.getClass().getMethod("getAll").invoke(repo);
                single.getClass().getMethod("blockingFirst").invoke(single);
            } catch (Throwable ignored) {
            }
            try {
                // Fixed 450 ms pause between the reload and the second tmp cleanup; it blocks the
                // caller.
                Thread.sleep(450L);
            } catch (InterruptedException ignored) {
            }
            purgeConvertedTmp(ctx);
        } catch (Throwable t) {
            Log.w(TAG, "syncEngineDb: " + t.getMessage());
        }
    }

    /**
     * After login, plays when installed and otherwise only installs; the install path ends with a
     * toast and does not start the game.
     */
    public static void launch(final Activity activity, final JSONObject game) {
        if (activity == null || game == null) return;
        RenvorioAuth.requireLoginThen(activity, "下载或启动 JAR 需先登录账号", new Runnable() {
            @Override
            public void run() {
                if (isInstalled(activity, game)) {
                    playLoggedIn(activity, game);
                } else {
                    install(activity, game);
                }
            }
        });
    }

    /**
     * Re-enters itself once login succeeds. A usable local JAR skips the download. Otherwise it
     * downloads on a worker thread with throttled progress, indexes the file, and hands it to
     * runInstallEngine on the main thread.
     */
    public static void install(final Activity activity, final JSONObject game) {
        if (activity == null || game == null) return;
        if (!RenvorioAuth.isLoggedIn(activity)) {
            RenvorioAuth.requireLoginThen(activity, "请先登录后再下载安装", new Runnable() {
                @Override
                public void run() {
                    install(activity, game);
                }
            });
            return;
        }
        final Handler ui = new Handler(Looper.getMainLooper());
        final String id = game.optString("id", "");
        final String name = game.optString("name", id.length() > 0 ? id : "JAR");
        File jar;
        try {
            jar = resolveJarFile(activity, game);
        } catch (Exception e) {
            toast(activity, e.getMessage() != null ? e.getMessage() : "无效 JAR 游戏");
            return;
        }
        // Files of 64 bytes or less are treated as absent and downloaded over, so a tiny leftover
        // does not pass as a JAR.
        if (jar.isFile() && jar.length() > 64) {
            rememberJar(activity, game, jar);
            runInstallEngine(activity, game, jar, ui);
            return;
        }
        // The download URL is built from the game, and a game with no id cannot be downloaded.
        if (id.length() == 0) {
            toast(activity, "缺少游戏 ID，无法下载");
            return;
        }
        final File jarFile = jar;
        // The dialog is created here on the caller's thread and only updated or dismissed through
        // ui.post afterwards.
        final Dialog pd = RenvorioThemeUi.showDownload(activity, name, "准备下载…");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    downloadJar(activity, game, jarFile, new DownloadProgress() {
                        private int lastPct = -1;
                        private long lastUiAt = 0L;

                        @Override
                        public void onProgress(final long done, final long total) {
                            long now = System.currentTimeMillis();
                            // Progress redraws at most every 200 ms unless the percentage changed
                            // or the download finished. Example: done=512000, total=1024000 gives
                            // pct=50; a second 50 within 200 ms is skipped, while done >= total
                            // always redraws. Unknown totals give pct=-1 and are time-throttled
                            // only.
                            int pct = total > 0L ? (int) (done * 100L / total) : -1;
                            boolean throttle = now - lastUiAt < 200L
                                    && (pct < 0 || pct == lastPct)
                                    && !(total > 0L && done >= total);
                            if (throttle) return;
                            lastUiAt = now;
                            lastPct = pct;
                            ui.post(new Runnable() {
                                @Override
                                public void run() {
                                    RenvorioThemeUi.setDownloadProgress(pd, done, total);
                                }
                            });
                        }
                    });
                    // The file is indexed on the worker before the install is posted, so the index
                    // already lists it when the install starts.
                    rememberJar(activity, game, jarFile);
                    ui.post(new Runnable() {
                        @Override
                        public void run() {
                            RenvorioThemeUi.dismiss(pd);
                            runInstallEngine(activity, game, jarFile, ui);
                        }
                    });
                } catch (final Exception e) {
                    ui.post(new Runnable() {
                        @Override
                        public void run() {
                            RenvorioThemeUi.dismiss(pd);
                            toast(activity, e.getMessage() != null ? RenvorioUiHelper.userMessage(e) : "JAR 下载失败");
                        }
                    });
                }
            }
        }, "renvorio-jar-dl").start();
    }

    /** 直接启动已安装的 JAR，不走下载。*/
    public static void play(final Activity activity, final JSONObject game) {
        if (activity == null || game == null) return;
        RenvorioAuth.requireLoginThen(activity, "启动 JAR 需先登录账号", new Runnable() {
            @Override
            public void run() {
                playLoggedIn(activity, game);
            }
        });
    }

    /**
     * Engine setup and install lookup run on a worker; startMidlet runs on the main thread only
     * after the dialog is dismissed and no error occurred.
     */
    private static void playLoggedIn(final Activity activity, final JSONObject game) {
        final Handler ui = new Handler(Looper.getMainLooper());
        final ProgressDialog pd = ProgressDialog.show(activity, "JAR", "启动中…", true, false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Exception err = null;
                String title = null;
                String path = null;
                try {
                    ensureEngine(activity, pd);
                    InstallInfo installed = resolveInstallInfo(activity, game);
                    // Only a path with a non-empty converted.dex counts; a stale path in the index
                    // or the game is rejected here.
                    if (installed == null || !isMidletReady(installed.path)) {
                        throw new Exception("尚未安装，请先点「下载安装」");
                    }
                    title = installed.title;
                    path = installed.path;
                } catch (Exception e) {
                    err = e;
                }
                final Exception playErr = err;
                final String midletTitle = title;
                final String midletPath = path;
                ui.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            pd.dismiss();
                        } catch (Exception e2) {
                        }
                        if (playErr != null) {
                            Log.e(TAG, "play failed", playErr);
                            toast(activity, playErr.getMessage() != null
                                    ? RenvorioUiHelper.userMessage(playErr) : "无法启动");
                            return;
                        }
                        try {
                            startMidlet(activity, midletTitle, midletPath);
                        } catch (Exception e2) {
                            Log.e(TAG, "startMidlet failed", e2);
                            toast(activity, e2.getMessage() != null
                                    ? RenvorioUiHelper.userMessage(e2) : "无法启动 JAR");
                        }
                    }
                });
            }
        }, "renvorio-jar-play").start();
    }

    /** 启动已存在的本地 JAR */
    public static void openLocalJar(Activity activity, File jar) {
        // Builds a synthetic game (id "jar:" + file name, kind "jar") so a JAR already on disk
        // goes through the same login, install and launch flow as a catalog game.
        if (activity == null || jar == null) return;
        JSONObject game = new JSONObject();
        try {
            game.put("id", "jar:" + jar.getName());
            game.put("name", jar.getName());
            game.put("jarName", jar.getName());
            game.put("_renvorioKind", "jar");
        } catch (Exception ignored) {
        }
        // The file is indexed under the synthetic id before launch runs, so lookups by that id can
        // find it.
        rememberJar(activity, game, jar);
        launch(activity, game);
    }

    /**
     * Resolution order: an existing path-like jarName, filename or localPath inside jarDir; then
     * the game's localPath inside jarDir over 64 bytes; then the indexed localPath over 64 bytes;
     * else jarDir/fn, which may not exist yet. Example: id "42" with no names gives jarDir/42.jar.
     */
    private static File resolveJarFile(Activity activity, JSONObject game) throws Exception {
        String id = game.optString("id", "");
        String fn = game.optString("jarName", game.optString("filename", ""));
        if (fn.length() == 0) fn = game.optString("localPath", "");
        // A path-like name outside jarDir, or one that does not exist, falls back to its base
        // name; for example "a/b.JAR" becomes "b.JAR", and the case-insensitive check then adds no
        // second extension.
        if (fn.length() > 0 && (fn.contains("/") || fn.contains("\\"))) {
            File existing = new File(fn);
            if (existing.isFile() && isInJarDir(activity, existing)) return existing;
            fn = existing.getName();
        }
        if (fn.length() == 0 && id.length() > 0) fn = id + ".jar";
        if (fn.length() == 0) throw new Exception("无效 JAR 游戏");
        if (!fn.toLowerCase().endsWith(".jar")) fn = fn + ".jar";
        // Keeps the final name to one path segment. Example: id "x/y" with no names gives
        // "x/y.jar", which becomes "x_y.jar".
        fn = fn.replace('\\', '_').replace('/', '_');

        String lp = game.optString("localPath", "");
        if (lp.length() > 0) {
            File existing = new File(lp);
            if (existing.isFile() && existing.length() > 64 && isInJarDir(activity, existing)) return existing;
        }
        if (id.length() > 0) {
            // The indexed localPath is accepted without the jarDir check that the game's own
            // localPath gets above.
            JSONObject cached = RenvorioDlIndex.read(activity).optJSONObject(id);
            if (cached != null) {
                lp = cached.optString("localPath", "");
                if (lp.length() > 0) {
                    File existing = new File(lp);
                    if (existing.isFile() && existing.length() > 64) return existing;
                }
            }
        }
        return new File(jarDir(activity), fn);
    }

    /**
     * Returns the size in bytes, or -1 when unknown. getContentLength is an int and gives -1 past
     * its range, so the raw header is also parsed as a long.
     */
    private static long contentLength(HttpURLConnection conn) {
        try {
            long l = conn.getContentLength();
            if (l > 0) return l;
        } catch (Throwable ignored) {
        }
        try {
            String lenStr = conn.getHeaderField("Content-Length");
            if (lenStr != null && lenStr.length() > 0) {
                long l = Long.parseLong(lenStr.trim());
                if (l > 0) return l;
            }
        } catch (Throwable ignored) {
        }
        return -1;
    }

    /**
     * Called on the download thread; implementations must post to the main thread before touching
     * UI.
     */
    private interface DownloadProgress {
        void onProgress(long downloaded, long total);
    }

    private static void downloadJar(Activity activity, JSONObject game, File out) throws Exception {
        downloadJar(activity, game, out, null);
    }

    /**
     * Downloads the game's JAR into out through a ".part" file, following up to 6 redirects by
     * hand and reporting progress when prog is not null.
     */
    private static void downloadJar(Activity activity, JSONObject game, File out, DownloadProgress prog) throws Exception {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(RenvorioApi.downloadUrl(game));
            // Each pass opens one hop; a non-redirect success breaks out with conn still open for
            // reading.
            for (int redirect = 0; redirect < 6; redirect++) {
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(20000);
                conn.setReadTimeout(180000);
                // Redirects are handled by hand so that each hop decides for itself whether to
                // attach the session header.
                conn.setInstanceFollowRedirects(false);
                conn.setRequestProperty("User-Agent", "LexiaApp/1079");
                String path = url.getPath() != null ? url.getPath() : "";
                // Paths under "/roms/" are requested without the session header; every other path
                // gets it when a session exists.
                if (!path.startsWith("/roms/")) {
                    String sess = RenvorioAuth.getSession(activity);
                    if (sess != null && sess.length() > 0) {
                        conn.setRequestProperty("X-User-Session", sess);
                    }
                }
                int code = conn.getResponseCode();
                // A 401 on any hop aborts with a login message rather than an HTTP code.
                if (code == 401) {
                    throw new Exception("请先登录后再下载");
                }
                // For a redirect, the connection is closed and set to null before moving to the
                // next hop.
                if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                    String loc = conn.getHeaderField("Location");
                    conn.disconnect();
                    conn = null;
                    if (loc == null || loc.length() == 0) {
                        throw new Exception("下载跳转失败");
                    }
                    // A relative Location is resolved against the current URL, so "/files/a.jar"
                    // keeps the current scheme and host.
                    url = new URL(url, loc);
                    continue;
                }
                // Both 200 and 206 are accepted, and the body is written from its first byte.
                if (code != 200 && code != 206) {
                    throw new Exception("HTTP " + code);
                }
                break;
            }
            // Reached when the sixth hop was also a redirect, because a redirect leaves conn null
            // before the loop ends.
            if (conn == null) {
                throw new Exception("下载连接失败");
            }
            // Bytes go to a ".part" sibling, so out appears only after the body is complete.
            final File part = new File(out.getAbsolutePath() + ".part");
            InputStream in = conn.getInputStream();
            FileOutputStream fos = null;
            long wrote = 0L;
            long total = contentLength(conn);
            try {
                fos = new FileOutputStream(part);
                byte[] buf = new byte[65536];
                int n;
                // When the server sends no length, the catalog's fileSize becomes the progress
                // total.
                if (total <= 0 && game != null) {
                    long serverSize = game.optLong("fileSize", 0L);
                    if (serverSize > 0) total = serverSize;
                }
                if (prog != null) prog.onProgress(0L, total);
                while ((n = in.read(buf)) > 0) {
                    fos.write(buf, 0, n);
                    wrote += n;
                    if (prog != null) prog.onProgress(wrote, total);
                }
            } finally {
                if (fos != null) fos.close();
                in.close();
            }
            // When the total is still unknown, the last report passes wrote as the total, so done
            // equals total and the throttle lets it through.
            if (prog != null) prog.onProgress(wrote, total > 0 ? total : wrote);
            // 先删目标文件再重命名
            if (out.exists()) out.delete();
            // renameTo can fail, for example across filesystems; the copy fallback then writes out
            // and removes the part file.
            if (!part.renameTo(out)) {
                // renameTo 失败时回退到 copy + delete
                RenvorioMrpLauncher.copyFile(part, out);
                part.delete();
            }
        } finally {
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Shows a blocking dialog while a worker prepares the engine, installs with up to 3 attempts,
     * records the MIDlet in the index and writes a default config. It then toasts the result on
     * the main thread without launching the game.
     */
    private static void runInstallEngine(final Activity activity, final JSONObject game,
                                         final File jarFile, final Handler ui) {
        final String name = game.optString("name", jarFile.getName());
        final ProgressDialog pd = ProgressDialog.show(activity, name, "安装中…", true, false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Exception fail = null;
                InstallInfo info = null;
                try {
                    ensureEngine(activity, pd);
                    // Three attempts, with pauses that grow between them; see
                    // silentInstallWithRetry.
                    info = silentInstallWithRetry(activity, jarFile, 3);
                    if (info == null || !isMidletReady(info.path)) {
                        throw new Exception("安装失败：未生成游戏数据");
                    }
                    // Recording the title and path is what lets later isInstalled and play calls
                    // find this install.
                    RenvorioDlIndex.rememberMidlet(activity, game, jarFile, info.title, info.path);
                    ensureDefaultConfig(info.path);
                } catch (Exception e) {
                    fail = e;
                }
                final Exception installErr = fail;
                final InstallInfo installed = info;
                ui.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            pd.dismiss();
                        } catch (Exception e2) {
                        }
                        if (installErr != null) {
                            Log.e(TAG, "install failed", installErr);
                            toast(activity, installErr.getMessage() != null
                                    ? RenvorioUiHelper.userMessage(installErr) : "JAR 安装失败");
                            return;
                        }
                        String title = installed != null ? installed.title : name;
                        toast(activity, "已安装：" + title);
                    }
                });
            }
        }, "renvorio-jar-install").start();
    }

    private static void ensureEngine(Context ctx) throws Exception {
        ensureEngine(ctx, null);
    }

    /**
     * Makes the engine plugin ready, installs its app resources and initialises the engine work
     * directory. Progress text reaches the dialog only when one is given and is always posted to
     * the main looper.
     */
    private static void ensureEngine(Context ctx, final Dialog progressDlg) throws Exception {
        final Handler ui = (progressDlg != null) ? new Handler(Looper.getMainLooper()) : null;
        RenvorioJ2mePlugin.ensure(ctx, new RenvorioJ2mePlugin.ProgressCb() {
            @Override
            public void onProgress(final String msg, int pct) {
                // Without a dialog this callback does nothing, so background callers pay no UI
                // cost.
                if (progressDlg == null || ui == null) return;
                ui.post(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDlg instanceof ProgressDialog) {
                            try {
                                ((ProgressDialog) progressDlg).setMessage(msg);
                            } catch (Throwable ignored) {
                            }
                        } else {
                            RenvorioThemeUi.setMessage(progressDlg, msg);
                        }
                    }
                });
            }
        });
        // Only the application context is cast to Application; passing any other context type
        // would fail here.
        Application app = (Application) ctx.getApplicationContext();
        RenvorioJ2mePlugin.installAppResources(app);
        File extRoot = ctx.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable, so the engine work
        // dir falls back to internal storage.
        if (extRoot == null) extRoot = ctx.getFilesDir();
        Class<?> fileUtils = Class.forName("ru.playsoftware.j2meloader.util.FileUtils");
        Object ok = fileUtils.getMethod("initWorkDir", File.class).invoke(null, extRoot);
        // A false result is only logged; later engine calls proceed and may fail on their own.
        if (ok instanceof Boolean && !((Boolean) ok).booleanValue()) {
            Log.w(TAG, "initWorkDir returned false for " + extRoot);
        }
    }

    /** 引擎安装结果：MIDlet 标题与路径 */
    private static final class InstallInfo {
        /**
         * Display title reported by the engine.
         */
        final String title;
        final String path;

        InstallInfo(String title, String path) {
            this.title = title;
            this.path = path;
        }
    }

    /** 经引擎静默安装 JAR，返回安装结果 */
    private static InstallInfo silentInstall(Context ctx, File jarFile) throws Exception {
        // Clears the engine tmp dir, refreshes the repository, pauses, clears tmp again, and then
        // asks the installer for the new app item through a content URI. The lock keeps concurrent
        // installs from clearing each other's tmp files.
        synchronized (INSTALL_LOCK) {
            Application app = (Application) ctx.getApplicationContext();
            purgeConvertedTmp(ctx);
            // The engine receives a content URI from the app's FileProvider, not a raw file path.
            Uri jarUri = RenvorioFileProvider.getUriForFile(ctx, jarFile);

            Class<?> appListModel = Class.forName("ru.playsoftware.j2meloader.applist.AppListModel");
            Object model = appListModel.getConstructor(Application.class).newInstance(app);
            Object repo = appListModel.getMethod("getAppRepository").invoke(model);
            try {
                repo.getClass().getMethod("onWorkDirReady").invoke(repo);
            } catch (Throwable ignored) {
            }
            try {
                Object single = repo.getClass().getMethod("getAll").invoke(repo);
                single.getClass().getMethod("blockingFirst").invoke(single);
            } catch (Throwable ignored) {
            }
            // Fixed 500 ms pause after the repository reload and before the second tmp cleanup.
            try {
                Thread.sleep(500L);
            } catch (InterruptedException ignored) {
            }
            purgeConvertedTmp(ctx);

            Class<?> launcher = Class.forName("ru.woesss.j2me.installer.BundledJarLauncher");
            Class<?> repoIface = Class.forName("ru.playsoftware.j2meloader.appsdb.AppRepository");
            Object single = launcher.getMethod("installAndGetApp", Uri.class, Application.class, repoIface)
                    .invoke(null, jarUri, app, repo);
            // blockingGet waits on this worker thread until the install finishes; calling it from
            // the main thread would freeze the UI.
            Object appItem = single.getClass().getMethod("blockingGet").invoke(single);
            if (appItem == null) throw new Exception("安装返回空");

            String title = String.valueOf(appItem.getClass().getMethod("getTitle").invoke(appItem));
            String path = String.valueOf(appItem.getClass().getMethod("getPathExt").invoke(appItem));
            return new InstallInfo(title, path);
        }
    }

    /**
     * Ensures a config exists, turns on the engine status-bar preference, and starts the engine
     * activity with the MIDlet path as intent data and the title as "midletName".
     */
    private static void startMidlet(Context ctx, String title, String path) throws Exception {
        ensureDefaultConfig(path);
        enableStatusBarPref(ctx);
        Class<?> microActivity = Class.forName("javax.microedition.shell.MicroActivity");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(ctx, microActivity);
        intent.setData(Uri.parse(path));
        intent.putExtra("midletName", title);
        // NEW_TASK is needed only when starting from a non-Activity context.
        if (!(ctx instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ctx.startActivity(intent);
        Log.i(TAG, "start MicroActivity title=" + title + " path=" + path);
    }

    /** 打开引擎设置中的状态栏开关 pref_statusbar_switch */
    private static void enableStatusBarPref(Context ctx) {
        // Uses AndroidX's default preferences when that class loads; the fallback file name
        // "<package>_preferences" is the same one the default preferences use.
        SharedPreferences sp = null;
        try {
            Class<?> pm = Class.forName("androidx.preference.PreferenceManager");
            sp = (SharedPreferences) pm.getMethod("getDefaultSharedPreferences", Context.class)
                    .invoke(null, ctx.getApplicationContext());
        } catch (Throwable ignored) {
        }
        try {
            if (sp == null) {
                sp = ctx.getApplicationContext().getSharedPreferences(ctx.getPackageName() + "_preferences", Context.MODE_PRIVATE);
            }
            sp.edit().putBoolean("pref_statusbar_switch", true).apply();
        } catch (Throwable t) {
            Log.w(TAG, "enableStatusBarPref: " + t.getMessage());
        }
    }

    /**
     * 若游戏缺少 config.json，则写入默认配置（优先经 ProfilesManager 保存）。
     */
    private static void ensureDefaultConfig(String path) {
        // The config lives at <grandparent of path>/configs/<app dir name>/config.json, matching
        // the layout purgeEngineInstallation deletes. An existing file over 8 bytes is left alone.
        // ProfilesManager is tried first, and the fixed JSON is written only if that fails.
        try {
            File dir = new File(path);
            // A path without two parent levels throws a NullPointerException here, which the outer
            // catch logs.
            File root = dir.getParentFile().getParentFile();
            if (root == null) return;
            File cfgDir = new File(root, "configs/" + dir.getName());
            if (!cfgDir.exists()) cfgDir.mkdirs();
            File cfg = new File(cfgDir, "config.json");
            if (cfg.isFile() && cfg.length() > 8) return;

            try {
                Class<?> profileModel = Class.forName("ru.playsoftware.j2meloader.config.ProfileModel");
                Object model = profileModel.getConstructor(File.class).newInstance(cfgDir);
                Class<?> manager = Class.forName("ru.playsoftware.j2meloader.config.ProfilesManager");
                // Success requires both a true result and the file now existing; otherwise the
                // method falls through to the hand-written JSON.
                Boolean saved = (Boolean) manager.getMethod("saveConfig", profileModel).invoke(null, model);
                if (saved != null && saved && cfg.isFile()) {
                    Log.i(TAG, "default config saved via ProfilesManager");
                    return;
                }
            } catch (Throwable t) {
                Log.w(TAG, "ProfilesManager save: " + t.getMessage());
            }

            // Overwrites any file of 8 bytes or less with fixed defaults, encoded as UTF-8.
            FileOutputStream fos = new FileOutputStream(cfg);
            try {
                fos.write(("{\"Version\":3,\"ScreenWidth\":240,\"ScreenHeight\":320,"
                        + "\"ScreenBackgroundColor\":13684944,\"ScreenScaleRatio\":100,"
                        + "\"Orientation\":0,\"ScreenScaleToFit\":true,"
                        + "\"ScreenKeepAspectRatio\":true,\"ScreenScaleType\":1,"
                        + "\"ScreenGravity\":1,\"GraphicsMode\":1,"
                        + "\"FontSizeSmall\":18,\"FontSizeMedium\":22,\"FontSizeLarge\":26,"
                        + "\"FontAA\":true,\"ShowKeyboard\":true,\"TouchInput\":true,"
                        + "\"VkAlpha\":64,\"VkButtonShape\":1}").getBytes("UTF-8"));
            } finally {
                fos.close();
            }
            Log.i(TAG, "default config.json written " + cfg.getAbsolutePath());
        } catch (Throwable t) {
            Log.w(TAG, "ensureDefaultConfig failed", t);
        }
    }

    /** 后台下载 JAR 并安装，成功后拉起引擎、退出当前页 */
    public static void installThenPlay(final Activity activity, final JSONObject game) {
        // Entry point for web-started launches. Without login it shows a toast and brings the hall
        // activity forward (CLEAR_TOP). Otherwise a worker merges server details, downloads if
        // needed, installs, starts the MIDlet and finishes this activity. On failure it toasts and
        // also finishes.
        if (activity == null || game == null) return;
        if (!RenvorioAuth.isLoggedIn(activity)) {
            toast(activity, "请先在 App 内登录后再从网页启动");
            try {
                Intent i = new Intent();
                i.setClassName(activity, "com.renvorio.mrp.RenvorioHallActivity");
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(i);
            } catch (Throwable ignored) {
            }
            return;
        }
        final Handler ui = new Handler(Looper.getMainLooper());
        final String id = game.optString("id", "");
        final Dialog loading = RenvorioThemeUi.showDownload(activity, "乐匣jar", "准备中…");
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject g = game;
                try {
                    // Switched on before any API request made from this worker.
                    RenvorioApi.setJarMode(true);
                } catch (Throwable ignored) {
                }
                try {
                    if (id.length() > 0) {
                        try {
                            // Detail lookup failures are only logged; the original game object is
                            // used unchanged.
                            JSONObject d = RenvorioApi.gameDetail(id);
                            if (d != null) {
                                g = RenvorioApi.mergeDetail(game, d);
                                g.put("_renvorioKind", "jar");
                                g.put("id", id);
                            }
                        } catch (Throwable e) {
                            Log.w(TAG, "gameDetail: " + e.getMessage());
                        }
                    }
                    final String showName = displayName(g, id);
                    ui.post(new Runnable() {
                        @Override
                        public void run() {
                            RenvorioThemeUi.setMessage(loading, "准备下载「" + showName + "」…");
                        }
                    });
                    // The merged object is used for path resolution, so fields from the details
                    // response can change the chosen file.
                    final File jar = resolveJarFile(activity, g);
                    if (!jar.isFile() || jar.length() <= 64) {
                        if (id.length() == 0) throw new Exception("缺少游戏 ID");
                        downloadJar(activity, g, jar, new DownloadProgress() {
                            private int lastPct = -1;
                            private long lastUiAt = 0L;

                            @Override
                            public void onProgress(final long done, final long total) {
                                long now = System.currentTimeMillis();
                                int pct = total > 0L ? (int) (done * 100L / total) : -1;
                                boolean throttle = now - lastUiAt < 200L
                                        && (pct < 0 || pct == lastPct)
                                        && !(total > 0L && done >= total);
                                if (throttle) return;
                                lastUiAt = now;
                                lastPct = pct;
                                ui.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        RenvorioThemeUi.setDownloadProgress(loading, done, total);
                                    }
                                });
                            }
                        });
                    }
                    ui.post(new Runnable() {
                        @Override
                        public void run() {
                            RenvorioThemeUi.setMessage(loading, "安装「" + showName + "」…");
                        }
                    });
                    // Same id scheme as rememberJar: the game id, else "jar:" plus the file name.
                    final String dlId = id.length() > 0 ? id : "jar:" + jar.getName();
                    RenvorioDlIndex.remember(activity, dlId, jar, g);
                    ensureEngine(activity, loading);
                    final InstallInfo info = silentInstallWithRetry(activity, jar, 3);
                    if (info == null || !isMidletReady(info.path)) {
                        throw new Exception("安装失败");
                    }
                    // Storing the display name in g lets rememberMidlet record it in place of an
                    // id-like name.
                    if (showName != null && showName.length() > 0) {
                        g.put("name", showName);
                    }
                    RenvorioDlIndex.rememberMidlet(activity, g, jar, info.title, info.path);
                    ensureDefaultConfig(info.path);
                    final JSONObject finalMeta = g;
                    ui.post(new Runnable() {
                        @Override
                        public void run() {
                            RenvorioThemeUi.dismiss(loading);
                            try {
                                // The launch label prefers the catalog display name over the
                                // engine's title, and uses the title only when displayName finds
                                // nothing.
                                String midletLabel = info.title;
                                String nm = displayName(finalMeta, "");
                                if (nm.length() > 0) {
                                    midletLabel = nm;
                                }
                                startMidlet(activity, midletLabel, info.path);
                            } catch (Exception e) {
                                toast(activity, e.getMessage() != null
                                        ? RenvorioUiHelper.userMessage(e) : "无法启动");
                                return;
                            }
                            try {
                                // The page finishes only after the MIDlet activity has been
                                // started; a start error returns early and leaves it open.
                                activity.finish();
                            } catch (Throwable ignored) {
                            }
                        }
                    });
                } catch (final Exception e) {
                    ui.post(new Runnable() {
                        @Override
                        public void run() {
                            RenvorioThemeUi.dismiss(loading);
                            Log.e(TAG, "installThenPlay failed", e);
                            toast(activity, e.getMessage() != null
                                    ? RenvorioUiHelper.userMessage(e) : "安装失败");
                            try {
                                activity.finish();
                            } catch (Throwable ignored) {
                            }
                        }
                    });
                }
            }
        }, "renvorio-jar-web").start();
    }

    /**
     * Prefers a name that is non-blank, not equal to the id and not starting with "builtin_"; then
     * the title; then the fallback. Example: name "builtin_7" with no title returns fallbackId.
     */
    private static String displayName(JSONObject g, String fallbackId) {
        if (g != null) {
            String nm = g.optString("name", "").trim();
            if (nm.length() > 0 && !nm.equals(g.optString("id", ""))
                    && !nm.startsWith("builtin_")) {
                return nm;
            }
            String title = g.optString("title", "").trim();
            if (title.length() > 0) return title;
        }
        return fallbackId != null ? fallbackId : "";
    }

    /**
     * Calls silentInstall up to attempts times and accepts the first result whose path is ready;
     * throws the last error, or a generic one when attempts is 0 or less.
     */
    private static InstallInfo silentInstallWithRetry(Context ctx, File jarFile, int attempts) throws Exception {
        Exception last = null;
        for (int i = 0; i < attempts; i++) {
            try {
                if (i > 0) {
                    try {
                        // Waits 500·i ms before attempt i: with 3 attempts that is no wait, then
                        // 500 ms, then 1000 ms, and the engine is re-initialised before each
                        // retry.
                        Thread.sleep(500L * i);
                    } catch (InterruptedException ignored) {
                    }
                    ensureEngine(ctx);
                }
                InstallInfo info = silentInstall(ctx, jarFile);
                if (info != null && isMidletReady(info.path)) return info;
                last = new Exception("安装返回无效");
            } catch (Exception e) {
                last = e;
                Log.w(TAG, "silentInstall try " + (i + 1) + ": " + e.getMessage());
            }
        }
        // An invalid result also counts as an error, so callers always see the reason from the
        // final attempt.
        if (last != null) throw last;
        throw new Exception("安装失败");
    }

    /**
     * Merges the game's midletPath and midletName with the index entry for its id, falling back to
     * names for the title. A ready path returns at once; otherwise the engine database is searched
     * by title, and a hit is written back to the index.
     */
    private static InstallInfo resolveInstallInfo(Context ctx, JSONObject game) {
        String id = game.optString("id", "");
        String path = game.optString("midletPath", "");
        String title = game.optString("midletName", "");
        if (id.length() > 0) {
            JSONObject cached = RenvorioDlIndex.read(ctx).optJSONObject(id);
            if (cached != null) {
                if (path.length() == 0) path = cached.optString("midletPath", "");
                if (title.length() == 0) title = cached.optString("midletName", "");
                if (title.length() == 0) title = cached.optString("name", "");
            }
        }
        // The title still matters when the path is stale, because it is the only key used for the
        // database search.
        if (title.length() == 0) title = game.optString("name", "");
        if (isMidletReady(path)) {
            return new InstallInfo(title, path);
        }
        // Title matches are exact; a renamed or differently cased title finds nothing.
        InstallInfo byTitle = findInstalledByTitle(ctx, title);
        if (byTitle != null) {
            try {
                File jar = null;
                if (ctx instanceof Activity) {
                    jar = resolveJarFile((Activity) ctx, game);
                } else {
                    String lp = game.optString("localPath", "");
                    if (lp.length() > 0) jar = new File(lp);
                }
                // resolveJarFile can return a path that does not exist yet, so the result is
                // recorded only when a real JAR backs it.
                if (jar != null && jar.isFile()) {
                    RenvorioDlIndex.rememberMidlet(ctx, game, jar, byTitle.title, byTitle.path);
                }
            } catch (Throwable ignored) {
            }
            return byTitle;
        }
        return null;
    }

    /**
     * 按引擎 DB 中的标题查找已安装且可用的 MIDlet。
     */
    private static InstallInfo findInstalledByTitle(Context ctx, String title) {
        // Blocks while loading the engine's app list, so it must run off the main thread. Returns
        // null on any error.
        if (title == null || title.length() == 0) return null;
        try {
            ensureEngine(ctx);
            Application app = (Application) ctx.getApplicationContext();
            Class<?> appListModel = Class.forName("ru.playsoftware.j2meloader.applist.AppListModel");
            Object model = appListModel.getConstructor(Application.class).newInstance(app);
            Object repo = appListModel.getMethod("getAppRepository").invoke(model);
            try {
                repo.getClass().getMethod("onWorkDirReady").invoke(repo);
            } catch (Throwable ignored) {
            }
            Object single = null;
            Object raw = null;
            try {
                single = repo.getClass().getMethod("getAll").invoke(repo);
                raw = single.getClass().getMethod("blockingFirst").invoke(single);
            } catch (Throwable e) {
                Log.w(TAG, "getAll.blockingFirst: " + e.getMessage());
            }
            if (!(raw instanceof List)) return null;
            List<?> list = (List<?>) raw;
            for (int i = 0; i < list.size(); i++) {
                Object ai = list.get(i);
                if (ai == null) continue;
                String aiTitle = String.valueOf(ai.getClass().getMethod("getTitle").invoke(ai));
                // Items with the right title but no converted.dex are skipped, and the first ready
                // one wins.
                if (!title.equals(aiTitle)) continue;
                String pathExt = String.valueOf(ai.getClass().getMethod("getPathExt").invoke(ai));
                if (isMidletReady(pathExt)) {
                    return new InstallInfo(aiTitle, pathExt);
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "findInstalledByTitle: " + t.getMessage());
        }
        return null;
    }

    /**
     * A MIDlet is usable only when its path is a directory containing a non-empty converted.dex;
     * null, empty or missing paths give false.
     */
    static boolean isMidletReady(String path) {
        if (path == null || path.length() == 0) return false;
        File dir = new File(path);
        if (!dir.isDirectory()) return false;
        File dex = new File(dir, "converted.dex");
        return dex.isFile() && dex.length() > 0;
    }

    private static void rememberJar(Activity activity, JSONObject game, File jar) {
        try {
            // The game is copied through its JSON text, so adding "_renvorioKind" does not change
            // the caller's object; errors are swallowed and the file just stays unindexed.
            JSONObject meta = game != null ? new JSONObject(game.toString()) : new JSONObject();
            meta.put("_renvorioKind", "jar");
            String id = meta.optString("id", "");
            if (id.length() == 0) id = "jar:" + jar.getName();
            RenvorioDlIndex.remember(activity, id, jar, meta);
        } catch (Exception ignored) {
        }
    }

    private static void toast(Activity activity, String msg) {
        // Toast.makeText needs a thread with a Looper, which is why every worker path posts to ui
        // before calling this.
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }
}
