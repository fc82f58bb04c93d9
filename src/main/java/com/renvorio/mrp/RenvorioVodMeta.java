/*
 * Finds a poster URL and a plot summary for each video entry and caches both in SharedPreferences
 * under "<id>|poster" and "<id>|overview". Callers first register entry JSON objects with remember
 * or rememberAll. Later lookups by id go through enrichAsync, which runs on a three-thread pool
 * and posts to the main thread, or through resolvePosterBlocking. The blocking pipeline tries
 * WebDAV files next to the video first, then TMDB pages found by an embedded TMDB id, then a
 * Douban title search, and each step only fills fields still empty. WebDAV connection details come
 * from a shared source object that ensureSource refreshes at most every ten minutes.
 */
package com.renvorio.mrp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 影视海报/简介：优先从 WebDAV 同目录取图（poster.jpg），并解析同名/tvshow.nfo 简介，
 * 再回退 TMDB、豆瓣。
 */
public final class RenvorioVodMeta {
    /**
     * Log tag shared by every message this class writes.
     */
    private static final String TAG = "RenvorioVodMeta";
    /**
     * SharedPreferences file name; every cache key inside it is "<gameId>|poster" or
     * "<gameId>|overview".
     */
    private static final String PREF = "renvorio_vod_meta_v1";
    /**
     * Browser-like User-Agent sent on every HTTP request here, to WebDAV, TMDB and Douban alike.
     */
    private static final String UA = "Mozilla/5.0 (Linux; Android 13; Mobile) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36";

    /**
     * Seventeen fixed image file names tried in order, first in the video's folder and then in its
     * parent folder; earlier names win.
     */
    private static final String[] POSTER_NAMES = {
            "poster.jpg", "poster.png", "poster.webp", "poster.jpeg",
            "folder.jpg", "folder.png", "folder.webp",
            "cover.jpg", "cover.png", "cover.webp",
            "fanart.jpg", "thumb.jpg", "Thumb.jpg",
            "封面.jpg", "海报.jpg", "封面.png", "海报.png"
    };

    /**
     * Three worker threads, so at most three enrichments run their network lookups at the same
     * time; further tasks queue.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(3);
    /**
     * Posts callbacks to the main thread, so Callback.onReady always runs there.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());
    /**
     * Entry objects by id. enrichBlocking writes poster and overview back into these same stored
     * objects, so anyone holding them sees the update.
     */
    private static final ConcurrentHashMap<String, JSONObject> REMEMBER = new ConcurrentHashMap<String, JSONObject>();
    /**
     * Ids whose enrichment is running; putIfAbsent on this map lets only one worker per id
     * proceed.
     */
    private static final ConcurrentHashMap<String, Boolean> INFLIGHT = new ConcurrentHashMap<String, Boolean>();

    /**
     * Takes the digits after "tmdb:", "tmdb_", "tmdbid", "tmdbid-" or "tmdbid_", any case, needing
     * at least two digits; "Show {tmdbid-1399}" yields "1399".
     */
    private static final Pattern TMDB_ID = Pattern.compile("(?i)(?:tmdb[:_]|tmdbid[-_]?)(\\d{2,})");
    /**
     * Matches the og:image meta tag with property before content (group 1) or content before
     * property (group 2); matchGroup picks whichever group is filled.
     */
    private static final Pattern OG_IMAGE = Pattern.compile(
            "(?is)<meta[^>]+property=[\"']og:image[\"'][^>]+content=[\"']([^\"']+)[\"']"
                    + "|<meta[^>]+content=[\"']([^\"']+)[\"'][^>]+property=[\"']og:image[\"']");
    /**
     * Same two attribute orders as OG_IMAGE, for og:description.
     */
    private static final Pattern OG_DESC = Pattern.compile(
            "(?is)<meta[^>]+property=[\"']og:description[\"'][^>]+content=[\"']([^\"']+)[\"']"
                    + "|<meta[^>]+content=[\"']([^\"']+)[\"'][^>]+property=[\"']og:description[\"']");
    /**
     * Plain description meta tag, and only in the order name then content; used as a fallback for
     * TMDB and first choice for Douban pages.
     */
    private static final Pattern META_DESC = Pattern.compile(
            "(?is)<meta\\s+name=[\"']description[\"']\\s+content=[\"'](.*?)[\"']\\s*/?>");

    /**
     * Last WebDAV source config read by ensureSource; null until a load succeeds, and every DAV
     * helper returns "" or false while it is null.
     */
    private static volatile JSONObject sSource;
    /**
     * Time sSource was stored, in epoch milliseconds; drives the ten-minute refresh in
     * ensureSource.
     */
    private static volatile long sSourceAt;

