/*
 * Downloads an FC ROM into the app's private "fc-roms" folder when needed and opens
 * RenvorioFcPlayActivity with it. launch first passes through the login gate, and launchLoggedIn
 * then does the work on a background thread. That thread resolves or downloads the ROM, caches the
 * pad layout, ensures the plugin, merges official cheats, and finally posts back to the main
 * looper to start the player. resolveLocalRom and downloadRom share one naming rule: use the
 * game's "filename" only if it has a ROM extension and stays inside the folder, otherwise use
 * "id.nes". Download and plugin progress reach the dialog through ProgressCb callbacks that call
 * post.
 */
package com.renvorio.mrp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 游戏库 FC：下载 ROM 并启动原生播放器。
 */
public final class RenvorioFcLauncher {
    private RenvorioFcLauncher() {}

    /**
     * Returns the ROM folder under the app's files dir, creating it on demand; every ROM path in
     * this class is resolved against it.
     */
    public static File romDir(Activity a) {
        File d = new File(a.getApplicationContext().getFilesDir(), "fc-roms");
        if (!d.exists()) {
            d.mkdirs();
        }
        return d;
    }

    /**
     * A null activity or game gives false. Otherwise it is true if the download index records the
     * id, or if resolveLocalRom finds a usable file.
     */
    public static boolean isInstalled(Activity a, JSONObject game) {
        if (a == null || game == null) {
            return false;
        }
        String id = game.optString("id", "");
        if (id.length() > 0 && RenvorioDlIndex.has(a, id)) {
            return true;
        }
        return resolveLocalRom(a, game) != null;
    }

    public static void launch(final Activity a, final JSONObject game, final boolean forceRedownload) {
        if (a == null || game == null) {
            return;
        }
        // launchLoggedIn goes to RenvorioAuth.requireLoginThen as the runnable, together with the
        // login prompt text; a false result simply ends this method.
        if (!RenvorioAuth.requireLoginThen(a, "下载或启动 FC 需先登录账号", new Runnable() {
            @Override
            public void run() {
                launchLoggedIn(a, game, forceRedownload);
            }
        })) {
            return;
        }
    }

