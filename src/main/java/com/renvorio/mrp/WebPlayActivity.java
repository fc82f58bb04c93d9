/*
 * Handles a web link that carries a game id and an optional file name, and either hands a JAR
 * entry to RenvorioJarLauncher or finds, imports or downloads an MRP file and runs it in the
 * emulator. onCreate and onNewIntent post handle on the main thread, and handle parses the URI and
 * picks startJarPlay or startPlay. startPlay checks local storage through findLocal, can poll for
 * an import, and otherwise falls back to downloadAndRun on a worker thread; every path ends in
 * launchMrp, fail or openApp. launchMrp copies the file to extern/start.mrp under the engine work
 * directory and, through reflection on com.ralnorio.core classes, either hot-swaps a running
 * engine or cold-starts it. The handled and launching flags, the shared dialog and pendingSyncId
 * are main-thread state that keep one link from launching twice.
 */
package com.renvorio.mrp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * 网页 intent://…/play?id=&file= 入口。
 */
public class WebPlayActivity extends Activity {
    private static final String TAG = "RenvorioWebPlay";

    /**
     * Main-looper handler: worker threads post dialog updates through it, and hotSwapAndStart uses
     * it for its timed polling.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Loading dialog shared by every step; showLoading replaces it and dismiss sets it back to
     * null.
     */
    private Dialog dialog;
    /**
     * Set once the current intent has been passed to handle; onNewIntent clears it so that a new
     * link is processed.
     */
    private boolean handled;
    /**
     * True from the start of a launch until it fails; handle and launchMrp return early while it
     * is set, so a second link or a second found file cannot start another launch.
     */
    private boolean launching;
    /**
     * Game id from the last startPlay, used by launchMrp to record the launched file in the
     * download index.
     */
    private String pendingSyncId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host view is set first and the intent is handled in a posted task, so handling runs
        // after onCreate returns; the handled check stops a task posted by onNewIntent from
        // handling the same intent again.
        ensureHostUi();
        ui.post(new Runnable() {
            @Override public void run() {
                if (handled) return;
                handled = true;
                handle(getIntent());
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Needed because the posted task reads getIntent(), and startPlay later reads the hint
        // query values from it as well.
        setIntent(intent);
        handled = false;
        ui.post(new Runnable() {
            @Override public void run() {
                if (handled) return;
                handled = true;
                handle(getIntent());
            }
        });
    }

    private void ensureHostUi() {
        // Gives the activity a plain full-screen colored container behind the loading dialog;
        // failures are ignored because nothing else depends on this view.
        try {
            FrameLayout root = new FrameLayout(this);
            root.setBackgroundColor(0xE6001A33);
            setContentView(root);
        } catch (Throwable ignore) {}
    }

    private void showLoading(final String msg) {
        try {
            if (isFinishing()) return;
            // isDestroyed exists only from API 17, hence the version check; no dialog is shown
            // once the activity is finishing or destroyed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) return;
        } catch (Throwable ignore) {}
        // Closes any earlier dialog so only one is on screen.
        dismiss();
        dialog = RenvorioThemeUi.showLoading(this, "乐匣mrp", msg != null ? msg : "准备中…");
    }

    private void handle(Intent intent) {
        // Example: .../play?id=123&file=abc_game.mrp gives id 123 and an MRP play; .../play/123
        // with no id parameter takes 123 from the last path segment, while a bare .../play or
        // .../open yields no id and sends the user to the app.
        if (launching) return;
        Uri data = intent != null ? intent.getData() : null;
        String id = null;
        String file = null;
        String kind = null;
        if (data != null) {
            id = data.getQueryParameter("id");
            file = data.getQueryParameter("file");
            kind = data.getQueryParameter("kind");
            if ((id == null || id.length() == 0) && data.getLastPathSegment() != null) {
                String last = data.getLastPathSegment();
                if (!"play".equals(last) && !"open".equals(last)) id = last;
            }
        }
        if (id == null || id.length() == 0) {
            toast("缺少游戏参数");
            openApp();
            return;
        }
        // kind=jar (any case) or a file ending in .jar selects the JAR path, but a file ending in
        // .mrp always wins, so kind=jar&file=x.mrp still plays as MRP; a null kind is treated as
        // empty.
        boolean isJar = "jar".equalsIgnoreCase(kind == null ? "" : kind)
                || (file != null && file.toLowerCase().endsWith(".jar"));
        boolean isMrp = file != null && file.toLowerCase().endsWith(".mrp");
        if (isMrp) isJar = false;
        if (isJar) {
            startJarPlay(id.trim(), file != null ? file.trim() : "");
        } else {
            startPlay(id.trim(), file != null ? file.trim() : "");
        }
    }

    private void startJarPlay(final String id, final String fileName) {
        // Switches catalog and API to JAR mode and hands a minimal game JSON to installThenPlay;
        // launching stays true after a successful hand-off.
        launching = true;
        try {
            RenvorioCatalogMode.set(this, "jar");
            RenvorioApi.setJarMode(true);
        } catch (Throwable ignore) {}
        try {
            JSONObject g = new JSONObject();
            g.put("id", id);
            g.put("_renvorioKind", "jar");
            // Example: file=dir/Game gives Game.jar, and no file with id 42 gives 42.jar; getName
            // drops any path part.
            String name = fileName != null && fileName.length() > 0 ? fileName : (id + ".jar");
            name = new File(name).getName();
            if (!name.toLowerCase().endsWith(".jar")) name = name + ".jar";
            g.put("jarName", name);
            g.put("filename", name);
            RenvorioJarLauncher.installThenPlay(this, g);
        } catch (Exception e) {
            // Only an exception here resets launching and returns to the app.
            launching = false;
            toast(e.getMessage() != null ? e.getMessage() : "无法启动 JAR");
            openApp();
        }
    }

    // —— 缓存目录 ——
    private File primaryDir() {
        // Created on demand; it is the download target and is always placed first by searchDirs.
        File d = new File(Environment.getExternalStorageDirectory(), "mythroad/240x320");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    private List<File> searchDirs() {
        // Collects existing directories only, in priority order: fixed folders under external
        // storage, the public Downloads folder unless an equal path is already listed, then the
        // app-specific mythroad folders.
        List<File> dirs = new ArrayList<File>();
        File sd = Environment.getExternalStorageDirectory();
        String[] rels = {
            "mythroad/240x320",
            "mythroad/240x400",
            "mythroad/320x480",
            "mythroad/176x220",
            "mythroad",
            "ralnorio/mythroad/240x320",
            "ralnorio/mythroad",
            "Download",
            "Downloads",
            "download",
            "downloads"
        };
        for (int i = 0; i < rels.length; i++) {
            File d = new File(sd, rels[i]);
            if (d.isDirectory()) dirs.add(d);
        }
        try {
            File dl = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (dl != null && dl.isDirectory() && !dirs.contains(dl)) dirs.add(dl);
        } catch (Throwable ignore) {}
        // App 专属外部目录
        try {
            File ext = getExternalFilesDir(null);
            if (ext != null) {
                File a = new File(ext, "mythroad/240x320");
                File b = new File(ext, "mythroad");
                if (a.isDirectory()) dirs.add(a);
                if (b.isDirectory()) dirs.add(b);
            }
        } catch (Exception ignore) {}
        File pri = primaryDir();
        // Inserted at index 0 only when not already present, so the main folder is searched first
        // without appearing twice.
        if (!dirs.contains(pri)) dirs.add(0, pri);
        return dirs;
    }

    private void addName(Set<String> out, String name) {
        if (name == null) return;
        // Normalizes to a bare .mrp name and also adds the part after the last underscore.
        // Example: dir/abc_game.mrp adds abc_game.mrp and game.mrp; 42 adds 42.mrp; abc_.mrp adds
        // only itself because its suffix .mrp is just 4 characters.
        name = new File(name.trim()).getName().trim();
        if (name.length() == 0) return;
        if (!name.toLowerCase().endsWith(".mrp")) name = name + ".mrp";
        out.add(name);
        int underscore = name.lastIndexOf('_');
        if (underscore > 0 && underscore + 1 < name.length()) {
            String suffix = name.substring(underscore + 1);
            if (suffix.toLowerCase().endsWith(".mrp") && suffix.length() > 4) {
                out.add(suffix);
            }
        }
    }

    /** 候选文件名：URL 中的 file、id、id.mrp（含下划线后缀形式） */
    private Set<String> candidateNames(String gameId, String fileFromUrl) {
        // Insertion order puts the URL file names before the id-derived ones, and the set drops
        // duplicates, e.g. 42 and 42.mrp both normalize to 42.mrp.
        Set<String> names = new LinkedHashSet<String>();
        addName(names, fileFromUrl);
        addName(names, gameId);
        addName(names, gameId + ".mrp");
        return names;
    }

    private File findLocal(String gameId, String fileFromUrl) {
        // Search order: the download index entry (its localPath, then its file or jarName via
        // findInDirs), the engine work directory, every search directory with every candidate
        // name, and finally a loose name scan. Files of 64 bytes or fewer are ignored at every
        // step; null means nothing was found.
        try {
            if (gameId != null && gameId.length() > 0) {
                JSONObject index = RenvorioDlIndex.read(this);
                JSONObject entry = index.optJSONObject(gameId);
                if (entry != null) {
                    String localPath = entry.optString("localPath", "");
                    if (localPath.length() > 0) {
                        File f = new File(localPath);
                        if (f.isFile() && f.length() > 64) return f;
                    }
                    // The file key is preferred, with jarName used only when file is missing.
                    String fileName = entry.optString("file", entry.optString("jarName", ""));
                    if (fileName.length() > 0) {
                        File f = findInDirs(fileName);
                        if (f != null) return f;
                    }
                }
            }
        } catch (Throwable ignore) {}
        // 工作目录
        try {
            // Exceptions from the index or work-dir lookup are swallowed so the directory search
            // below still runs.
            File root = RenvorioMrpLauncher.workDir(this);
            File f = findInDir(root, gameId, fileFromUrl);
            if (f != null) return f;
        } catch (Throwable ignore) {}
        Set<String> names = candidateNames(gameId, fileFromUrl);
        List<File> dirs = searchDirs();
        for (int d = 0; d < dirs.size(); d++) {
            File dir = dirs.get(d);
            for (String name : names) {
                File f = new File(dir, name);
                if (f.isFile() && f.length() > 64) return f;
            }
        }
        // Loose match: any .mrp whose name contains the id, e.g. id 1234 matches pack_1234_v2.mrp;
        // ids shorter than 4 characters skip this scan.
        if (gameId != null && gameId.length() >= 4) {
            for (int d = 0; d < dirs.size(); d++) {
                File[] list = dirs.get(d).listFiles();
                if (list == null) continue;
                for (int i = 0; i < list.length; i++) {
                    File f = list[i];
                    String n = f.getName();
                    if (f.isFile() && n.toLowerCase().endsWith(".mrp") && n.contains(gameId)
                            && f.length() > 64) return f;
                }
            }
        }
        return null;
    }

    private File findInDirs(String name) {
        // Exact-name lookup in the work directory, then in each search directory in order.
        if (name == null || name.length() == 0) return null;
        try {
            File wd = RenvorioMrpLauncher.workDir(this);
            File f = new File(wd, name);
            if (f.isFile() && f.length() > 64) return f;
        } catch (Throwable ignore) {}
        List<File> dirs = searchDirs();
        for (int d = 0; d < dirs.size(); d++) {
            File f = new File(dirs.get(d), name);
            if (f.isFile() && f.length() > 64) return f;
        }
        return null;
    }

    private File findInDir(File dir, String gameId, String fileFromUrl) {
        // Tries the candidate names only inside the given directory; a missing or non-directory
        // argument gives null.
        if (dir == null || !dir.isDirectory()) return null;
        Set<String> names = candidateNames(gameId, fileFromUrl);
        for (String name : names) {
            File f = new File(dir, name);
            if (f.isFile() && f.length() > 64) return f;
        }
        return null;
    }

    private void startPlay(final String gameId, final String fileFromUrl) {
        // Recorded before any lookup so every later launchMrp call syncs the index under this id.
        pendingSyncId = gameId;
        try {
            RenvorioCatalogMode.set(this, "mrp");
            RenvorioApi.setJarMode(false);
        } catch (Throwable ignore) {}

        File found = findLocal(gameId, fileFromUrl);
        // A local hit launches at once; nothing is downloaded and no polling happens.
        if (found != null) {
            RenvorioDlIndex.syncFromWebPlay(this, gameId, found);
            toast("本地已有，直接启动");
            launchMrp(found);
            return;
        }

        boolean noDownload = false;
        try {
            Uri data = getIntent() != null ? getIntent().getData() : null;
            if (data != null) {
                String hint = data.getQueryParameter("hint");
                // import is read only when hint is absent; values dl, true (any case) or exactly 1
                // choose to wait for an import instead of downloading.
                if (hint == null) hint = data.getQueryParameter("import");
                noDownload = "dl".equalsIgnoreCase(hint) || "1".equals(hint)
                        || "true".equalsIgnoreCase(hint);
            }
        } catch (Throwable ignore) {}

        if (noDownload) {
            waitImportThenPlay(gameId, fileFromUrl);
            return;
        }

        downloadAndRun(gameId, fileFromUrl);
    }

    private void waitImportThenPlay(final String gameId, final String fileFromUrl) {
        // Polls findLocal on a background thread up to 40 times at 250 ms intervals, about 10
        // seconds, then on the UI thread launches the file or falls back to downloadAndRun.
        showLoading("正在导入…");
        new Thread(new Runnable() {
            @Override public void run() {
                File found = null;
                for (int i = 0; i < 40; i++) {
                    found = findLocal(gameId, fileFromUrl);
                    if (found != null) break;
                    try { Thread.sleep(250); } catch (InterruptedException ignore) {}
                }
                final File done = found;
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        if (done != null) {
                            RenvorioThemeUi.setMessage(dialog, "正在启动…");
                            RenvorioDlIndex.syncFromWebPlay(WebPlayActivity.this, gameId, done);
                            launchMrp(done);
                        } else {
                            downloadAndRun(gameId, fileFromUrl);
                        }
                    }
                });
            }
        }).start();
    }

