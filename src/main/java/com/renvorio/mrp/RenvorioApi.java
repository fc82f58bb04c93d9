/*
 * Fetches catalog lists, categories, searches, item details and app settings over HTTP. It
 * reshapes results from the MRP, JAR, FC and VOD sources into a JSON object whose "games" array
 * holds normalized item cards. Four volatile flags, set by setCatalogMode or setJarMode, choose
 * among those sources and the mini source in RenvorioMiniApi, and each public listing method
 * branches on them. Text from getTextFrom is parsed, then passed through asGamesPage and
 * normalizeGamesInPlace, which stamp _renvorioKind from whichever mode is active at that moment.
 * Download, play and icon URLs are later derived from those tags plus the same flags, so the mode
 * should be set before fetching and kept while its results are in use.
 */
package com.renvorio.mrp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 目录数据源：MRP API；JAR 服务器自带 /api/*。
 */
public final class RenvorioApi {

    /**
     * Root for every other base URL and the prefix used to absolutize relative media, picture and
     * download paths.
     */
    public static final String SITE_BASE = "https://games.example";
    public static final String MRP_BASE = SITE_BASE + "/mrp";
    public static final String API_BASE = MRP_BASE + "/api";
    public static final String JAR_API_BASE = SITE_BASE + "/api";
    public static final String APK_FALLBACK = SITE_BASE + "/native/mrphall.apk";

    /**
     * Both setters leave at most one of the four flags true; all four false selects the MRP
     * catalog.
     */
    private static volatile boolean jarMode = false;
    private static volatile boolean fcMode = false;
    /** VOD 视图：电视剧 + 电影混合，无分类，只搜索+刷新。 */
    private static volatile boolean vodMode = false;
    /** 迷你文件视图：列表/分类/搜索均来自 RenvorioMiniApi。 */
    private static volatile boolean miniMode = false;

    private RenvorioApi() {
    }

    /**
     * Enabling or disabling JAR also clears FC, VOD and mini, so setJarMode(false) always lands on
     * the MRP catalog.
     */
    public static void setJarMode(boolean value) {
        jarMode = value;
        fcMode = false;
        vodMode = false;
        miniMode = false;
    }

    /** 切换目录：MRP / JAR / FC / VOD（影视）/ Mini（迷你文件）。 */
    public static void setCatalogMode(String mode) {
        if ("jar".equals(mode)) {
            jarMode = true; fcMode = false; vodMode = false; miniMode = false;
        } else if ("fc".equals(mode)) {
            jarMode = false; fcMode = true; vodMode = false; miniMode = false;
        } else if ("vod".equals(mode)) {
            jarMode = false; fcMode = false; vodMode = true; miniMode = false;
        } else if ("mini".equals(mode)) {
            jarMode = false; fcMode = false; vodMode = false; miniMode = true;
        } else {
            // Any unrecognized mode, including null, selects the MRP catalog.
            jarMode = false; fcMode = false; vodMode = false; miniMode = false;
        }
    }

    public static boolean isJarMode() {
        return jarMode;
    }

    public static boolean isFcMode() {
        return fcMode;
    }

    public static boolean isVodMode() {
        return vodMode;
    }

    public static boolean isMiniMode() {
        return miniMode;
    }

    /**
     * Only the JAR flag changes the base here; FC requests pass JAR_API_BASE to getTextFrom
     * themselves, so getText in FC mode still reaches the MRP API.
     */
    private static String catalogBase() {
        return jarMode ? JAR_API_BASE : API_BASE;
    }

    public static String getText(String apiPath) throws Exception {
        return getTextFrom(catalogBase(), apiPath);
    }

    /**
     * Ignores the catalog mode, which is why the app-level settings endpoints below use it.
     */
    public static String getTextMrp(String apiPath) throws Exception {
        return getTextFrom(API_BASE, apiPath);
    }