    /**
     * Receives the result on the main thread; meta holds "poster" and "overview" strings, or is
     * null on bad input or a failed enrichment.
     */
    public interface Callback {
        void onReady(JSONObject meta);
    }

    /**
     * Static-only helper; never instantiated.
     */
    private RenvorioVodMeta() {}

    /**
     * Entries without a non-empty "id" are ignored; a later call with the same id replaces the
     * stored object.
     */
    public static void remember(JSONObject game) {
        if (game == null) return;
        String id = game.optString("id", "");
        if (id.length() == 0) return;
        REMEMBER.put(id, game);
    }

    /**
     * Null array items fall through to remember, which drops them.
     */
    public static void rememberAll(JSONArray arr) {
        if (arr == null) return;
        for (int i = 0; i < arr.length(); i++) {
            remember(arr.optJSONObject(i));
        }
    }

    /**
     * Starts background enrichment for the first count entries whose poster or overview is not yet
     * cached; a count of zero or less does nothing. No callback is passed, so results only land in
     * the cache and in the remembered objects.
     */
    public static void prefetchVisible(Context ctx, JSONArray arr, int count) {
        if (ctx == null || arr == null) return;
        // The application context is used so that queued work does not keep the caller's context
        // alive.
        final Context app = ctx.getApplicationContext();
        int n = Math.min(count, arr.length());
        for (int i = 0; i < n; i++) {
            JSONObject g = arr.optJSONObject(i);
            if (g == null) continue;
            remember(g);
            String id = g.optString("id", "");
            if (id.length() == 0) continue;
            // Enriches when either field is missing, not only when both are.
            if (cachedPoster(app, id).length() <= 0 || cachedOverview(app, id).length() <= 0) {
                enrichAsync(app, id, null);
            }
        }
    }