    private String preferName(String gameId, String fileFromUrl) {
        // Example: file abc_game.mrp gives game.mrp, file game gives game.mrp, and an empty file
        // with id 42 gives 42.mrp.
        if (fileFromUrl == null || fileFromUrl.length() == 0) return new File(gameId + ".mrp").getName();
        String base = new File(fileFromUrl).getName();
        int underscore = base.lastIndexOf('_');
        if (underscore > 0 && underscore + 1 < base.length()) {
            String suffix = base.substring(underscore + 1);
            if (suffix.toLowerCase().endsWith(".mrp") && suffix.length() > 4) return suffix;
        }
        if (!base.toLowerCase().endsWith(".mrp")) base = base + ".mrp";
        return base;
    }

    private void downloadAndRun(final String gameId, final String fileFromUrl) {
        // Runs on the web-play-dl thread: rechecks local copies, requires a stored session, picks
        // the name from Content-Disposition or preferName, streams into a .part file with
        // progress, renames it, keeps an id-named copy and launches. Failures go through fail,
        // which posts back to the main thread.
        final File dir = primaryDir();
        final String save = preferName(gameId, fileFromUrl);
        showLoading("准备中…");

        new Thread(new Runnable() {
            @Override public void run() {
                File found = findLocal(gameId, fileFromUrl);
                // A file found now is launched without any network request.
                if (found != null) {
                    launchMrp(found);
                    return;
                }
                HttpURLConnection conn = null;
                try {
                    String url = "https://renvorio.example/mrp/api/games/" + URLEncoder.encode(gameId, "UTF-8") + "/download";
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    // Connect timeout is 20 seconds and read timeout 120 seconds.
                    conn.setConnectTimeout(20000);
                    conn.setReadTimeout(120000);
                    conn.setInstanceFollowRedirects(true);
                    conn.setRequestProperty("User-Agent", "Mrphall-WebPlay/1.0");
                    String session = RenvorioAuth.getSession(WebPlayActivity.this);
                    // HttpURLConnection sends nothing until getResponseCode, so returning here for
                    // a missing session makes no request.
                    if (session == null || session.length() == 0) {
                        fail("请先打开乐匣mrp并登录账号后再从网页启动");
                        return;
                    }
                    conn.setRequestProperty("X-User-Session", session);
                    int code = conn.getResponseCode();
                    // A 401 gets its own message asking the user to sign in again; any other
                    // non-200 code reports the number.
                    if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        fail("登录已失效，请在 App 内重新登录");
                        return;
                    }
                    if (code != HttpURLConnection.HTTP_OK) {
                        fail("下载失败 HTTP " + code);
                        return;
                    }
                    ui.post(new Runnable() {
                        @Override public void run() {
                            RenvorioThemeUi.setMessage(dialog, "正在下载并启动…");
                        }
                    });

                    String filename = save;
                    String cd = conn.getHeaderField("Content-Disposition");
                    if (cd != null && cd.contains("filename=")) {
                        // Takes everything after filename= to the end of the header, strips quotes
                        // and URL-decodes it; e.g. attachment; filename="abc_game.mrp" gives
                        // abc_game.mrp.
                        filename = cd.substring(cd.indexOf("filename=") + 9).replace("\"", "").trim();
                        try {
                            filename = URLDecoder.decode(filename, "UTF-8");
                        } catch (Exception ignore) {}
                        // 只保留文件名部分，避免写出目标目录
                        filename = new File(filename).getName();
                    }
                    // Same underscore rule as addName and preferName, so the saved name is one
                    // that findLocal tries later.
                    int underscore = filename.lastIndexOf('_');
                    if (underscore > 0 && underscore + 1 < filename.length()) {
                        String suffix = filename.substring(underscore + 1);
                        if (suffix.toLowerCase().endsWith(".mrp") && suffix.length() > 4) {
                            filename = suffix;
                        }
                    }
                    if (!filename.toLowerCase().endsWith(".mrp")) filename = filename + ".mrp";
                    File out = new File(dir, filename);
                    // An existing file over 64 bytes is launched without reading the response
                    // body.
                    if (out.isFile() && out.length() > 64) {
                        launchMrp(out);
                        return;
                    }

                    // Writing to a .part file means the final name appears only after the whole
                    // body has been written.
                    File part = new File(dir, filename + ".part");
                    InputStream in = conn.getInputStream();
                    FileOutputStream partOut = null;
                    try {
                        partOut = new FileOutputStream(part);
                        byte[] buf = new byte[8192];
                        // getContentLength is -1 when the length is unknown, and then no progress
                        // is shown.
                        long total = conn.getContentLength();
                        long downloaded = 0;
                        int lastPct = -1;
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            partOut.write(buf, 0, n);
                            downloaded += n;
                            if (total > 0) {
                                // Example: 40960 of 81920 bytes gives 50; an update is posted only
                                // when the value changes and is a multiple of 5.
                                final int pct = (int) (downloaded * 100 / total);
                                if (pct != lastPct && pct % 5 == 0) {
                                    lastPct = pct;
                                    ui.post(new Runnable() {
                                        @Override public void run() {
                                            // The dialog may already be dismissed or replaced by
                                            // the time this runs.
                                            if (dialog != null && dialog.isShowing()) {
                                                RenvorioThemeUi.setMessage(dialog, "下载中 " + pct + "%");
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    } finally {
                        if (partOut != null) partOut.close();
                        in.close();
                    }

                    // Removes any stale target so renameTo can succeed; if the rename still fails,
                    // the .part file itself is launched.
                    if (out.exists()) out.delete();
                    if (!part.renameTo(out)) out = part;
                    try {
                        // Also keeps a copy named after the id, e.g. id 42 saved as game.mrp also
                        // gets 42.mrp in the same folder; this is skipped when that file already
                        // exists with the same length, and copy errors are ignored.
                        String storeName = gameId.endsWith(".mrp") ? gameId : (gameId + ".mrp");
                        File canon = new File(dir, new File(storeName).getName());
                        if (!canon.getAbsolutePath().equals(out.getAbsolutePath())) {
                            if (!canon.exists() || canon.length() != out.length()) {
                                copyFile(out, canon);
                            }
                        }
                    } catch (Exception ignore) {}
                    launchMrp(out);
                } catch (Exception e) {
                    fail(e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
                } finally {
                    if (conn != null) conn.disconnect();
                }
            }
        }, "web-play-dl").start();
    }

    private static void copyFile(File src, File dst) throws Exception {
        // Byte copy in 8 KB blocks that overwrites dst.
        InputStream in = new FileInputStream(src);
        FileOutputStream out = new FileOutputStream(dst);
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) > 0) out.write(b, 0, n);
        out.close();
        in.close();
    }

    /* —— Emulator 直连 —— */

    private File resolveWorkDir() {
        // 优先使用 EmuPath.getFullPath() 根目录
        try {
            // Looks up the engine's EmuPath singleton by reflection; any failure, including a
            // missing class, is logged and falls through to the storage folders.
            Class<?> ep = Class.forName("com.ralnorio.core.EmuPath");
            Object inst = ep.getMethod("getInstance").invoke(null);
            Object root = ep.getMethod("getFullPath").invoke(inst);
            String path = root != null ? String.valueOf(root) : null;
            if (path != null) {
                File d = new File(path);
                if (!d.exists()) d.mkdirs();
                return d;
            }
        } catch (Throwable e) {
            Log.w(TAG, "EmuPath: " + e);
        }
        // Fallback: the first existing folder of three, otherwise mythroad/240x320 is created.
        File sd = Environment.getExternalStorageDirectory();
        String[] rels = {"mythroad/240x320", "mythroad", "ralnorio/mythroad/240x320"};
        for (int i = 0; i < rels.length; i++) {
            File d = new File(sd, rels[i]);
            if (d.isDirectory()) return d;
        }
        File d = new File(sd, "mythroad/240x320");
        d.mkdirs();
        return d;
    }

    private File copyToExternStart(File src) throws Exception {
        // Every launch replaces extern/start.mrp under the work directory with a copy of the
        // chosen file; both hot swap and cold start load that fixed relative path, not the
        // original file.
        File wd = resolveWorkDir();
        File ext = new File(wd, "extern");
        if (!ext.exists()) ext.mkdirs();
        File start = new File(ext, "start.mrp");
        if (start.exists()) start.delete();
        copyFile(src, start);
        Log.i(TAG, "copied " + start.getAbsolutePath() + " size=" + start.length());
        return start;
    }

    private void setHotSwap(boolean on) {
        // Static flag on RenvorioHotSwap that hotSwapAndStart sets before stopping the engine and
        // clears after the restart.
        RenvorioHotSwap.enabled = on;
        Log.i(TAG, "RenvorioHotSwap.enabled=" + on);
    }

    private Object getEmulatorInstance() {
        try {
            // Reads the static instance field reflectively; null on any failure, which makes
            // launchMrp cold-start.
            Class<?> emu = Class.forName("com.ralnorio.core.Emulator");
            Field fInst = emu.getDeclaredField("instance");
            fInst.setAccessible(true);
            return fInst.get(null);
        } catch (Throwable e) {
            return null;
        }
    }

    private boolean isRunning(Object emu) {
        try {
            Object r = emu.getClass().getMethod("isRunning").invoke(emu);
            // Anything other than Boolean.TRUE, including a reflection failure, counts as not
            // running.
            return Boolean.TRUE.equals(r);
        } catch (Throwable ignore) {}
        return false;
    }

    private void setRunningFalse(Object emu) {
        try {
            // Forces the private running field to false before the restart.
            Field f = emu.getClass().getDeclaredField("running");
            f.setAccessible(true);
            f.setBoolean(emu, false);
        } catch (Throwable e) {
            Log.w(TAG, "setRunningFalse: " + e);
        }
    }

    private Object newMrpFile() throws Exception {
        Class<?> mrpCls = Class.forName("com.ralnorio.core.MrpFile");
        // Builds the MrpFile model with a fixed label string through its String constructor.
        return mrpCls.getConstructor(String.class).newInstance("运行mrp");
    }

    private void bringEmulatorToFront() {
        try {
            Intent i = new Intent();
            i.setClassName(this, "com.ralnorio.app.EmulatorActivity");
            // REORDER_TO_FRONT with SINGLE_TOP brings an existing emulator activity forward
            // instead of stacking a new one.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(i);
        } catch (Exception e) {
            Log.w(TAG, "bringEmulatorToFront: " + e);
        }
    }

    /** 引擎运行中：setHotSwap(true) + stop() 轮询 + setRunMrp + start */
    private void hotSwapAndStart(final Object emu, final Object mrpModel) {
        setHotSwap(true);
        try {
            emu.getClass().getMethod("stop").invoke(emu);
        } catch (Throwable e) {
            Log.w(TAG, "stop: " + e);
        }
        // A one-element array gives the Runnable a mutable counter. The first check runs 120 ms
        // after stop, then every 80 ms while the engine still reports running; after 25 tries,
        // about 2 seconds, it proceeds anyway and forces running false.
        final int[] tries = new int[] {0};
        Runnable retry = new Runnable() {
            @Override public void run() {
                tries[0]++;
                if (isRunning(emu) && tries[0] < 25) {
                    ui.postDelayed(this, 80);
                    return;
                }
                try {
                    setRunningFalse(emu);
                    Class<?> mrpCls = Class.forName("com.ralnorio.core.MrpFile");
                    Method setRun = emu.getClass().getMethod("setRunMrp", String.class, mrpCls);
                    // The engine is pointed at extern/start.mrp with the new model before start is
                    // invoked.
                    setRun.invoke(emu, "extern/start.mrp", mrpModel);
                    emu.getClass().getMethod("start").invoke(emu);
                    Log.i(TAG, "hotSwap start() ok tries=" + tries[0]);
                    bringEmulatorToFront();
                    toast("已启动");
                } catch (Throwable e) {
                    // On failure the flag is cleared and Emulator.startMrp is tried instead.
                    Log.e(TAG, "hotSwap start failed", e);
                    setHotSwap(false);
                    tryColdStart(mrpModel);
                    return;
                }
                // The flag is cleared 1.5 seconds after a successful start; this still runs after
                // finish because it is posted on the main-looper handler.
                ui.postDelayed(new Runnable() {
                    @Override public void run() { setHotSwap(false); }
                }, 1500);
                finish();
            }
        };
        ui.postDelayed(retry, 120);
    }

    private void tryColdStart(Object mrpModel) {
        // Calls the static Emulator.startMrp with the application context, then closes the dialog
        // and this activity after 500 ms; on failure it resets launching and returns to the app.
        try {
            Class<?> emuCls = Class.forName("com.ralnorio.core.Emulator");
            Class<?> mrpCls = Class.forName("com.ralnorio.core.MrpFile");
            Method startMrp = emuCls.getMethod("startMrp", Context.class,
                    String.class, mrpCls);
            startMrp.invoke(null, getApplicationContext(), "extern/start.mrp", mrpModel);
            bringEmulatorToFront();
            ui.postDelayed(new Runnable() {
                @Override public void run() {
                    dismiss();
                    try {
                        if (!isFinishing()) finish();
                    } catch (Throwable ignore) {}
                }
            }, 500);
        } catch (Throwable e) {
            launching = false;
            toast("启动失败: " + e.getMessage());
            openApp();
        }
    }

    private void launchMrp(final File mrp) {
        // Posted to the main thread so worker threads can call it; the launching check lets only
        // the first call act. It records the file in the index, copies it to extern/start.mrp, and
        // hot-swaps when an engine instance exists and is running or still holds its activity,
        // otherwise cold-starts.
        ui.post(new Runnable() {
            @Override public void run() {
                if (launching) return;
                launching = true;
                RenvorioThemeUi.setMessage(dialog, "正在启动…");
                try {
                    if (pendingSyncId != null && pendingSyncId.length() > 0 && mrp != null) {
                        RenvorioDlIndex.syncFromWebPlay(WebPlayActivity.this, pendingSyncId, mrp);
                    }
                    copyToExternStart(mrp);
                    Object mrpModel = newMrpFile();
                    Object emu = getEmulatorInstance();
                    // An instance that is stopped but still has its activity is also hot-swapped
                    // rather than cold-started.
                    if (emu != null && (isRunning(emu) || hasEmulatorActivity(emu))) {
                        dismiss();
                        hotSwapAndStart(emu, mrpModel);
                    } else {
                        tryColdStart(mrpModel);
                    }
                } catch (Exception e) {
                    launching = false;
                    Log.e(TAG, "launchMrp", e);
                    dismiss();
                    toast("启动失败: " + e.getMessage());
                    openApp();
                }
            }
        });
    }

    private boolean hasEmulatorActivity(Object emu) {
        try {
            // True only when the private emulatorActivity field can be read and is non-null.
            Field fEmu = emu.getClass().getDeclaredField("emulatorActivity");
            fEmu.setAccessible(true);
            return fEmu.get(emu) != null;
        } catch (Throwable ignore) {}
        return false;
    }

    private void fail(final String msg) {
        // Safe to call from any thread: it posts dismiss, toast and openApp to the main thread.
        ui.post(new Runnable() {
            @Override public void run() {
                dismiss();
                toast(msg);
                openApp();
            }
        });
    }

    private void openApp() {
        try {
            // Opens SplashActivity with CLEAR_TOP, and finishes this activity even if
            // startActivity throws.
            Intent i = new Intent();
            i.setClassName(this, "com.renvorio.mrp.SplashActivity");
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        } catch (Exception ignore) {}
        finish();
    }

    private void dismiss() {
        // Clears the field after dismissing, so later steps see no dialog.
        RenvorioThemeUi.dismiss(dialog);
        dialog = null;
    }

    private void toast(String m) {
        // Every caller is on the main thread; worker threads reach it only through fail.
        Toast.makeText(this, m, Toast.LENGTH_SHORT).show();
    }
}