    /**
     * A missing id aborts before any dialog is shown. Network and file work runs on the
     * renvorio-fc-launch thread, and every UI change is posted to the main looper.
     */
    private static void launchLoggedIn(final Activity a, final JSONObject game, final boolean forceRedownload) {
        final String id = game.optString("id", "");
        // The display name falls back to the id, so {"id":"smb"} with no name shows "smb". The
        // "FC" fallback only applies to an empty id, which is rejected just below.
        final String name = game.optString("name", id.length() > 0 ? id : "FC");
        if (id.length() == 0) {
            toast(a, "无效游戏");
            return;
        }
        final Handler ui = new Handler(Looper.getMainLooper());
        final Dialog dlg = RenvorioThemeUi.showDownload(a, name, "准备…");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File rom = resolveLocalRom(a, game);
                    // Download when forced, when no local ROM resolves, or when the resolved file
                    // is under 16 bytes.
                    if (forceRedownload || rom == null || !rom.isFile() || rom.length() < 16) {
                        post(ui, dlg, "下载 ROM…", 0);
                        rom = downloadRom(a, game, new RenvorioFcPlugin.ProgressCb() {
                            @Override
                            public void onProgress(String s, int p) {
                                post(ui, dlg, s, p);
                            }
                        });
                    }

                    post(ui, dlg, "检查 FC 插件…", 0);
                    try {
                        // Pad layout fetch failures are swallowed, so launch continues without it.
                        RenvorioFcPadLayout.fetchAndCacheServerDefault(a);
                    } catch (Throwable ignored) {
                    }
                    // Not wrapped, so an exception from ensure reaches the outer catch and ends in
                    // the failure toast.
                    RenvorioFcPlugin.ensure(a, new RenvorioFcPlugin.ProgressCb() {
                        @Override
                        public void onProgress(String s, int p) {
                            post(ui, dlg, s, p);
                        }
                    });

                    try {
                        // Server detail wins when it returns non-null: its cheats are merged only
                        // if non-empty, and the game's own list is then not used. The game
                        // object's "cheats" are merged only when detail is null or gameDetail
                        // throws.
                        JSONObject detail = RenvorioApi.gameDetail(id);
                        if (detail != null) {
                            JSONArray official = detail.optJSONArray("cheats");
                            if (official != null && official.length() > 0) {
                                RenvorioFcCheatStore.mergeOfficial(a, id, official);
                            }
                        } else {
                            JSONArray official = game.optJSONArray("cheats");
                            if (official != null) {
                                RenvorioFcCheatStore.mergeOfficial(a, id, official);
                            }
                        }
                    } catch (Throwable ignored) {
                        try {
                            JSONArray official = game.optJSONArray("cheats");
                            if (official != null) {
                                RenvorioFcCheatStore.mergeOfficial(a, id, official);
                            }
                        } catch (Throwable ignored2) {
                        }
                    }

                    try {
                        // getDeclaredMethod finds only a method declared on the activity's exact
                        // runtime class, not an inherited one; if it is absent, the exception is
                        // swallowed and launch goes on.
                        Method m = a.getClass().getDeclaredMethod("rememberDownload", JSONObject.class, File.class);
                        m.setAccessible(true);
                        m.invoke(a, game, rom);
                    } catch (Throwable ignored) {
                    }

                    // The anonymous Runnable can only capture an effectively final variable, and
                    // rom is reassigned above.
                    final File romFinal = rom;
                    ui.post(new Runnable() {
                        @Override
                        public void run() {
                            RenvorioThemeUi.dismiss(dlg);
                            Intent i = new Intent(a, RenvorioFcPlayActivity.class);
                            i.putExtra("romPath", romFinal.getAbsolutePath());
                            i.putExtra("gameName", name);
                            i.putExtra("gameId", id);
                            a.startActivity(i);
                        }
                    });
                } catch (final Exception e) {
                    // Any Exception from the download or plugin step lands here. The dialog is
                    // dismissed and the message is built by launchFailToast, on the main thread.
                    ui.post(new Runnable() {
                        @Override
                        public void run() {
                            RenvorioThemeUi.dismiss(dlg);
                            toast(a, RenvorioUiHelper.launchFailToast("启动失败: ", e));
                        }
                    });
                }
            }
        }, "renvorio-fc-launch").start();
    }

    /**
     * Tries the declared filename, or id.nes if that name lacks a ROM extension or escapes the
     * folder. It then falls back to any ROM over 16 bytes starting with "id.", e.g. "smb.zip" for
     * id "smb" (not a leftover "smb.nes.part").
     */
    private static File resolveLocalRom(Activity a, JSONObject game) {
        String id = game.optString("id", "");
        String fn = game.optString("filename", id + ".nes");
        File dir = romDir(a);
        if (!hasRomExt(fn) || !isInsideDir(dir, new File(dir, fn))) {
            fn = id + ".nes";
        }
        File rom = new File(dir, fn);
        // Checked again because the fallback "id.nes" could itself escape the folder if the id
        // holds path segments.
        if (isInsideDir(dir, rom) && rom.isFile() && rom.length() > 16) {
            return rom;
        }
        // listFiles returns null when the folder can't be read; its order is unspecified, so with
        // several matches which file is returned is not defined.
        File[] files = romDir(a).listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && f.getName().startsWith(id + ".") && hasRomExt(f.getName()) && f.length() > 16) {
                    return f;
                }
            }
        }
        return null;
    }

    private static boolean hasRomExt(String fn) {
        // Case-insensitive suffix test, so "Game.NES" passes; null becomes "" and fails.
        String l = fn == null ? "" : fn.toLowerCase();
        return l.endsWith(".nes")
            || l.endsWith(".fds")
            || l.endsWith(".zip")
            || l.endsWith(".7z")
            || l.endsWith(".unf")
            || l.endsWith(".unif");
    }

    /**
     * Canonical paths resolve ".." and symlinks, so "../x.nes" is rejected. The trailing separator
     * stops a sibling like "fc-roms2/x" from matching the "fc-roms" prefix, and also makes the
     * folder itself count as outside. An IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File f) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return f.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Redirects are followed by hand, at most 6 hops, and the session header is set again on every
     * hop that stays on the first host and does not drop from https to plain http.
     */
    private static File downloadRom(Activity a, JSONObject game, RenvorioFcPlugin.ProgressCb p) throws Exception {
        String id = game.optString("id", "");
        String fn = game.optString("filename", id + ".nes");
        File dir = romDir(a);
        if (!hasRomExt(fn) || !isInsideDir(dir, new File(dir, fn))) {
            fn = id + ".nes";
        }
        File out = new File(dir, fn);
        if (!isInsideDir(dir, out)) {
            throw new Exception("无效游戏");
        }
        // With no URL from RenvorioApi, a per-id endpoint is used with the id URL-encoded. A
        // root-relative path is then prefixed with the server origin.
        String url = RenvorioApi.downloadUrl(game);
        if (url == null || url.length() == 0) {
            url = "https://renvorio-server.example/api/fc/download/" + URLEncoder.encode(id, "UTF-8");
        }
        if (url.startsWith("/")) {
            url = "https://renvorio-server.example" + url;
        }
        // The first URL is kept as the reference origin for deciding where the session header may
        // go.
        URL first = new URL(url);
        HttpURLConnection c = null;
        try {
            for (int redirect = 0; redirect < 6; redirect++) {
                // The previous hop's connection is closed before the next one opens; the finally
                // block closes the last one.
                if (c != null) {
                    try {
                        c.disconnect();
                    } catch (Exception ignored) {
                    }
                }
                URL u = new URL(url);
                c = (HttpURLConnection) u.openConnection();
                // Timeouts are in milliseconds: 20 s to connect, 180 s between reads.
                c.setConnectTimeout(20000);
                c.setReadTimeout(180000);
                // Redirects are handled by hand so the header rule below runs on every hop.
                c.setInstanceFollowRedirects(false);
                c.setRequestProperty("User-Agent", "RenvorioApp/FC");
                String sess = RenvorioAuth.getSession(a);
                // Starting from https on host A, a hop to http on A or to any other host gets no
                // session; a hop to https on A keeps it.
                boolean sameOrigin = u.getHost().equalsIgnoreCase(first.getHost())
                        && !("https".equals(first.getProtocol()) && "http".equals(u.getProtocol()));
                if (sameOrigin && sess != null && sess.length() > 0) {
                    c.setRequestProperty("X-User-Session", sess);
                }
                int code = c.getResponseCode();
                if (code == 401 || code == 403) {
                    throw new Exception("请先登录后再下载");
                }
                if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                    String loc = c.getHeaderField("Location");
                    if (loc == null || loc.length() == 0) {
                        throw new Exception("redirect empty");
                    }
                    // A Location starting with "/" is joined to the current URL's scheme and
                    // authority. Any other value replaces the URL as is.
                    if (loc.startsWith("/")) {
                        URI cur = URI.create(url);
                        url = cur.getScheme() + "://" + cur.getAuthority() + loc;
                    } else {
                        url = loc;
                    }
                    continue;
                }
                if (code != 200) {
                    throw new Exception("ROM HTTP " + code);
                }
                // getContentLength returns -1 when the length is unknown, and then no progress is
                // reported.
                long total = c.getContentLength();
                // Data goes to "<name>.part" first, so a download that fails midway leaves the
                // existing ROM untouched; the partial file is removed.
                File tmp = new File(out.getAbsolutePath() + ".part");
                try (InputStream in = c.getInputStream(); FileOutputStream fos = new FileOutputStream(tmp)) {
                    byte[] buf = new byte[8192];
                    long done = 0;
                    int lastPct = -1;
                    int read;
                    while ((read = in.read(buf)) > 0) {
                        fos.write(buf, 0, read);
                        done += read;
                        if (p != null && total > 0) {
                            // For 4096 of 40960 bytes, pct is 40960 ÷ 409600... i.e.
                            // 4096*100/40960 = 10. Only changes are reported, so at most 101
                            // callbacks for a correct length; values over 100 are dropped later in
                            // post.
                            int pct = (int) (done * 100 / total);
                            if (pct != lastPct) {
                                lastPct = pct;
                                p.onProgress("下载 ROM " + pct + "%", pct);
                            }
                        }
                    }
                } catch (Exception e) {
                    tmp.delete();
                    throw e;
                }
                // The old ROM is deleted first, since File.renameTo onto an existing target
                // behaves differently across platforms.
                if (out.exists()) {
                    out.delete();
                }
                if (!tmp.renameTo(out)) {
                    // When the rename fails, the part file is copied over and then deleted.
                    RenvorioMrpLauncher.copyFile(tmp, out);
                    tmp.delete();
                }
                return out;
            }
            // Reached only after six responses in a row were redirects.
            throw new Exception("ROM 重定向过多");
        } finally {
            if (c != null) {
                try {
                    c.disconnect();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Posts to the main thread, where only the percentage reaches the dialog. Values outside 0–100
     * are skipped, and exceptions from the update are swallowed.
     */
    private static void post(Handler h, final Dialog dlg, final String status, final int pct) {
        h.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (pct >= 0 && pct <= 100) {
                        RenvorioThemeUi.setDownloadProgress(dlg, pct, 100L);
                    }
                } catch (Throwable ignored) {
                }
            }
        });
    }

    private static void toast(Activity a, String s) {
        Toast.makeText(a, s, Toast.LENGTH_SHORT).show();
    }
}