    /**
     * Every failure, including any status other than 200, is rethrown with only the message from
     * RenvorioUiHelper.userMessage. Callers never see the original exception type.
     */
    private static String getTextFrom(String baseUrl, String apiPath) throws Exception {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + apiPath).openConnection();
            // Connect waits up to 15 s and each read up to 30 s; a timeout surfaces as an
            // exception and is rewrapped by the catch below.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");
            conn.setInstanceFollowRedirects(true);
            int code = conn.getResponseCode();
            // Status 400 and above reads the error stream; when that is null (no body), the
            // failure becomes "HTTP <code>" before being rewrapped.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in == null) {
                throw new Exception("HTTP " + code);
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The finally block closes the stream and disconnects even if a read throws midway.
            try {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    bos.write(buf, 0, n);
                }
            } finally {
                in.close();
                conn.disconnect();
            }
            // Decoded as UTF-8 no matter what charset the response declares.
            String body = new String(bos.toByteArray(), Charset.forName("UTF-8"));
            // The body is fully read first, then any status other than exactly 200 fails, so a 201
            // or 204 is treated as an error as well.
            if (code != 200) {
                throw new Exception("请求失败（" + code + "）");
            }
            return body;
        } catch (Exception e) {
            throw new Exception(RenvorioUiHelper.userMessage(e));
        }
    }

    public static JSONObject getJson(String apiPath) throws Exception {
        return new JSONObject(getText(apiPath));
    }

    public static JSONObject getJsonMrp(String apiPath) throws Exception {
        return new JSONObject(getTextMrp(apiPath));
    }

    /**
     * Mutates and returns the same object: {"list":[a,b]} gains "games" pointing at that same
     * array, a page with neither key gets an empty "games", and a null input becomes a new page.
     */
    private static JSONObject asGamesPage(JSONObject json) throws Exception {
        if (json == null) {
            json = new JSONObject();
        }
        if (json.optJSONArray("games") == null && json.optJSONArray("list") != null) {
            json.put("games", json.getJSONArray("list"));
        }
        if (json.optJSONArray("games") == null) {
            json.put("games", new JSONArray());
        }
        normalizeGamesInPlace(json.getJSONArray("games"));
        return json;
    }

    /**
     * Items that are not JSON objects are skipped and stay in the array unchanged.
     */
    private static void normalizeGamesInPlace(JSONArray arr) {
        if (arr == null) return;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject g = arr.optJSONObject(i);
            if (g == null) continue;
            // Errors are swallowed per item, so one bad entry does not stop normalization of the
            // rest.
            try {
                // The tag follows the first true flag in the order FC, VOD, mini, JAR, and falls
                // back to MRP.
                if (fcMode) {
                    g.put("_renvorioKind", "fc");
                } else if (vodMode) {
                    g.put("_renvorioKind", "vod");
                } else if (miniMode) {
                    g.put("_renvorioKind", "mini");
                } else if (jarMode) {
                    g.put("_renvorioKind", "jar");
                    // Copies jarName into filename only when filename is empty, e.g.
                    // {"jarName":"a.jar"} gains filename "a.jar", while an existing filename is
                    // kept.
                    if (g.optString("jarName", g.optString("filename", "")).length() > 0
                            && g.optString("filename", "").length() == 0) {
                        g.put("filename", g.optString("jarName", ""));
                    }
                } else {
                    g.put("_renvorioKind", "mrp");
                }
                // Copies whichever alias field holds the count into downloadCount so later code
                // reads one key.
                long dl = readDownloadCount(g);
                if (dl > 0) {
                    g.put("downloadCount", dl);
                }
                // Fills size from fileSize only when size is missing or not positive.
                if (g.optLong("size", 0) <= 0 && g.optLong("fileSize", 0) > 0) {
                    g.put("size", g.optLong("fileSize"));
                }
            } catch (Exception ignored) {
            }
        }
    }

    /** 读取服务端下载量字段（兼容多后端）。 */
    public static long readDownloadCount(JSONObject g) {
        // Returns the first positive value among downloadCount, downloads, downCount and views;
        // zero or negative values fall through, e.g. downloadCount 0 and downloads "1,200" give
        // 1200.
        if (g == null) return 0L;
        long v = readLongField(g, "downloadCount");
        if (v > 0) return v;
        v = readLongField(g, "downloads");
        if (v > 0) return v;
        v = readLongField(g, "downCount");
        if (v > 0) return v;
        v = readLongField(g, "views");
        if (v > 0) return v;
        return 0L;
    }

    /**
     * Numbers are truncated and strings have commas removed: 12.9 gives 12, "3,400" gives 3400,
     * "7.5" gives 7, and blank or unparseable text gives 0.
     */
    private static long readLongField(JSONObject g, String key) {
        if (!g.has(key) || g.isNull(key)) return 0L;
        try {
            Object raw = g.get(key);
            if (raw instanceof Number) {
                return ((Number) raw).longValue();
            }
            String s = String.valueOf(raw).trim().replace(",", "");
            if (s.length() == 0) return 0L;
            if (s.indexOf('.') >= 0) {
                return (long) Double.parseDouble(s);
            }
            return Long.parseLong(s);
        } catch (Exception ignored) {
        }
        return 0L;
    }

    /** 解析游戏截图 URL 列表（兼容 screenshots / images / introImages 字段）。 */
    public static List<String> screenshotUrls(JSONObject g) {
        // Takes the first field present as an array, absolutizes each entry via absMediaUrl, and
        // drops blanks and duplicates while keeping first-seen order.
        ArrayList<String> out = new ArrayList<String>();
        if (g == null) return out;
        JSONArray arr = g.optJSONArray("screenshots");
        if (arr == null) {
            arr = g.optJSONArray("images");
        }
        if (arr == null) {
            arr = g.optJSONArray("introImages");
        }
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                String u = absMediaUrl(arr.optString(i, ""));
                if (u.length() > 0 && !out.contains(u)) out.add(u);
            }
        }
        // When no array yields a URL, a plain "screenshots" string such as "a.png|b.png" is split
        // on | ; or ,. A value starting with '[' is skipped because optString renders an array
        // field as its JSON text.
        if (out.isEmpty()) {
            String single = g.optString("screenshots", "");
            if (single.length() > 0 && single.charAt(0) != '[') {
                String[] parts = single.split("[|;,]");
                for (String p : parts) {
                    String u = absMediaUrl(p.trim());
                    if (u.length() > 0 && !out.contains(u)) out.add(u);
                }
            }
        }
        return out;
    }

    /**
     * Absolute http(s) URLs pass through unchanged; "/img/a.png" and "img/a.png" both become the
     * site base plus "/img/a.png"; null or blank gives "".
     */
    public static String absMediaUrl(String u) {
        if (u == null) return "";
        u = u.trim();
        if (u.length() == 0) return "";
        if (u.indexOf("http://") == 0 || u.indexOf("https://") == 0) return u;
        if (u.indexOf("/") == 0) return SITE_BASE + u;
        return SITE_BASE + "/" + u.replaceFirst("^/+", "");
    }

    /**
     * Returns only the "games" array of the first non-random page for all categories.
     */
    public static JSONArray popular(int limit, int offset) throws Exception {
        return popularByCategory(null, limit, offset);
    }

    public static JSONObject popularPage(String category, int limit, int offset) throws Exception {
        return popularPage(category, limit, offset, false, 0L);
    }

    /**
     * Mini ignores the random and seed arguments. The MRP branch forwards them to the server as
     * query parameters, while the VOD, FC and JAR branches handle them locally.
     */
    public static JSONObject popularPage(String category, int limit, int offset, boolean random, long seed) throws Exception {
        if (miniMode) return RenvorioMiniApi.listPage(null, category, null, limit, offset);
        if (vodMode) return vodListPage(null, limit, offset, random, seed);
        if (fcMode) return fcListPage(null, category, limit, offset, random, seed);
        if (jarMode) return jarListPage(null, category, limit, offset, random, seed);
        // The category is URL-encoded, and random=1 plus the seed ask the MRP server for its own
        // shuffled order.
        String path = "/games/popular?limit=" + limit + "&offset=" + offset;
        if (category != null && category.length() > 0) {
            path += "&category=" + URLEncoder.encode(category, "UTF-8");
        }
        if (random) {
            path += "&random=1&seed=" + seed;
        }
        return asGamesPage(getJson(path));
    }

    // ─── VOD（影视：电视剧 + 电影混合）─────────────────────────

    /** VOD 条目总数缓存（用于随机翻页的页数上限）。 */
    private static volatile int vodShowTotal = -1;
    /**
     * Like the show total, -1 means not yet known.
     */
    private static volatile int vodMovieTotal = -1;
    /**
     * Time of the last total refresh, checked against the five-minute window in ensureVodTotals.
     */
    private static volatile long vodTotalAt = 0;

    /** VOD 视图分页：把 vod shows + movie files 转成统一 game 卡片形状。 */
    private static JSONObject vodListPage(String q, int limit, int offset) throws Exception {
        // Non-random form used by search and byDeveloperPage, so the keyword always selects
        // offset-based paging.
        return vodListPage(q, limit, offset, false, 0L);
    }

    /**
     * Splits the limit between movies and shows, fetches one page of each, interleaves the two,
     * optionally shuffles, and wraps the result as a games page.
     */
    private static JSONObject vodListPage(String q, int limit, int offset, boolean random, long seed) throws Exception {
        int lim = Math.max(limit, 1);
        String keyword = q == null ? "" : q.trim();

        // 电影(files)占一半（向下取整，至少 1），其余给电视剧(shows)，交错展示。
        int movieLim = Math.max(1, lim / 2);
        // Examples: limit 10 gives 5 movies and 5 shows, limit 3 gives 1 movie and 2 shows, and
        // limit 1 still asks for 1 of each, so a page can hold up to two items.
        int showLim = Math.max(1, lim - movieLim);

        // 随机：换算每个源自己的页码（电视剧/电影总数不同，不能共用一个页码）。
        // 普通/默认展示：由 offset 推出页码。
        int showPage;
        int moviePage;
        // Random page picking applies only without a keyword; a search always pages by offset.
        if (random && keyword.length() == 0) {
            ensureVodTotals();
            // Ceiling division: 23 shows at 5 per page gives (23 + 4) / 5 = 5 pages. An unknown or
            // zero total counts as 1, giving a single page.
            int showPages = Math.max(1, (Math.max(vodShowTotal, 1) + showLim - 1) / showLim);
            int moviePages = Math.max(1, (Math.max(vodMovieTotal, 1) + movieLim - 1) / movieLim);
            // Example with offset 10, seed 3 and 5 show pages: 10*131 + 3 = 1313, 1313 % 5 = 3, so
            // show page 4. With 3 movie pages, 3*7 + 10*97 + 13 = 1004, 1004 % 3 = 2, so movie
            // page 3.
            showPage = 1 + (int) (Math.abs(offset * 131L + seed) % showPages);
            moviePage = 1 + (int) (Math.abs(seed * 7L + offset * 97L + 13L) % moviePages);
        } else {
            // Offset 20 with limit 10 gives page 3, and both sources use that same page number.
            showPage = Math.max(1, offset / lim + 1);
            moviePage = showPage;
        }

        // Two separate requests; if either throws, the whole page fails.
        JSONObject showsRoot = RenvorioVodApi.shows(keyword, showPage, showLim);
        JSONObject moviesRoot = RenvorioVodApi.files("movie", keyword, moviePage, movieLim);

        // 无搜索的默认列表刷新总数（供下次随机翻页用）。
        if (keyword.length() == 0) {
            // optInt keeps the previous total when a response lacks "total", so a cached value is
            // not erased.
            vodShowTotal = showsRoot.optInt("total", vodShowTotal);
            vodMovieTotal = moviesRoot.optInt("total", vodMovieTotal);
            vodTotalAt = System.currentTimeMillis();
        }

        // 收集两源条目。
        List<JSONObject> shows = new ArrayList<JSONObject>();
        List<JSONObject> movies = new ArrayList<JSONObject>();
        JSONArray sItems = showsRoot.optJSONArray("items");
        if (sItems != null) {
            for (int i = 0; i < sItems.length(); i++) {
                JSONObject s = sItems.optJSONObject(i);
                if (s != null) shows.add(vodShowToGame(s));
            }
        }
        JSONArray mItems = moviesRoot.optJSONArray("items");
        if (mItems != null) {
            for (int i = 0; i < mItems.length(); i++) {
                JSONObject f = mItems.optJSONObject(i);
                if (f != null) movies.add(vodFileToGame(f));
            }
        }
        JSONArray out = new JSONArray();
        // 电视剧、电影逐条交替，各自内部顺序保留。
        int si = 0;
        int mi = 0;
        // Shows and movies alternate starting with a show, and the longer list fills the end: 3
        // shows and 1 movie give s0, m0, s1, s2.
        while (si < shows.size() || mi < movies.size()) {
            if (si < shows.size()) out.put(shows.get(si++));
            if (mi < movies.size()) out.put(movies.get(mi++));
        }

        // 随机，或无搜索的第一页：打散。
        if ((random || (keyword.length() == 0 && offset == 0)) && out.length() > 1) {
            // A nonzero seed makes the shuffle repeatable for the same offset; without one, the
            // current time is used, so the unfiltered first page reorders on every call.
            long key = (seed != 0L) ? (offset + seed) : System.currentTimeMillis();
            out = shuffleJsonArray(out, key);
        }

        // Receives the final, shuffled list that is returned to the caller.
        RenvorioVodMeta.rememberAll(out);

        JSONObject page = new JSONObject();
        page.put("ok", true);
        page.put("games", out);
        // The total is the sum of both sources' totals, while "page" reports only the show page
        // number.
        page.put("total", showsRoot.optInt("total", 0) + moviesRoot.optInt("total", 0));
        page.put("page", showPage);
        if (random) {
            page.put("random", true);
            page.put("seed", seed);
        }
        // Items already carry the vod tag; this pass adds downloadCount and size only where alias
        // fields exist.
        return asGamesPage(page);
    }

    /** 懒加载/刷新 VOD 总数（电视剧/电影各 1 次轻量请求）。 */
    private static void ensureVodTotals() {
        // Skips the network when both totals are positive and were refreshed less than five
        // minutes ago.
        long now = System.currentTimeMillis();
        if (vodShowTotal > 0 && vodMovieTotal > 0 && now - vodTotalAt < 5 * 60 * 1000L) return;
        try {
            // A page size of 1 keeps the probe light, since only the "total" field is read; the
            // result is clamped to at least 1.
            JSONObject r = RenvorioVodApi.shows("", 1, 1);
            vodShowTotal = Math.max(1, r.optInt("total", 1));
        } catch (Exception e) {
            // On failure, a previously known positive total is kept; otherwise 100 is assumed so
            // random paging still has a range.
            if (vodShowTotal <= 0) vodShowTotal = 100;
        }
        try {
            JSONObject r = RenvorioVodApi.files("movie", "", 1, 1);
            vodMovieTotal = Math.max(1, r.optInt("total", 1));
        } catch (Exception e) {
            if (vodMovieTotal <= 0) vodMovieTotal = 100;
        }
        vodTotalAt = now;
    }

    /** VOD 电视剧 → 统一 game 卡片（海报 + description 集数 / "选集"）。 */
    private static JSONObject vodShowToGame(JSONObject s) throws Exception {
        JSONObject g = new JSONObject();
        // The id is show_key, then the source "id", and the display name falls back to that id and
        // finally to a placeholder.
        String showKey = s.optString("show_key", s.optString("id", ""));
        String name = s.optString("title", showKey.length() > 0 ? showKey : "未命名");
        int epCount = s.optInt("episode_count", 0);
        g.put("id", showKey);
        g.put("name", name);
        g.put("title", name);
        g.put("kind", "vod");
        g.put("type", "vod");
        g.put("_renvorioKind", "vod");
        g.put("vod_item", "series");
        g.put("show_key", showKey);
        g.put("episode_count", epCount);
        g.put("season_count", s.optInt("season_count", 0));
        // With an episode count the description shows it, e.g. 12 gives "… 12 集"; otherwise it
        // prompts to open the episode picker.
        if (epCount > 0) {
            g.put("description", "电视剧 · " + epCount + " 集");
            g.put("intro", epCount + " 集");
        } else {
            g.put("description", "电视剧 · 点开选集");
        }
        putVodPoster(g, s);
        return g;
    }

    /** VOD 电影 → 统一 game 卡片（单条，点开直接播）。 */
    private static JSONObject vodFileToGame(JSONObject f) throws Exception {
        JSONObject g = new JSONObject();
        long fileId = f.optLong("id", 0);
        String name = f.optString("title", f.optString("name", "未命名"));
        // optString returns "" when "title" exists but is empty, so this check catches that case.
        if (name.length() == 0) name = "未命名";
        // 用 "f:"+fileId 做 id，与电视剧的 showKey 不撞；详情页识别 f: 前缀直播。
        g.put("id", "f:" + fileId);
        g.put("file_id", fileId);
        g.put("name", name);
        g.put("title", name);
        g.put("kind", "vod");
        g.put("type", "vod");
        g.put("_renvorioKind", "vod");
        g.put("vod_item", "movie");
        g.put("description", "电影 · 点开播放");
        g.put("intro", "电影");
        String showKey = f.optString("show_key", "");
        if (showKey.length() > 0) g.put("show_key", showKey);
        String path = f.optString("path", "");
        if (path.length() > 0) g.put("path", path);
        long size = f.optLong("size", 0);
        if (size > 0) g.put("size", size);
        putVodPoster(g, f);
        return g;
    }

    /** 把 VOD 条目的海报字段归一：poster_url=http / poster_path=dav 相对路径。 */
    private static void putVodPoster(JSONObject g, JSONObject v) throws Exception {
        // poster_url wins over poster_path; a non-http value is kept as dav_poster_path, an http
        // one becomes both icon and iconUrl, and an empty one sets neither.
        String posterUrl = v.optString("poster_url", "");
        if (posterUrl.length() == 0) posterUrl = v.optString("poster_path", "");
        if (posterUrl.length() > 0 && !posterUrl.startsWith("http")) {
            g.put("dav_poster_path", posterUrl);
        } else if (posterUrl.startsWith("http")) {
            g.put("icon", posterUrl);
            g.put("iconUrl", posterUrl);
        }
        String overview = v.optString("overview", "");
        if (overview.length() > 0) g.put("overview", overview);
    }

    /** 该条目是否来自 VOD 视图（电视剧或电影）。 */
    public static boolean isVodGame(JSONObject g) {
        // Any of the three kind fields equal to "vod", ignoring case, qualifies; otherwise the
        // answer is the VOD mode flag, so in VOD mode every item counts.
        if (g == null) return false;
        if ("vod".equalsIgnoreCase(g.optString("_renvorioKind", ""))) return true;
        if ("vod".equalsIgnoreCase(g.optString("kind", ""))) return true;
        if ("vod".equalsIgnoreCase(g.optString("type", ""))) return true;
        return vodMode;
    }

    /** 是否电影条目（单条直播，非选集）。 */
    public static boolean isVodMovie(JSONObject g) {
        if (g == null) return false;
        if ("movie".equalsIgnoreCase(g.optString("vod_item", ""))) return true;
        // Without the vod_item marker, a positive file_id together with the "f:" id prefix also
        // identifies a movie.
        return g.optLong("file_id", 0) > 0 && g.optString("id", "").startsWith("f:");
    }

    /**
     * Always queries the FC endpoints on the JAR server. The all-categories and popular labels are
     * not sent as a category, so they list everything.
     */
    private static JSONObject fcListPage(String q, String category, int limit, int offset, boolean random, long seed) throws Exception {
        int lim = Math.max(limit, 1);
        int off = Math.max(offset, 0);
        String path = "/fc/games?limit=" + lim + "&offset=" + off;
        if (q != null && q.length() > 0) {
            path += "&q=" + URLEncoder.encode(q, "UTF-8");
        }
        if (category != null && category.length() > 0 && !"全部".equals(category) && !"all".equalsIgnoreCase(category)
                && !"热门".equals(category) && !"热门排行".equals(category)) {
            path += "&category=" + URLEncoder.encode(category, "UTF-8");
        }
        JSONObject page = asGamesPage(new JSONObject(getTextFrom(JAR_API_BASE, path)));
        // Only the first page (offset 0) is shuffled, locally with the seed. Later pages come back
        // in server order without the random marker, and the seed is never sent to the server.
        if (random && offset == 0) {
            JSONArray games = page.optJSONArray("games");
            if (games != null && games.length() > 1) {
                games = shuffleJsonArray(games, seed);
                page.put("games", games);
            }
            page.put("random", true);
            page.put("seed", seed);
        }
        return page;
    }

    /**
     * Unlike FC, only the all-categories labels are dropped here. getJson goes through
     * catalogBase, which points at the JAR server because every caller reaches this branch only in
     * JAR mode.
     */
    private static JSONObject jarListPage(String q, String category, int limit, int offset, boolean random, long seed) throws Exception {
        int lim = Math.max(limit, 1);
        int off = Math.max(offset, 0);
        String path = "/games?limit=" + lim + "&offset=" + off;
        if (q != null && q.length() > 0) {
            path += "&q=" + URLEncoder.encode(q, "UTF-8");
        }
        if (category != null && category.length() > 0 && !"全部".equals(category) && !"all".equalsIgnoreCase(category)) {
            path += "&category=" + URLEncoder.encode(category, "UTF-8");
        }
        JSONObject page = asGamesPage(getJson(path));
        if (random && offset == 0) {
            JSONArray games = page.optJSONArray("games");
            if (games != null && games.length() > 1) {
                games = shuffleJsonArray(games, seed);
                page.put("games", games);
            }
            page.put("random", true);
            page.put("seed", seed);
        }
        return page;
    }

    /**
     * Non-object entries are dropped. A seed of zero or below is replaced by the current time, so
     * such shuffles are not repeatable.
     */
    private static JSONArray shuffleJsonArray(JSONArray source, long seed) throws Exception {
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (int i = 0; i < source.length(); i++) {
            JSONObject g = source.optJSONObject(i);
            if (g != null) items.add(g);
        }
        Collections.shuffle(items, new Random(seed <= 0 ? System.currentTimeMillis() : seed));
        JSONArray out = new JSONArray();
        for (int i = 0; i < items.size(); i++) out.put(items.get(i));
        return out;
    }

    /**
     * Returns an empty array rather than null when the page has no "games".
     */
    public static JSONArray popularByCategory(String category, int limit, int offset) throws Exception {
        JSONObject page = popularPage(category, limit, offset);
        return page.optJSONArray("games") != null ? page.getJSONArray("games") : new JSONArray();
    }

    /**
     * VOD has no server categories and gets one synthetic "all" entry. FC reads the FC categories
     * endpoint, and MRP or JAR read theirs through catalogBase.
     */
    public static JSONArray categories() throws Exception {
        if (miniMode) return RenvorioMiniApi.categories();
        if (vodMode) {
            JSONArray arr = new JSONArray();
            JSONObject all = new JSONObject();
            all.put("name", "全部");
            all.put("id", "all");
            arr.put(all);
            return arr;
        }
        if (fcMode) {
            JSONObject json = new JSONObject(getTextFrom(JAR_API_BASE, "/fc/categories"));
            JSONArray arr = json.optJSONArray("categories");
            return arr != null ? arr : new JSONArray();
        }
        JSONObject json = getJson("/games/categories");
        JSONArray arr = json.optJSONArray("categories");
        return arr != null ? arr : new JSONArray();
    }

    /**
     * Each mode reuses its own list routine with the keyword and no category; the MRP branch sends
     * a null query as an empty q.
     */
    public static JSONArray search(String q, int limit, int offset) throws Exception {
        if (miniMode) {
            JSONObject page = RenvorioMiniApi.listPage(null, null, q, limit, offset);
            return page.optJSONArray("games") != null ? page.getJSONArray("games") : new JSONArray();
        }
        if (vodMode) {
            JSONObject page = vodListPage(q, limit, offset);
            return page.optJSONArray("games") != null ? page.getJSONArray("games") : new JSONArray();
        }
        if (fcMode) {
            JSONObject page = fcListPage(q, null, limit, offset, false, 0L);
            return page.optJSONArray("games") != null ? page.getJSONArray("games") : new JSONArray();
        }
        if (jarMode) {
            JSONObject page = jarListPage(q, null, limit, offset, false, 0L);
            return page.optJSONArray("games") != null ? page.getJSONArray("games") : new JSONArray();
        }
        JSONObject page = asGamesPage(getJson("/games?q=" + URLEncoder.encode(q == null ? "" : q, "UTF-8")
                + "&limit=" + limit + "&offset=" + offset));
        return page.optJSONArray("games") != null ? page.getJSONArray("games") : new JSONArray();
    }

    /**
     * In mini, VOD and JAR modes the developer name is used as a search keyword. In the other
     * modes it is sent as the developer query parameter, to the FC server in FC mode.
     */
    public static JSONObject byDeveloperPage(String developer, int limit, int offset) throws Exception {
        if (miniMode) return RenvorioMiniApi.listPage(null, null, developer, limit, offset);
        if (vodMode) return vodListPage(developer, limit, offset);
        // Encoded up front, though the JAR branch passes the raw name to jarListPage, which
        // encodes it itself.
        String enc = URLEncoder.encode(developer == null ? "" : developer, "UTF-8");
        if (jarMode) {
            return jarListPage(developer, null, limit, offset, false, 0L);
        }
        if (fcMode) {
            return asGamesPage(new JSONObject(getTextFrom(JAR_API_BASE, "/fc/games?developer=" + enc + "&limit=" + limit
                    + "&offset=" + offset)));
        }
        return asGamesPage(getJson("/games?developer=" + enc + "&limit=" + limit + "&offset=" + offset));
    }

    /**
     * Always read from the MRP API regardless of mode; returns null when the response has no
     * "announcement" object.
     */
    public static JSONObject announcement() throws Exception {
        JSONObject json = getJsonMrp("/app-announcement");
        return json.optJSONObject("announcement");
    }

    public static JSONObject appVersion() throws Exception {
        JSONObject json = getJsonMrp("/app-version");
        return json.optJSONObject("version");
    }

    /**
     * When the response lacks a "templates" wrapper, the whole root object is returned instead.
     */
    public static JSONObject appKeyboardTemplates() throws Exception {
        JSONObject json = getJsonMrp("/app-keyboard-templates");
        JSONObject templates = json.optJSONObject("templates");
        return templates != null ? templates : json;
    }

    /**
     * Returned unwrapped as the FC server sends it.
     */
    public static JSONObject fcPadTemplates() throws Exception {
        return new JSONObject(getTextFrom(JAR_API_BASE, "/fc/pad-templates"));
    }

    public static JSONObject appSplash() throws Exception {
        JSONObject json = getJsonMrp("/app-splash");
        JSONObject splash = json.optJSONObject("splash");
        return splash != null ? splash : json;
    }

    /**
     * Examples: imageUrl "data/s.png" gives the MRP base plus "/data/s.png"; otherwise imagePath
     * "s.png" gives the MRP base plus "/data/s.png". Any other imageUrl form falls through to
     * imagePath.
     */
    public static String splashImageUrl(JSONObject splash) {
        if (splash == null) return "";
        String url = splash.optString("imageUrl", "");
        if (url.indexOf("http://") == 0 || url.indexOf("https://") == 0) return url;
        if (url.indexOf("/data/") == 0) return MRP_BASE + url;
        if (url.indexOf("data/") == 0) return MRP_BASE + "/" + url;
        String path = splash.optString("imagePath", "");
        if (path.length() > 0) {
            if (path.indexOf("http://") == 0 || path.indexOf("https://") == 0) return path;
            if (path.indexOf("/data/") == 0) return MRP_BASE + path;
            return MRP_BASE + "/data/" + path.replaceFirst("^/+", "");
        }
        return "";
    }

    /**
     * Mini looks the item up in its list, VOD builds a card locally or from the show endpoint, and
     * FC, JAR and MRP fetch a detail endpoint.
     */
    public static JSONObject gameDetail(String id) throws Exception {
        if (miniMode) {
            String mid = id == null ? "" : id;
            // There is no single-item lookup here; up to 5000 mini items are fetched and scanned
            // for a match on id, mini_id, or id with an "m:" prefix.
            JSONArray gs = RenvorioMiniApi.listPage(null, null, null, 5000, 0).optJSONArray("games");
            if (gs != null) {
                for (int i = 0; i < gs.length(); i++) {
                    JSONObject g = gs.optJSONObject(i);
                    if (g == null) continue;
                    if (mid.equals(g.optString("id", "")) || mid.equals(g.optString("mini_id", ""))
                            || ("m:" + mid).equals(g.optString("id", ""))) {
                        return g;
                    }
                }
            }
            // No match still yields a minimal card, with the "m:" prefix added once, so callers
            // never receive null.
            JSONObject lite = new JSONObject();
            lite.put("id", mid.startsWith("m:") ? mid : "m:" + mid);
            lite.put("name", mid);
            lite.put("_renvorioKind", "mini");
            return lite;
        }
        if (vodMode) {
            String vid = id == null ? "" : id;
            JSONObject game;
            // Movie ids need no request: "f:42" gives file_id 42, and an unparseable suffix such
            // as "f:abc" gives 0.
            if (vid.startsWith("f:")) {
                game = new JSONObject();
                game.put("id", vid);
                try {
                    game.put("file_id", Long.parseLong(vid.substring(2)));
                } catch (Exception e) {
                    game.put("file_id", 0L);
                }
                game.put("name", vid);
                game.put("vod_item", "movie");
                game.put("kind", "vod");
                game.put("_renvorioKind", "vod");
                game.put("description", "电影 · 点开播放");
            } else {
                JSONObject root = RenvorioVodApi.show(vid);
                JSONObject show = root.optJSONObject("show");
                // Accepts both a wrapped {"show":{…}} response and a bare show object.
                game = vodShowToGame(show != null ? show : root);
            }
            JSONArray wrap = new JSONArray();
            wrap.put(game);
            // The single item is wrapped in an array so the shared normalization applies to it
            // too.
            normalizeGamesInPlace(wrap);
            return game;
        }
        String path = id == null ? "" : id;
        try {
            // The id is encoded as one path segment; URLEncoder turns a space into "+".
            path = URLEncoder.encode(path, "UTF-8");
        } catch (Exception ignored) {
        }
        JSONObject json;
        if (fcMode) {
            json = new JSONObject(getTextFrom(JAR_API_BASE, "/fc/games/" + path));
        } else {
            json = getJson("/games/" + path);
        }
        // Detail responses may wrap the item in "game" or be the item itself.
        JSONObject game = json.optJSONObject("game");
        if (game == null) {
            game = json;
        }
        if (fcMode) {
            try { game.put("_renvorioKind", "fc"); } catch (Exception ignored) {}
        }
        JSONArray wrap = new JSONArray();
        wrap.put(game);
        normalizeGamesInPlace(wrap);
        return game;
    }

    public static JSONObject fcExtras(String id) throws Exception {
        String enc = id == null ? "" : id;
        try { enc = URLEncoder.encode(enc, "UTF-8"); } catch (Exception ignored) {}
        return new JSONObject(getTextFrom(JAR_API_BASE, "/fc/games/" + enc + "/extras"));
    }

    /** 列表行信息合并到详情响应。 */
    public static JSONObject mergeDetail(JSONObject listGame, JSONObject detailGame) {
        // Either side null returns the other. The detail is copied through its text form, so
        // neither input is modified.
        if (detailGame == null) return listGame;
        if (listGame == null) return detailGame;
        try {
            JSONObject merged = new JSONObject(detailGame.toString());
            String[] copy = {
                "picPath", "icon", "iconPath", "_renvorioKind", "filename", "jarName",
                "description", "category", "genre", "publisher", "company", "developer",
                "players", "uploadedByNickname", "serverDownloadUrl", "downloadUrl",
            };
            for (String k : copy) {
                // A listed field is taken from the list row only when the detail lacks it or has
                // it blank, so non-empty detail values always win.
                if (merged.optString(k, "").length() == 0 && listGame.optString(k, "").length() > 0) {
                    merged.put(k, listGame.get(k));
                }
            }
            // Keeps the larger of the two counts, since either source may have the alias field or
            // a fresher value.
            long dl = Math.max(readDownloadCount(listGame), readDownloadCount(merged));
            if (dl > 0) {
                merged.put("downloadCount", dl);
            }
            // List-row screenshots are used only when the detail has no screenshots array or an
            // empty one.
            if ((merged.optJSONArray("screenshots") == null || merged.optJSONArray("screenshots").length() == 0)
                    && listGame.optJSONArray("screenshots") != null
                    && listGame.optJSONArray("screenshots").length() > 0) {
                merged.put("screenshots", listGame.getJSONArray("screenshots"));
            }
            JSONArray arr = new JSONArray();
            arr.put(merged);
            normalizeGamesInPlace(arr);
            return merged;
        } catch (Exception e) {
            return detailGame;
        }
    }

    /**
     * Builds the endpoint from the current mode alone: FC and JAR use the JAR server and MRP uses
     * its per-game download path.
     */
    public static String downloadUrl(String id) {
        try {
            if (fcMode) {
                return JAR_API_BASE + "/fc/download/" + URLEncoder.encode(id, "UTF-8");
            }
            if (jarMode) {
                return JAR_API_BASE + "/download/" + URLEncoder.encode(id, "UTF-8");
            }
            return API_BASE + "/games/" + URLEncoder.encode(id, "UTF-8") + "/download";
        } catch (Exception e) {
            // If encoding throws, the same URLs are built with the raw id.
            if (fcMode) return JAR_API_BASE + "/fc/download/" + id;
            return jarMode ? (JAR_API_BASE + "/download/" + id) : (API_BASE + "/games/" + id + "/download");
        }
    }

    /** 优先使用详情里的服务器直链（支持 /roms/xxx.nes 与 /emu/fc/...）。 */
    public static String downloadUrl(JSONObject g) {
        // A null item falls back to the mode-based URL for an empty id.
        if (g == null) {
            return downloadUrl("");
        }
        String server = g.optString("serverDownloadUrl", "").trim();
        if (server.length() == 0) {
            server = g.optString("downloadUrl", "").trim();
        }
        // A server path such as "/roms/x.nes" is prefixed with the site base; an absolute URL is
        // used only if it contains /roms/ or /emu/fc/, and anything else falls through to id-based
        // routing.
        if (server.startsWith("/emu/fc/") || server.startsWith("/roms/")) {
            return SITE_BASE + server;
        }
        if (server.startsWith("http://") || server.startsWith("https://")) {
            if (server.contains("/roms/") || server.contains("/emu/fc/")) {
                return server;
            }
        }
        String id = g.optString("id", "");
        String kind = g.optString("_renvorioKind", "");
        // An item tagged fc goes to the FC download. In FC mode an untagged item does too, but one
        // tagged jar or mrp keeps its own route.
        if ("fc".equals(kind) || (fcMode && !"jar".equals(kind) && !"mrp".equals(kind))) {
            try {
                return JAR_API_BASE + "/fc/download/" + URLEncoder.encode(id, "UTF-8");
            } catch (Exception e) {
                return JAR_API_BASE + "/fc/download/" + id;
            }
        }
        return downloadUrl(id);
    }

    /**
     * Needs jarName or filename and returns the site root without one; the MIDlet class is
     * appended only when present.
     */
    public static String jarPlayUrl(JSONObject g) {
        if (g == null) return SITE_BASE + "/";
        String jar = g.optString("jarName", g.optString("filename", ""));
        String midlet = g.optString("midletClassName", "");
        if (jar.length() == 0) return SITE_BASE + "/";
        try {
            // URLEncoder encodes spaces as "+", which is replaced by %20 so the name stays a valid
            // path segment.
            String url = SITE_BASE + "/main.html?jars=jar/"
                    + URLEncoder.encode(jar, "UTF-8").replace("+", "%20")
                    + "&jad=";
            if (midlet.length() > 0) {
                url += "&midletClassName=" + URLEncoder.encode(midlet, "UTF-8");
            }
            return url;
        } catch (Exception e) {
            return SITE_BASE + "/main.html?jars=jar/" + jar;
        }
    }

    /** 当前是否 JAR 目录条目。 */
    public static boolean isJarGame(JSONObject g) {
        // FC, VOD and mini modes always answer false. Otherwise the item's tag decides, and a null
        // or untagged item follows the JAR flag.
        if (fcMode || vodMode || miniMode) return false;
        if (g == null) {
            return jarMode;
        }
        String kind = g.optString("_renvorioKind", "");
        if ("fc".equals(kind) || "vod".equals(kind) || "mini".equals(kind)) return false;
        if ("jar".equals(kind)) return true;
        if ("mrp".equals(kind)) return false;
        return jarMode;
    }

    /**
     * Depends only on the current mode; the item itself is not inspected.
     */
    public static boolean isFcGame(JSONObject g) {
        return fcMode;
    }

    /**
     * In VOD mode or for VOD items the result is always "", and mini items go through
     * RenvorioMiniApi.resolveIcon.
     */
    public static String iconUrl(JSONObject g) {
        if (g == null) return "";
        if (isVodGame(g) || vodMode) {
            return "";
        }
        // For mini items the icon field is tried before iconUrl when neither is absolute, and the
        // choice is passed to RenvorioMiniApi.resolveIcon.
        if (RenvorioMiniApi.isMiniGame(g) || miniMode) {
            String miniIconUrl = g.optString("iconUrl", "");
            if (miniIconUrl.indexOf("http://") == 0 || miniIconUrl.indexOf("https://") == 0) return miniIconUrl;
            String miniIcon = g.optString("icon", "");
            if (miniIcon.indexOf("http://") == 0 || miniIcon.indexOf("https://") == 0) return miniIcon;
            return RenvorioMiniApi.resolveIcon(miniIcon.length() > 0 ? miniIcon : miniIconUrl);
        }
        // For other items, absolute icon, iconUrl and picPath values are tried in that order, then
        // the relative forms.
        String icon = g.optString("icon", "");
        if (icon.indexOf("http://") == 0 || icon.indexOf("https://") == 0) return icon;
        String iu = g.optString("iconUrl", "");
        if (iu.indexOf("http://") == 0 || iu.indexOf("https://") == 0) return iu;
        String pic = g.optString("picPath", "");
        if (pic.indexOf("http://") == 0 || pic.indexOf("https://") == 0) return pic;
        if (pic.length() > 0) {
            if (pic.indexOf("/") == 0) return SITE_BASE + pic;
            return SITE_BASE + "/" + pic.replaceFirst("^/+", "");
        }
        // An icon under data/ resolves to the MRP base, e.g. "data/i.png" gives the MRP base plus
        // "/data/i.png".
        if (icon.indexOf("/data/") == 0) return MRP_BASE + icon;
        if (icon.indexOf("data/") == 0) return MRP_BASE + "/" + icon;
        String ip = g.optString("iconPath", "");
        if (ip.length() > 0) {
            if (ip.indexOf("http://") == 0 || ip.indexOf("https://") == 0) return ip;
            if (ip.indexOf("/data/") == 0) return MRP_BASE + ip;
            // img/ paths live under the site base, e.g. "img/a.png" gives the site base plus
            // "/img/a.png"; any other relative iconPath goes under the MRP data folder.
            if (ip.indexOf("img/") == 0) return SITE_BASE + "/" + ip;
            return MRP_BASE + "/data/" + ip.replaceFirst("^/+", "");
        }
        // Inline data:image icons are not turned into URLs and end with "".
        if (icon.length() > 0 && icon.indexOf("data:image") != 0) {
            if (icon.indexOf("img/") == 0) return SITE_BASE + "/" + icon;
            return MRP_BASE + "/data/" + icon.replaceFirst("^/+", "");
        }
        return "";
    }
}