    /**
     * Returns the cached poster URL, or "" when there is none, when input is missing or when
     * reading the preferences throws.
     */
    public static String cachedPoster(Context ctx, String gameId) {
        if (ctx == null || gameId == null || gameId.length() == 0) return "";
        try {
            return prefs(ctx).getString(gameId + "|poster", "");
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Same lookup as cachedPoster, for the "<id>|overview" key.
     */
    public static String cachedOverview(Context ctx, String gameId) {
        if (ctx == null || gameId == null || gameId.length() == 0) return "";
        try {
            return prefs(ctx).getString(gameId + "|overview", "");
        } catch (Throwable t) {
            return "";
        }
    }

    public static String iconUrlForGame(Context ctx, JSONObject game) {
        if (game == null) return "";
        String id = game.optString("id", "");
        String cached = cachedPoster(ctx, id);
        if (cached.length() > 0) return cached;
        // "iconUrl" wins over "icon"; "icon" is read only when "iconUrl" is absent.
        String icon = game.optString("iconUrl", game.optString("icon", ""));
        if (icon.startsWith("http://") || icon.startsWith("https://")) return icon;
        remember(game);
        try {
            return "renvorio-vod://" + URLEncoder.encode(id, "UTF-8");
        } catch (Exception e) {
            return "renvorio-vod://" + id;
        }
    }

    /**
     * Fetches metadata without blocking the caller, and each non-null callback gets exactly one
     * call on the main thread. A fully cached entry is answered at once; a second request for an
     * id already in progress waits four seconds and then reports whatever is cached by then.
     */
    public static void enrichAsync(final Context ctx, final String gameId, final Callback cb) {
        if (ctx == null || gameId == null || gameId.length() == 0) {
            // Bad input still answers, with null, so callers waiting on the callback are not left
            // hanging.
            if (cb != null) UI.post(new Runnable() {
                @Override public void run() { cb.onReady(null); }
            });
            return;
        }
        final Context app = ctx.getApplicationContext();
        String poster = cachedPoster(app, gameId);
        String ov = cachedOverview(app, gameId);
        // Both fields must be cached to skip the network; a poster alone still triggers enrichment
        // to find the overview.
        if (poster.length() > 0 && ov.length() > 0) {
            if (cb != null) {
                try {
                    final JSONObject out = new JSONObject();
                    out.put("poster", poster);
                    out.put("overview", ov);
                    UI.post(new Runnable() {
                        @Override public void run() { cb.onReady(out); }
                    });
                } catch (Exception ignored) {}
            }
            return;
        }
        // putIfAbsent returns the previous value, so non-null means another worker already owns
        // this id.
        if (INFLIGHT.putIfAbsent(gameId, Boolean.TRUE) != null) {
            if (cb != null) {
                // Fixed 4000 ms wait; if the running worker takes longer, this callback gets
                // whatever is cached then, possibly empty strings.
                UI.postDelayed(new Runnable() {
                    @Override public void run() {
                        try {
                            JSONObject out = new JSONObject();
                            out.put("poster", cachedPoster(app, gameId));
                            out.put("overview", cachedOverview(app, gameId));
                            cb.onReady(out);
                        } catch (Exception e) { cb.onReady(null); }
                    }
                }, 4000L);
            }
            return;
        }
        POOL.execute(new Runnable() {
            @Override public void run() {
                JSONObject result = null;
                try {
                    result = enrichBlocking(app, gameId);
                } catch (Throwable t) {
                    Log.w(TAG, "enrich " + gameId + ": " + t.getMessage());
                } finally {
                    // Cleared in finally so a failed or thrown enrichment does not block later
                    // attempts for the same id.
                    INFLIGHT.remove(gameId);
                }
                if (cb != null) {
                    // result stays null when enrichBlocking threw, and the callback receives that
                    // null.
                    final JSONObject out = result;
                    UI.post(new Runnable() {
                        @Override public void run() { cb.onReady(out); }
                    });
                }
            }
        });
    }

    /** 同步解析海报 URL（非 UI 线程）：优先 WebDAV 同目录图片。 */
    public static String resolvePosterBlocking(Context ctx, String gameId) {
        // Runs the full pipeline on the calling thread, so it can take many network round-trips.
        // On any throw, including a null ctx, it falls back to the cached poster, which is "" for
        // a null ctx.
        try {
            JSONObject out = enrichBlocking(ctx.getApplicationContext(), gameId);
            return out != null ? out.optString("poster", "") : "";
        } catch (Throwable t) {
            Log.w(TAG, "resolvePoster " + gameId + ": " + t.getMessage());
            return cachedPoster(ctx, gameId);
        }
    }

    /**
     * Loads the WebDAV source ahead of time on the calling thread, so needsDavAuth and
     * basicAuthHeader have host and credentials.
     */
    public static void warmSource(Context ctx) {
        if (ctx == null) return;
        ensureSource(ctx.getApplicationContext());
    }

    /** 海报是否来自 WebDAV（需带 Basic 鉴权）。 */
    public static boolean needsDavAuth(String url) {
        // True when the URL contains "/dav/" or ":6244/", or contains the loaded source host;
        // comparison ignores case.
        if (url == null || url.length() == 0) return false;
        String low = url.toLowerCase();
        if (low.contains("/dav/")) return true;
        if (low.contains(":6244/")) return true;
        try {
            if (sSource != null) {
                String host = sSource.optString("host", "");
                if (host.length() > 0 && low.contains(host.toLowerCase())) return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Substring test, so any URL containing "douban.com" or "doubanio.com" counts.
     */
    public static boolean needsDoubanHeaders(String url) {
        if (url == null) return false;
        String low = url.toLowerCase();
        return low.contains("doubanio.com") || low.contains("douban.com");
    }

    /**
     * Core pipeline on a worker thread. It starts from cached values and fills only empty fields,
     * so a source earlier in the order always wins. Non-empty results are written to preferences
     * and into the remembered entry. It returns the same shape the callbacks get, plus "id".
     */
    private static JSONObject enrichBlocking(Context ctx, String gameId) throws Exception {
        JSONObject remembered = REMEMBER.get(gameId);
        // Without a remembered entry the item is treated as a series, and only the id serves as
        // title and TMDB source.
        boolean isMovie = remembered != null && RenvorioApi.isVodMovie(remembered);
        // Must run before fillPathIfNeeded and the WebDAV step, since those read sSource.
        ensureSource(ctx);
        fillPathIfNeeded(ctx, remembered, gameId, isMovie);

        // "name" first, then "title", then the id itself.
        String rawTitle = remembered != null
                ? remembered.optString("name", remembered.optString("title", gameId)) : gameId;
        String filePath = remembered != null ? remembered.optString("path", "") : "";
        // The directory of the video file; empty when there is no path or the path has no slash
        // past its first character, which skips the WebDAV step.
        String seriesDir = parentPath(filePath);

        String poster = cachedPoster(ctx, gameId);
        String overview = cachedOverview(ctx, gameId);
        String tmdbId = extractTmdbId(gameId, filePath, rawTitle,
                remembered != null ? remembered.optString("show_key", "") : "");
        Log.i(TAG, "enrich id=" + gameId + " movie=" + isMovie + " path=" + (filePath.length() > 0)
                + " parent=" + (seriesDir.length() > 0) + " tmdb=" + tmdbId + " title=" + rawTitle);

        // 1) WebDAV 同目录 poster + nfo（最优先）
        if (seriesDir.length() > 0 && sSource != null) {
            if (poster.length() == 0) {
                String davPoster = findDavPoster(seriesDir, filePath);
                if (davPoster != null && davPoster.length() > 0) {
                    poster = davPoster;
                    Log.i(TAG, "dav poster ok");
                }
            }
            if (overview.length() == 0) {
                String nfo = findDavOverview(seriesDir, filePath);
                if (nfo != null && nfo.length() > 0) {
                    overview = nfo;
                    Log.i(TAG, "dav nfo ok");
                }
            }
        } else {
            Log.i(TAG, "skip dav parentEmpty=" + (seriesDir.length() == 0)
                    + " sourceNull=" + (sSource == null));
        }

        // 2) TMDB
        if ((poster.length() == 0 || overview.length() == 0) && tmdbId.length() > 0) {
            JSONObject tmdb = fetchTmdb(tmdbId, isMovie);
            if (tmdb != null) {
                if (poster.length() == 0) poster = tmdb.optString("poster", "");
                if (overview.length() == 0) overview = tmdb.optString("overview", "");
                Log.i(TAG, "tmdb poster=" + (poster.length() > 0) + " ov=" + (overview.length() > 0));
            }
        }

        // 3) 豆瓣搜索 + 简介
        if (poster.length() == 0 || overview.length() == 0) {
            JSONObject douban = fetchDouban(rawTitle, isMovie);
            if (douban != null) {
                if (poster.length() == 0) poster = douban.optString("poster", "");
                if (overview.length() == 0) overview = douban.optString("overview", "");
                Log.i(TAG, "douban poster=" + (poster.length() > 0) + " ov=" + (overview.length() > 0));
            } else {
                Log.w(TAG, "douban miss title=" + cleanTitle(rawTitle));
            }
        }

        // Keys are written only for non-empty values, so an empty result never erases a cached
        // one; apply() writes to disk asynchronously.
        SharedPreferences.Editor ed = prefs(ctx).edit();
        if (poster.length() > 0) ed.putString(gameId + "|poster", poster);
        if (overview.length() > 0) ed.putString(gameId + "|overview", overview);
        ed.apply();

        if (remembered != null) {
            try {
                if (poster.length() > 0) {
                    remembered.put("icon", poster);
                    remembered.put("iconUrl", poster);
                }
                if (overview.length() > 0) {
                    remembered.put("overview", overview);
                    // Short description is the first 80 chars plus an ellipsis; a 100-char
                    // overview becomes 80 chars plus "…".
                    String desc = overview.length() > 80 ? overview.substring(0, 80) + "…" : overview;
                    remembered.put("description", desc);
                }
            } catch (Exception ignored) {}
        }

        JSONObject out = new JSONObject();
        out.put("poster", poster);
        out.put("overview", overview);
        out.put("id", gameId);
        return out;
    }

    /**
     * Gives a series entry with no "path" the path of a representative episode, so the WebDAV
     * lookup has a folder. It prefers season 1 episode 1 and otherwise takes the first episode
     * listed with a path. Movies and entries that already have a path are left as they are.
     */
    private static void fillPathIfNeeded(Context ctx, JSONObject remembered, String gameId, boolean isMovie) {
        if (remembered == null) return;
        if (remembered.optString("path", "").length() > 0) return;
        if (isMovie) return;
        // Falls back to the entry id when "show_key" is missing.
        String showKey = remembered.optString("show_key", gameId);
        if (showKey.length() == 0) return;
        try {
            JSONObject show = RenvorioVodApi.show(showKey);
            JSONArray eps = show.optJSONArray("episodes");
            if (eps == null || eps.length() == 0) return;
            String best = "";
            for (int i = 0; i < eps.length(); i++) {
                JSONObject ep = eps.optJSONObject(i);
                if (ep == null) continue;
                String p = ep.optString("path", "");
                if (p.length() == 0) continue;
                // A missing season counts as 1 but a missing episode counts as 0, so an episode
                // without numbers never counts as the first episode.
                int s = ep.optInt("season", 1);
                int e = ep.optInt("episode", 0);
                if (s == 1 && e == 1) {
                    best = p;
                    break;
                }
                if (best.length() == 0) best = p;
            }
            if (best.length() > 0) {
                remembered.put("path", best);
                Log.i(TAG, "filled path from show " + showKey);
            }
        } catch (Throwable t) {
            Log.w(TAG, "fillPath " + showKey + ": " + t.getMessage());
        }
    }

    /**
     * Searches gameId, showKey, filePath, then rawTitle, and returns the first TMDB id found, or
     * "" if none.
     */
    private static String extractTmdbId(String gameId, String filePath, String rawTitle, String showKey) {
        String[] sources = {gameId, showKey, filePath, rawTitle};
        for (String src : sources) {
            if (src == null || src.length() == 0) continue;
            Matcher m = TMDB_ID.matcher(src);
            if (m.find()) return m.group(1);
        }
        return "";
    }

    /**
     * Reloads the source config when none is loaded or the stored one is ten minutes old. A body
     * with neither "host" nor "base_url" is rejected without touching the timestamp, so the next
     * call retries; any throw keeps the previous config.
     */
    private static void ensureSource(Context ctx) {
        long now = System.currentTimeMillis();
        if (sSource != null && now - sSourceAt < 10 * 60 * 1000) return;
        try {
            JSONObject body = RenvorioVodApi.source(ctx);
            JSONObject src = body.optJSONObject("source");
            // Accepts both a {"source": {...}} wrapper and a bare config object.
            if (src == null) src = body;
            if (src.optString("host", "").length() == 0
                    && src.optString("base_url", "").length() == 0) {
                // Logs at most the first 120 chars of the body.
                Log.w(TAG, "source empty body=" + body.toString().substring(0, Math.min(120, body.toString().length())));
                return;
            }
            sSource = src;
            sSourceAt = now;
            Log.i(TAG, "source host=" + src.optString("host") + " base=" + src.optString("base_url"));
        } catch (Throwable t) {
            Log.w(TAG, "source: " + t.getMessage());
        }
    }

    /**
     * Builds "Basic " plus Base64 of "user:password" in UTF-8, without line wraps; "" when there
     * is no source or no username.
     */
    public static String basicAuthHeader() {
        try {
            if (sSource == null) return "";
            String user = sSource.optString("username", "");
            String pass = sSource.optString("password", "");
            if (user.length() == 0) return "";
            String raw = user + ":" + pass;
            return "Basic " + Base64.encodeToString(raw.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
        } catch (Throwable t) {
            return "";
        }
    }

    public static String buildDavUrl(String filePath) {
        if (sSource == null || filePath == null) return "";
        try {
            String base = sSource.optString("base_url", "").trim();
            if (base.length() == 0) {
                String basePath = sSource.optString("base_path", "/dav");
                base = sSource.optString("protocol", "http")
                        + "://" + sSource.optString("host", "")
                        + ":" + sSource.optInt("port", 80)
                        + (basePath.startsWith("/") ? basePath : "/" + basePath)
                        + "/";
            }
            if (!base.endsWith("/")) base += "/";
            // Backslashes become forward slashes so Windows-style paths split into segments too.
            String p = filePath.replace('\\', '/');
            if (p.startsWith("/dav/")) p = p.substring(5);
            else if (p.startsWith("dav/")) p = p.substring(4);
            String basePathHint = sSource.optString("base_path", "/dav");
            if (p.startsWith(basePathHint + "/")) p = p.substring(basePathHint.length() + 1);
            else if (p.startsWith(basePathHint) && p.length() > basePathHint.length()
                    && p.charAt(basePathHint.length()) == '/') {
                p = p.substring(basePathHint.length() + 1);
            }
            while (p.startsWith("/")) p = p.substring(1);
            String[] segs = p.split("/");
            StringBuilder url = new StringBuilder(base.endsWith("/") ? base.substring(0, base.length() - 1) : base);
            for (String seg : segs) {
                if (seg.length() == 0) continue;
                // URLEncoder encodes spaces as "+", which a path would take as a literal plus, so
                // they become "%20".
                url.append('/').append(URLEncoder.encode(seg, "UTF-8").replace("+", "%20"));
            }
            return url.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Probes up to 38 URLs in order: an image named like the video with four extensions, the 17
     * POSTER_NAMES in the folder, then the same names in the parent folder. Each probe is a
     * network request, and the first hit's URL is returned. For "/S/Season 1/e01.mkv" it tries
     * "e01.jpg", then "poster.jpg" in "Season 1", then "/S/poster.jpg".
     */
    private static String findDavPoster(String dirPath, String filePath) {
        if (filePath != null && filePath.length() > 0) {
            String base = filePath;
            int slash = base.lastIndexOf('/');
            if (slash >= 0) base = base.substring(slash + 1);
            int dot = base.lastIndexOf('.');
            // dot > 0 keeps names like ".hidden" whole rather than leaving an empty base.
            if (dot > 0) base = base.substring(0, dot);
            String[] exts = {".jpg", ".jpeg", ".png", ".webp"};
            for (String ext : exts) {
                String url = buildDavUrl(dirPath + "/" + base + ext);
                if (url.length() > 0 && resourceExists(url)) return url;
            }
        }
        for (String name : POSTER_NAMES) {
            String url = buildDavUrl(dirPath + "/" + name);
            if (url.length() > 0 && resourceExists(url)) return url;
        }
        String parent = parentPath(dirPath);
        // Skipped when the folder has no usable parent, such as "/S".
        if (parent.length() > 0 && !parent.equals(dirPath)) {
            for (String name : POSTER_NAMES) {
                String url = buildDavUrl(parent + "/" + name);
                if (url.length() > 0 && resourceExists(url)) return url;
            }
        }
        return "";
    }

    /**
     * Reads the plot from the first .nfo that has one: the video's own "<name>.nfo", then three
     * fixed names in the folder, then "tvshow.nfo" in the parent folder. Missing or failing files
     * read as "" and lead to the next candidate.
     */
    private static String findDavOverview(String seriesDir, String filePath) {
        if (filePath != null && filePath.length() > 0) {
            String base = filePath;
            int slash = base.lastIndexOf('/');
            if (slash >= 0) base = base.substring(slash + 1);
            int dot = base.lastIndexOf('.');
            String noExt = dot > 0 ? base.substring(0, dot) : base;
            String url = buildDavUrl(seriesDir + "/" + noExt + ".nfo");
            String plot = parseNfoPlot(getDavText(url));
            if (plot.length() > 0) return plot;
        }
        String[] nfoNames = {"tvshow.nfo", "movie.nfo", "碟片.nfo"};
        for (String nfo : nfoNames) {
            String url = buildDavUrl(seriesDir + "/" + nfo);
            String plot = parseNfoPlot(getDavText(url));
            if (plot.length() > 0) return plot;
        }
        String parent = parentPath(seriesDir);
        if (parent.length() > 0) {
            String url = buildDavUrl(parent + "/tvshow.nfo");
            String plot = parseNfoPlot(getDavText(url));
            if (plot.length() > 0) return plot;
        }
        return "";
    }

    /**
     * Takes the first <plot>, then <outline>, then <summary> element, matching case-insensitively
     * across lines, and runs it through cleanText.
     */
    private static String parseNfoPlot(String xml) {
        if (xml == null || xml.length() == 0) return "";
        Pattern plot = Pattern.compile("(?is)<plot>\\s*(.*?)\\s*</plot>");
        Matcher m = plot.matcher(xml);
        if (m.find()) return cleanText(m.group(1));
        Pattern outline = Pattern.compile("(?is)<outline>\\s*(.*?)\\s*</outline>");
        m = outline.matcher(xml);
        if (m.find()) return cleanText(m.group(1));
        Pattern summary = Pattern.compile("(?is)<summary>\\s*(.*?)\\s*</summary>");
        m = summary.matcher(xml);
        if (m.find()) return cleanText(m.group(1));
        return "";
    }

    private static String cleanText(String s) {
        if (s == null) return "";
        // Tags become spaces before entities are decoded, and &amp; is decoded last, so "&amp;lt;"
        // ends as "&lt;", not "<".
        return s.replaceAll("(?is)<[^>]+>", " ").replace("&nbsp;", " ").replace("&lt;", "<")
                .replace("&gt;", ">").replace("&amp;", "&").replace("&quot;", "\"")
                .replace("&#39;", "'").replaceAll("\\s+", " ").trim();
    }

    /**
     * Tests for existence with a GET for only the first byte, via a Range header. Any 2xx or 3xx
     * code counts as found, including 206 Partial Content, and redirects are followed. Every error
     * means not found.
     */
    private static boolean resourceExists(String url) {
        HttpURLConnection conn = null;
        try {
            URL u = new URL(url);
            conn = (HttpURLConnection) u.openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(7000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Range", "bytes=0-0");
            conn.setRequestProperty("User-Agent", UA);
            conn.setInstanceFollowRedirects(true);
            String auth = basicAuthHeader();
            if (auth.length() > 0) conn.setRequestProperty("Authorization", auth);
            int code = conn.getResponseCode();
            return code >= 200 && code < 400;
        } catch (Throwable t) {
            return false;
        } finally {
            if (conn != null) try { conn.disconnect(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Returns the body of a 200 response as UTF-8, or "" for any other status or error. The loop
     * stops once 200,000 bytes are read, so up to one extra 4 KB buffer may get past that.
     */
    private static String getDavText(String url) {
        if (url == null || url.length() == 0) return "";
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(12000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", UA);
            String auth = basicAuthHeader();
            if (auth.length() > 0) conn.setRequestProperty("Authorization", auth);
            if (conn.getResponseCode() != 200) return "";
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            int total = 0;
            while ((n = in.read(buf)) > 0 && total < 200_000) {
                bos.write(buf, 0, n);
                total += n;
            }
            in.close();
            return new String(bos.toByteArray(), Charset.forName("UTF-8"));
        } catch (Throwable t) {
            return "";
        } finally {
            if (conn != null) try { conn.disconnect(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Scrapes the public TMDB page instead of an API, trying the preferred kind first: movie then
     * tv for movies, tv then movie otherwise. The first page yielding an image or a description
     * wins; null if neither kind does.
     */
    private static JSONObject fetchTmdb(String tmdbId, boolean isMovie) {
        String[] kinds = isMovie ? new String[]{"movie", "tv"} : new String[]{"tv", "movie"};
        for (String kind : kinds) {
            try {
                String url = "https://www.themoviedb.org/" + kind + "/" + tmdbId + "?language=zh-CN";
                String html = httpGet(url, "https://www.themoviedb.org/", null);
                // A missing or tiny page (under 200 chars) counts as not found for this kind.
                if (html == null || html.length() < 200) continue;
                String poster = matchGroup(OG_IMAGE, html);
                String desc = matchGroup(OG_DESC, html);
                if (desc.length() == 0) desc = matchGroup(META_DESC, html);
                if (poster.length() == 0 && desc.length() == 0) continue;
                JSONObject out = new JSONObject();
                if (poster.length() > 0) {
                    // Raises poster size paths "/w185" and "/w342" to "/w500".
                    out.put("poster", poster.replace("/w185", "/w500").replace("/w342", "/w500"));
                }
                if (desc.length() > 0) out.put("overview", cleanText(desc));
                return out;
            } catch (Throwable t) {
                Log.w(TAG, "tmdb " + kind + "/" + tmdbId + ": " + t.getMessage());
            }
        }
        return null;
    }

    /**
     * The og patterns have two alternatives and only one captures, so group 1 is used when
     * non-empty and otherwise group 2; patterns with one group just return "" on a miss.
     */
    private static String matchGroup(Pattern p, String html) {
        Matcher m = p.matcher(html);
        if (!m.find()) return "";
        String g1 = m.group(1);
        if (g1 != null && g1.length() > 0) return g1.trim();
        if (m.groupCount() >= 2) {
            String g2 = m.group(2);
            if (g2 != null) return g2.trim();
        }
        return "";
    }

    /**
     * Queries Douban's suggest endpoint with the cleaned title and scores the candidates with
     * pickDouban. It then fetches the chosen subject's mobile page for the summary. If no summary
     * is found, the overview becomes the title, the year and a Douban label.
     */
    private static JSONObject fetchDouban(String title, boolean isMovie) {
        try {
            String q = cleanTitle(title);
            if (q.length() < 1) return null;
            // A title that is only digits, spaces, dots, underscores or hyphens, such as "01", is
            // not searched.
            if (q.matches("^[\\d\\s._-]+$")) return null;
            if (q.length() < 2) return null;
            String url = "https://movie.douban.com/j/subject_suggest?q=" + URLEncoder.encode(q, "UTF-8");
            String body = httpGet(url, "https://movie.douban.com/", null);
            // A body not starting with "[" is not the expected JSON array; then a year in half- or
            // full-width brackets is removed and the query retried once, so "Show (2019)" is
            // retried as "Show".
            if (body == null || body.length() < 2 || body.charAt(0) != '[') {
                String stripped = q.replaceAll("\\(\\d{4}\\)", "").replaceAll("（\\d{4}）", "").trim();
                if (stripped.length() >= 2 && !stripped.equals(q)) {
                    url = "https://movie.douban.com/j/subject_suggest?q=" + URLEncoder.encode(stripped, "UTF-8");
                    body = httpGet(url, "https://movie.douban.com/", null);
                }
            }
            if (body == null || body.length() < 2 || body.charAt(0) != '[') return null;
            JSONArray arr = new JSONArray(body);
            JSONObject pick = pickDouban(arr, q, isMovie);
            if (pick == null) return null;
            JSONObject out = new JSONObject();
            String img = pick.optString("img", "");
            if (img.length() > 0) {
                // Swaps the small poster size path for the medium one and moves http URLs to
                // https.
                img = img.replace("/s_ratio_poster/", "/m_ratio_poster/");
                if (img.startsWith("http://")) img = "https://" + img.substring(7);
                out.put("poster", img);
            }
            String subjectId = pick.optString("id", "");
            String intro = subjectId.length() > 0 ? fetchDoubanIntro(subjectId) : "";
            if (intro.length() > 0) {
                out.put("overview", intro);
            } else if (pick.optString("title", "").length() > 0) {
                String t = pick.optString("title");
                String year = pick.optString("year", "");
                out.put("overview", t + (year.length() > 0 ? " (" + year + ")" : "") + " · 豆瓣");
            }
            return out;
        } catch (Throwable t) {
            Log.w(TAG, "douban: " + t.getMessage());
            return null;
        }
    }

    /**
     * Scores each candidate: 10 base, +90 for a title equal to the query or +60 when either
     * contains the other, after removing spaces, lower-casing and removing a year from the query.
     * Then +10 for a movie when a movie is wanted, or +5 for any non-movie when a series is
     * wanted. For query "Show", a tv item "Show" scores 105 and a movie "Show 2" scores 70. Ties
     * keep the earlier item.
     */
    private static JSONObject pickDouban(JSONArray arr, String query, boolean isMovie) {
        if (arr == null || arr.length() == 0) return null;
        String qNorm = query.replaceAll("\\s+", "").toLowerCase();
        qNorm = qNorm.replaceAll("\\(\\d{4}\\)", "").replaceAll("（\\d{4}）", "");
        JSONObject best = null;
        int bestScore = -1;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            String type = o.optString("type", "");
            String title = o.optString("title", "").replaceAll("\\s+", "").toLowerCase();
            int score = 10;
            if (title.equals(qNorm)) score += 90;
            else if (title.length() > 0 && (title.contains(qNorm) || qNorm.contains(title))) score += 60;
            if (isMovie && "movie".equals(type)) score += 10;
            if (!isMovie && !"movie".equals(type)) score += 5;
            if (score > bestScore) {
                bestScore = score;
                best = o;
            }
        }
        return best;
    }

    /**
     * Reads the description meta tag first, then a v:summary span; "" on no match or any error.
     */
    private static String fetchDoubanIntro(String subjectId) {
        try {
            String url = "https://m.douban.com/movie/subject/" + subjectId + "/";
            String html = httpGet(url, "https://m.douban.com/", null);
            if (html == null) return "";
            Matcher m = META_DESC.matcher(html);
            if (m.find()) return cleanText(m.group(1));
            Pattern p = Pattern.compile("(?is)<span\\s+property=\"v:summary\"[^>]*>(.*?)</span>");
            m = p.matcher(html);
            if (m.find()) return cleanText(m.group(1));
            return "";
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Shared GET for TMDB and Douban with 10 s connect and 15 s read timeouts and
     * Chinese-preferred Accept-Language. Any status but 200, or any error, is logged and returns
     * null. The body is read as UTF-8 and stops once 500,000 bytes are in.
     */
    private static String httpGet(String url, String referer, String auth) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("User-Agent", UA);
            conn.setRequestProperty("Accept", "text/html,application/json,*/*");
            conn.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9,en;q=0.8");
            if (referer != null && referer.length() > 0) conn.setRequestProperty("Referer", referer);
            if (auth != null && auth.length() > 0) conn.setRequestProperty("Authorization", auth);
            int code = conn.getResponseCode();
            if (code != 200) {
                Log.w(TAG, "http " + code + " " + url);
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            int total = 0;
            while ((n = in.read(buf)) > 0 && total < 500_000) {
                bos.write(buf, 0, n);
                total += n;
            }
            in.close();
            return new String(bos.toByteArray(), Charset.forName("UTF-8"));
        } catch (Throwable t) {
            Log.w(TAG, "httpGet " + url + ": " + t.getMessage());
            return null;
        } finally {
            if (conn != null) try { conn.disconnect(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Strips TMDB id tags, common release-quality tokens, a leading "sd " and the 【】 brackets,
     * then collapses whitespace; "Show 1080p WEB-DL {tmdbid-1399}" becomes "Show".
     */
    private static String cleanTitle(String title) {
        if (title == null) return "";
        String s = title;
        s = s.replaceAll("(?i)\\{?tmdbid[-_]?\\d+\\}?", " ");
        s = s.replaceAll("(?i)\\[tmdbid[-_]?\\d+\\]", " ");
        s = s.replaceAll("(?i)^tmdb:\\d+\\s*", " ");
        s = s.replaceAll("(?i)web-?dl|bluray|2160p|1080p|720p|hdr|x264|x265|hevc|remux", " ");
        s = s.replaceAll("(?i)^sd\\s+", " ");
        s = s.replaceAll("【|】", " ");
        s = s.replaceAll("\\s+", " ").trim();
        return s;
    }

    /**
     * Returns everything before the last slash after normalising backslashes. A path with no
     * slash, or only a leading one like "/a.mkv", gives "".
     */
    private static String parentPath(String filePath) {
        if (filePath == null || filePath.length() == 0) return "";
        String p = filePath.replace('\\', '/');
        int slash = p.lastIndexOf('/');
        if (slash <= 0) return "";
        return p.substring(0, slash);
    }

    /**
     * Private-mode preferences file holding the whole poster and overview cache.
     */
    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }
}
