package com.renvorio.mrp;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

import org.json.JSONObject;

/// 以 ROM 接口为准的下载（使用 game.id / game.filename）。
public final class RenvorioRomDownload {

    /**
     * Exactly one of these runs per start call. Validation failures in start are reported at once
     * on the caller's thread; everything after that is posted to the main looper.
     */
    public interface Callback {
        void onSuccess(File file);

        void onError(Exception e);
    }

    /**
     * Static helpers only; never instantiated.
     */
    private RenvorioRomDownload() {
    }

    public static void start(final Activity activity, final JSONObject game,
                             final boolean forceRedownload, final Callback cb) {
        if (activity == null || game == null) {
            if (cb != null) {
                cb.onError(new Exception("无效游戏"));
            }
            return;
        }
        final String id = game.optString("id", "");
        final String title = game.optString("name", id.length() > 0 ? id : "下载");
        // A missing or empty id is rejected before any dialog is shown. The title falls back to
        // the id, then to the generic label.
        if (id.length() == 0) {
            if (cb != null) {
                cb.onError(new Exception("无效游戏"));
            }
            return;
        }

        final Handler ui = new Handler(Looper.getMainLooper());
        final Dialog dlg = RenvorioThemeUi.showDownload(activity, title, "准备下载…");

        // The session is read on the calling thread, before the worker starts.
        final String session = RenvorioAuth.getSession(activity);
        Thread dl = new Thread(new Runnable() {
            @Override
            public void run() {
                java.net.HttpURLConnection conn = null;
                try {
                    File dir = RenvorioMrpLauncher.workDir(activity);
                    String fn = game.optString("filename", id + ".mrp");
                    if (!fn.toLowerCase().endsWith(".mrp")) {
                        fn = fn + ".mrp";
                    }
                    // Keep only the part after the last underscore when it is still a valid .mrp name
                    int us = fn.lastIndexOf('_');
                    if (us > 0 && us < fn.length() - 1) {
                        String tail = fn.substring(us + 1);
                        if (tail.toLowerCase().endsWith(".mrp") && tail.length() > 4) {
                            fn = tail;
                        }
                    }
                    final File out = new File(dir, fn);
                    // The trailing separator stops a sibling such as "roms2" from matching "roms".
                    // Names that resolve outside dir, like "../x.mrp", are rejected.
                    String dirCanon = dir.getCanonicalPath();
                    if (!dirCanon.endsWith(File.separator)) {
                        dirCanon = dirCanon + File.separator;
                    }
                    if (!out.getCanonicalPath().startsWith(dirCanon)) {
                        throw new Exception("无效游戏");
                    }
                    // An existing file over 64 bytes counts as complete and is returned without
                    // any network call unless forceRedownload is set.
                    if (!forceRedownload && out.isFile() && out.length() > 64) {
                        RenvorioRomDownload.finishOk(ui, dlg, cb, out);
                        return;
                    }
                    java.net.URL first = new java.net.URL(RenvorioApi.downloadUrl(game));
                    String urlStr = first.toString();
                    int redirects = 0;
                    // At most 6 redirects are followed. Each hop gets a fresh connection, with the
                    // previous one disconnected first.
                    while (redirects < 6) {
                        if (conn != null) {
                            try {
                                conn.disconnect();
                            } catch (Exception ignore) {
                            }
                        }
                        conn = (java.net.HttpURLConnection) new java.net.URL(urlStr).openConnection();
                        conn.setConnectTimeout(20000);
                        conn.setReadTimeout(180000);
                        conn.setInstanceFollowRedirects(false);
                        conn.setRequestProperty("User-Agent", "LexiaApp/1079");
                        // The session goes only to the first host, and never from https down to
                        // plain http.
                        java.net.URL hop = new java.net.URL(urlStr);
                        boolean sameOrigin = hop.getHost().equalsIgnoreCase(first.getHost())
                                && !("https".equals(first.getProtocol()) && "http".equals(hop.getProtocol()));
                        try {
                            java.net.URI u = java.net.URI.create(urlStr);
                            String path = u.getPath() != null ? u.getPath() : "";
                            // This is rechecked on every hop, so the session header is never sent
                            // to a path under /roms/, even when a redirect lands there. If the URL
                            // cannot be parsed, the header is sent to the first host.
                            if (sameOrigin && !path.startsWith("/roms/") && session != null && session.length() > 0) {
                                conn.setRequestProperty("X-User-Session", session);
                            }
                        } catch (Throwable t) {
                            if (sameOrigin && session != null && session.length() > 0) {
                                conn.setRequestProperty("X-User-Session", session);
                            }
                        }
                        int code = conn.getResponseCode();
                        if (code == 401) {
                            throw new Exception("请先登录后再下载");
                        }
                        if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                            String loc = conn.getHeaderField("Location");
                            if (loc == null || loc.length() == 0) {
                                throw new Exception("下载跳转失败");
                            }
                            // A relative Location such as "/roms/a.mrp" is resolved against the
                            // current URL and keeps its scheme and host.
                            urlStr = new java.net.URL(new java.net.URL(urlStr), loc).toString();
                            redirects++;
                            continue;
                        }
                        if (code != 200 && code != 206) {
                            throw new Exception("HTTP " + code);
                        }
                        break;
                    }
                    if (redirects >= 6) {
                        throw new Exception("下载跳转次数过多");
                    }
                    // The body goes to a .part file first, so an interrupted download never leaves
                    // a short file under the final name for the reuse check above.
                    File tmp = new File(dir, fn + ".part");
                    java.io.InputStream is = conn.getInputStream();
                    java.io.FileOutputStream fos = new java.io.FileOutputStream(tmp);
                    byte[] buf = new byte[65536];
                    // getContentLength gives -1 when the header is absent or exceeds int range. In
                    // that case the header is parsed as a long, and then the game's fileSize is
                    // tried.
                    long total = conn.getContentLength();
                    if (total <= 0) {
                        try {
                            String cl = conn.getHeaderField("Content-Length");
                            if (cl != null) {
                                total = Long.parseLong(cl.trim());
                            }
                        } catch (Throwable ignore) {
                        }
                    }
                    if (total <= 0) {
                        long fileSize = game.optLong("fileSize", 0L);
                        if (fileSize > 0) {
                            total = fileSize;
                        }
                    }
                    long got = 0;
                    long lastUi = 0;
                    int lastPct = -1;
                    RenvorioRomDownload.postProgress(ui, dlg, 0, total);
                    int n;
                    try (is; fos) {
                        while ((n = is.read(buf)) > 0) {
                            fos.write(buf, 0, n);
                            got += n;
                            long now = System.currentTimeMillis();
                            // The percentage uses long arithmetic. For example, 3,000,000 of
                            // 12,000,000 bytes gives 25. It is -1 when the size is unknown.
                            int pct = total > 0 ? (int) (got * 100 / total) : -1;
                            boolean pctChanged = (pct != lastPct);
                            boolean timeOk = (now - lastUi) >= 200;
                            boolean done = total > 0 && got >= total;
                            // Progress is posted on a percent change, after 200 ms, or at completion.
                            // With an unknown size the percentage stays -1, so only the timer drives
                            // updates.
                            if (timeOk || pctChanged || done) {
                                RenvorioRomDownload.postProgress(ui, dlg, got, total);
                                lastUi = now;
                                lastPct = pct;
                            }
                        }
                    }
                    // With an unknown size, got is used as the total so the bar ends full.
                    RenvorioRomDownload.postProgress(ui, dlg, got, total > 0 ? total : got);
                    if (out.exists()) {
                        out.delete();
                    }
                    // If the rename fails, the data is copied and then the temp file is removed.
                    if (!tmp.renameTo(out)) {
                        RenvorioMrpLauncher.copyFile(tmp, out);
                        tmp.delete();
                    }
                    RenvorioRomDownload.finishOk(ui, dlg, cb, out);
                } catch (final Exception e) {
                    ui.post(new Runnable() {
                        @Override
                        public void run() {
                            RenvorioThemeUi.dismiss(dlg);
                            if (cb != null) {
                                cb.onError(e);
                            }
                        }
                    });
                } finally {
                    if (conn != null) {
                        try {
                            conn.disconnect();
                        } catch (Exception ignore) {
                        }
                    }
                }
            }
        }, "renvorio-rom-dl");
        dl.start();
    }

    private static void postProgress(Handler h, final Dialog dlg, final long got, final long total) {
        h.post(new Runnable() {
            @Override
            public void run() {
                RenvorioThemeUi.setDownloadProgress(dlg, got, total);
            }
        });
    }

    private static void finishOk(Handler h, final Dialog dlg, final Callback cb, final File out) {
        h.post(new Runnable() {
            @Override
            public void run() {
                RenvorioThemeUi.dismiss(dlg);
                if (cb != null) {
                    cb.onSuccess(out);
                }
            }
        });
    }

    /**
     * The activity hooks are looked up with getDeclaredMethod, so they must be declared on the
     * activity's own class. A missing hook is logged or ignored.
     */
    public static void startForHall(final android.app.Activity activity, final org.json.JSONObject game,
                                    final boolean forceRedownload) {
        RenvorioRomDownload.start(activity, game, forceRedownload, new RenvorioRomDownload.Callback() {
            @Override
            public void onSuccess(File f) {
                try {
                    java.lang.reflect.Method m = activity.getClass()
                            .getDeclaredMethod("rememberDownload", org.json.JSONObject.class, File.class);
                    m.setAccessible(true);
                    m.invoke(activity, game, f);
                } catch (Throwable e) {
                    android.util.Log.w("RenvorioRomDownload", "rememberDownload: " + e.getMessage());
                }
                RenvorioMrpLauncher.launchFile(activity, f);
            }

            @Override
            public void onError(Exception e) {
                final String msg = RenvorioUiHelper.userMessage(e != null ? e : new Exception("下载失败"));
                // A message containing "登录", such as the 401 message, triggers the login path.
                boolean needLogin = msg.contains("登录") || (e != null && e.getMessage() != null && e.getMessage().contains("登录"));
                try {
                    java.lang.reflect.Method toast = activity.getClass().getDeclaredMethod("toast", String.class);
                    toast.setAccessible(true);
                    toast.invoke(activity, "下载失败: " + msg);
                } catch (Throwable t) {
                    // This plain Toast is used only when the activity declares no toast(String).
                    android.widget.Toast.makeText(activity, "下载失败: " + msg, android.widget.Toast.LENGTH_SHORT).show();
                }
                if (needLogin) {
                    try {
                        RenvorioAuth.clear(activity);
                        java.lang.reflect.Method refreshAccountBar = activity.getClass().getDeclaredMethod("refreshAccountBar");
                        refreshAccountBar.setAccessible(true);
                        refreshAccountBar.invoke(activity);
                        java.lang.reflect.Method showLoginDialog = activity.getClass()
                                .getDeclaredMethod("showLoginDialog", Runnable.class);
                        showLoginDialog.setAccessible(true);
                        // After login, the same download is retried with the same game and flag.
                        showLoginDialog.invoke(activity, new Runnable() {
                            @Override
                            public void run() {
                                RenvorioRomDownload.startForHall(activity, game, forceRedownload);
                            }
                        });
                    } catch (Throwable ignore) {
                    }
                }
            }
        });
    }
}
