/*
 * Loads a mini-game catalog over HTTP, keeps it in memory for ten minutes, and serves a category
 * list and filtered, sorted, paged results as hall-game JSON objects. ensureLoaded drives loading:
 * it takes the endpoint list from apis.json or the config URL, races every endpoint on its own
 * thread, and keeps the first non-empty data array in cachedRaw. The winning endpoint URL rebinds
 * the icon site and oss bases, and resolveIconSite and resolveIconOss build icon URLs from those
 * bases. All state is static and shared by every caller. Without a bound Context, nothing is read
 * from or written to disk.
 */
package com.renvorio.mrp;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mini 小游戏列表接口。
 * 唯一列表：data 直出数组；分页/搜索在本地内存完成。热门=updated_at 降序。
 * 图标：按最后成功的接口域名构造站点槽与 oss 槽，两槽可互为回退。
 */
public final class RenvorioMiniApi {

    /** 默认 API 地址。 */
    public static final String API_URL = "http://mg.oldhost.example/dymg/api.php";

    /** 远程拉取接口列表的地址（返回 {"apis":[...]}）。 */
    public static final String CONFIG_URL = "https://config.apihost.example/api/mini/apis";

    /** 默认图标站点槽。 */
    public static final String ICON_SITE = "http://mg.newhost.example/dymg";

    /** 旧图标站点槽：相对路径 /game_icons/xxx.png 在此站。 */
    public static final String ICON_SITE_LEGACY = "http://mg.oldhost.example/dymg";

    /** 默认图标 oss 槽。 */
    public static final String ICON_CDN = "http://oss.newhost.example/game_icons/";

    /** 旧图标 oss 槽：oss 整文件名 png。 */
    public static final String ICON_CDN_LEGACY = "http://oss.oldhost.example/game_icons/";

    /** 当前激活的图标槽，与最后成功的 api.php 绑定。 */
    private static volatile String activeIconSite = ICON_SITE;
    /**
     * Set together with activeIconSite by bindIconBaseFromApi. Readers go through the accessors,
     * which fall back to the defaults when a value is empty.
     */
    private static volatile String activeIconOss = ICON_CDN;
    /**
     * Stays empty until a race has a winner. writeCache records it as source_api only when it is
     * non-empty.
     */
    private static volatile String activeApiUrl = "";

    /** 从成功的 api.php 记录域名；站点前缀 + oss.<上级域名>/game_icons/ */
    public static void bindIconBaseFromApi(String apiUrl) {
        if (apiUrl == null || apiUrl.length() == 0) return;
        try {
            URL u = new URL(apiUrl);
            String host = u.getHost();
            if (host == null || host.length() == 0) return;
            String scheme = u.getProtocol() != null ? u.getProtocol() : "http";
            String path = u.getPath() != null ? u.getPath() : "";
            int idx = path.lastIndexOf("/api.php");
            String sitePrefix;
            // The check is idx > 0, so a path that is exactly "/api.php" falls through to the
            // /dymg rules and ends as host + "/dymg".
            if (idx > 0) {
                sitePrefix = scheme + "://" + host + path.substring(0, idx);
            } else {
                int dym = path.indexOf("/dymg");
                if (dym >= 0) {
                    sitePrefix = scheme + "://" + host + path.substring(0, dym + "/dymg".length());
                } else {
                    sitePrefix = scheme + "://" + host + "/dymg";
                }
            }
            // Strips trailing slashes so that the "/game_icons/..." suffixes appended later never
            // produce a double slash.
            while (sitePrefix.endsWith("/")) {
                sitePrefix = sitePrefix.substring(0, sitePrefix.length() - 1);
            }
            // 去掉第一级子域名，得到 oss 所在的上级域名
            String ossHost = host;
            int dot = host.indexOf('.');
            // A host with no dot, or one ending in its only dot, is kept whole, so "localhost"
            // yields "oss.localhost".
            if (dot > 0 && dot + 1 < host.length()) {
                ossHost = host.substring(dot + 1);
            }
            String ossBase = scheme + "://oss." + ossHost + "/game_icons/";
            // The three fields are assigned only after every derivation above has succeeded.
            activeApiUrl = apiUrl;
            activeIconSite = sitePrefix;
            activeIconOss = ossBase;
        } catch (Throwable ignore) { }
    }

    public static String activeIconSite() {
        String s = activeIconSite;
        return (s != null && s.length() > 0) ? s : ICON_SITE;
    }

    public static String activeIconOss() {
        String s = activeIconOss;
        return (s != null && s.length() > 0) ? s : ICON_CDN;
    }

    public static final String MAINT_MSG = "正在维护，请稍后尝试";
    private static final String CACHE_DIR = "renvorio_mini";
    private static final String CACHE_FILE = "catalog.json";
    private static final String APIS_FILE = "apis.json";

    private static volatile JSONArray cachedRaw;
    private static volatile long cachedAt;
    private static Context appCtx;

    private RenvorioMiniApi() {}

    /**
     * Stores the application context, so holding it does not keep an Activity alive.
     */
    public static void bind(Context context) {
        if (context != null) appCtx = context.getApplicationContext();
    }

    /**
     * Forces the next ensureLoaded to refetch. It does not touch the files on disk or the icon
     * bindings.
     */
    public static void invalidateCache() {
        cachedRaw = null;
        cachedAt = 0L;
    }

    /** 从缓存数据提取所有分类（去重排序）。 */
    public static JSONArray categories() throws Exception {
        // Throws MAINT_MSG when no endpoint returns data.
        ensureLoaded(appCtx);
        Set<String> set = new HashSet<String>();
        // Reads the field again after loading, because a concurrent invalidateCache may have set
        // it back to null.
        JSONArray raw = cachedRaw != null ? cachedRaw : new JSONArray();
        for (int i = 0; i < raw.length(); i++) {
            JSONObject o = raw.optJSONObject(i);
            if (o == null) continue;
            JSONArray cat = o.optJSONArray("category");
            if (cat == null) continue;
            for (int j = 0; j < cat.length(); j++) {
                String s = cat.optString(j, "").trim();
                if (s.length() > 0) set.add(s);
            }
        }
        List<String> list = new ArrayList<String>(set);
        // Sorts names in natural String order. The synthetic "全部" entry is added first with id
        // "all", which filterSort treats as "no category filter".
        Collections.sort(list);
        JSONArray out = new JSONArray();
        JSONObject all = new JSONObject();
        all.put("name", "全部");
        all.put("id", "all");
        out.put(all);
        for (int i = 0; i < list.size(); i++) {
            JSONObject o = new JSONObject();
            o.put("name", list.get(i));
            o.put("id", list.get(i));
            out.put(o);
        }
        return out;
    }

    /** 本地筛选分页；返回 {games:[...], total:int, hasMore:bool}。 */
    public static JSONObject listPage(Context context, String category, String keyword,
                                      int pageSize, int offset) throws Exception {
        // Binding first lets later categories() calls, which have no Context parameter, reach the
        // disk through appCtx.
        if (context != null) bind(context);
        ensureLoaded(appCtx != null ? appCtx : context);
        // Converts and sorts every match on each call; paging is applied only after that.
        List<JSONObject> filtered = filterSort(cachedRaw, category, keyword);
        // A pageSize below 1 becomes 1 and a negative offset becomes 0. Example: 25 matches, size
        // 10, offset 20 gives 5 games and hasMore=false; offset 30 gives an empty page with total
        // 25.
        int size = Math.max(pageSize, 1);
        int off = Math.max(offset, 0);
        JSONArray page = new JSONArray();
        for (int i = off; i < filtered.size() && page.length() < size; i++) page.put(filtered.get(i));
        JSONObject r = new JSONObject();
        r.put("games", page);
        r.put("total", filtered.size());
        r.put("hasMore", off + page.length() < filtered.size());
        return r;
    }

    /**
     * 列表项转换为大厅游戏项。
     * id = "m:" + 原 id；mini_id = 原 id；kind=mini；_renvorioKind=mini。
     */
    public static JSONObject toHallGame(JSONObject item) throws Exception {
        JSONObject g = new JSONObject();
        String miniId = item.optString("id", "");
        // Uses title, then name, then the "未命名" placeholder.
        String title = item.optString("title", item.optString("name", "未命名"));
        // The "m:" prefix and _renvorioKind are the two markers isMiniGame checks.
        g.put("id", "m:" + miniId);
        g.put("mini_id", miniId);
        g.put("name", title);
        g.put("title", title);
        g.put("kind", "mini");
        g.put("type", "mini");
        g.put("_renvorioKind", "mini");
        String gameUrl = item.optString("game_url", "");
        g.put("game_url", gameUrl);
        g.put("playUrl", gameUrl);
        String icon = resolveIcon(item.optString("icon", ""));
        if (icon.length() > 0) {
            g.put("icon", icon);
            g.put("iconUrl", icon);
            // 另一图标槽作为备用地址下发，供加载失败时回退
            String siteSlot = resolveIconSite(item.optString("icon", ""));
            String ossSlot = resolveIconOss(item.optString("icon", ""));
            String alt = ossSlot.length() > 0 && !ossSlot.equals(icon) ? ossSlot : siteSlot;
            if (alt.length() <= 0 || alt.equals(icon)) {
                alt = siteSlot.length() > 0 && !siteSlot.equals(icon) ? siteSlot : (ossSlot.length() > 0 && !ossSlot.equals(icon) ? ossSlot : "");
            }
            if (alt.length() > 0) g.put("iconUrlAlt", alt);
        }
        JSONArray cat = item.optJSONArray("category");
        if (cat != null && cat.length() > 0) {
            // Replaces the category array with a single string joined by " · ". Blank entries are
            // dropped. The string is stored as both category and intro.
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < cat.length(); i++) {
                String s = cat.optString(i, "").trim();
                if (s.length() == 0) continue;
                if (sb.length() > 0) sb.append(" · ");
                sb.append(s);
            }
            g.put("category", sb.toString());
            g.put("intro", sb.toString());
        }
        String reminder = item.optString("reminder", "").trim();
        if (reminder.length() > 0) g.put("description", reminder);
        long views = 0;
        try {
            // Views may arrive as a string. If it does not parse as a long, org.json's own
            // conversion is tried, with 0 as the default. Zero and negative counts are left out.
            views = Long.parseLong(item.optString("views", "0"));
        } catch (Exception e) {
            views = item.optLong("views", 0L);
        }
        if (views > 0) {
            g.put("views", views);
            g.put("downloadCount", views);
        }
        /* 热门为 updated_at 降序 */
        g.put("updated_at", item.optString("updated_at", ""));
        g.put("created_at", item.optString("created_at", ""));
        return g;
    }

    /** 优先站槽，空则 oss 槽。 */
    public static String resolveIcon(String icon) {
        // The site slot is returned unless it is empty. In that case the oss slot is used.
        String a = resolveIconSite(icon);
        if (a.length() > 0) return a;
        return resolveIconOss(icon);
    }

    /** 站点槽：http(s) 先本地化 /game_icons/文件名；相对路径直接拼站。 */
    public static String resolveIconSite(String icon) {
        if (icon == null || icon.length() == 0) return "";
        String site = activeIconSite();
        // An absolute URL under /game_icons/ is moved to the active site, keeping only its last
        // segment. Example: ".../game_icons/a b.png" becomes site + "/game_icons/a%20b.png".
        if (icon.startsWith("http://") || icon.startsWith("https://")) {
            if (icon.contains("/game_icons/")) {
                int i = icon.lastIndexOf('/');
                // An absolute URL ending in "/" has no filename to take, so it is returned
                // unchanged.
                if (i >= 0 && i + 1 < icon.length()) {
                    return site + "/game_icons/" + encodePathSeg(icon.substring(i + 1));
                }
            }
            return icon;
        }
        if (icon.startsWith("/")) {
            // A leading "/" is treated as site-relative: "/game_icons/a.png" becomes site +
            // "/game_icons/a.png", with each segment encoded.
            return site + encodeRelPath(icon);
        }
        /* 裸文件名（如 1778479223925240501.png） */
        return site + "/game_icons/" + encodePathSeg(icon.replaceFirst("^/+", ""));
    }

    /** oss 槽：oss 整文件名 .../game_icons/编码后的文件名 */
    public static String resolveIconOss(String icon) {
        if (icon == null || icon.length() == 0) return "";
        String base = activeIconOss();
        // An absolute URL is mapped to oss only when it contains /game_icons/. Otherwise "" is
        // returned, so the URL has no oss alternate.
        if (icon.startsWith("http://") || icon.startsWith("https://")) {
            if (icon.contains("/game_icons/")) {
                int i = icon.lastIndexOf('/');
                if (i >= 0 && i + 1 < icon.length()) {
                    return base + encodePathSeg(icon.substring(i + 1));
                }
            }
            return "";
        }
        // Relative inputs keep only the text after the last slash, so "/game_icons/a.png" and
        // "a.png" give the same oss URL.
        String fn = icon;
        int slash = fn.lastIndexOf('/');
        if (slash >= 0 && slash + 1 < fn.length()) fn = fn.substring(slash + 1);
        if (fn.length() == 0) return "";
        return base + encodePathSeg(fn);
    }

    private static String encodePathSeg(String name) {
        if (name == null || name.length() == 0) return "";
        try {
            // URLEncoder does form encoding, which turns spaces into "+". A literal "+" in the
            // name is already encoded as %2B, so this replace changes only the spaces, into %20
            // for use in a path.
            return URLEncoder.encode(name, "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            return name;
        }
    }

    private static String encodeRelPath(String rel) {
        if (rel == null || rel.length() == 0) return "";
        StringBuilder sb = new StringBuilder();
        // Empty pieces from leading or doubled slashes are skipped, so "//game_icons//a.png"
        // becomes "/game_icons/a.png".
        String[] parts = rel.split("/");
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].length() == 0) continue;
            sb.append('/').append(encodePathSeg(parts[i]));
        }
        // When no segment remains (for example "/"), the input is returned as is.
        return sb.length() > 0 ? sb.toString() : rel;
    }

    public static boolean isMiniGame(JSONObject game) {
        if (game == null) return false;
        String k = game.optString("_renvorioKind", "");
        // The kind match ignores case. An object that lacks the kind marker is still recognised by
        // an "m:" id.
        if ("mini".equalsIgnoreCase(k)) return true;
        String id = game.optString("id", "");
        return id.startsWith("m:");
    }

    // ---- 拉取（裸 HttpURLConnection）----

    /** 确保 cachedRaw 已加载；内存缓存 TTL 10 分钟；失败抛可读异常。 */
    private static void ensureLoaded(Context context) throws Exception {
        // The TTL is 600000 ms. An empty cached array counts as not loaded and triggers a fetch.
        if (cachedRaw != null && cachedRaw.length() > 0
                && System.currentTimeMillis() - cachedAt < 10 * 60 * 1000L) {
            return;
        }
        Context ctx = context != null ? context : appCtx;
        /* 1) 优先缓存 apis.json 里的接口列表；无缓存才请求远程，再写入本地 */
        List<String> apis = loadLocalApis(ctx);
        if (apis.isEmpty()) {
            // If the config fetch fails here, its exception leaves ensureLoaded, because there are
            // no endpoints to try.
            apis = fetchApisFromServer();
            if (ctx != null) writeLocalApis(ctx, apis);
        }
        /* 2) 多接口抢占；全挂再拉最新接口列表重试一次，仍失败才提示维护 */
        JSONArray raw = raceFetch(apis);
        // For the retry, a failed config fetch is ignored and the race runs again on the old list.
        if (raw == null || raw.length() <= 0) {
            try {
                apis = fetchApisFromServer();
                if (ctx != null) writeLocalApis(ctx, apis);
            } catch (Exception ignore) { }
            raw = raceFetch(apis);
        }
        if (raw != null && raw.length() > 0) {
            cachedRaw = raw;
            cachedAt = System.currentTimeMillis();
            // The memory cache is set before the disk write, so a failed disk write still leaves
            // the data usable.
            if (ctx != null) writeCache(ctx, raw);
            return;
        }
        throw new Exception(MAINT_MSG);
    }

    /** 读 apis.json 里的 apis 数组；无文件返回空列表。 */
    private static List<String> loadLocalApis(Context context) {
        List<String> out = new ArrayList<String>();
        if (context == null) return out;
        try {
            File f = apisFile(context);
            // A file under 2 bytes cannot hold a JSON object, so it counts as absent. Any read or
            // parse error also returns the empty list, which causes a remote fetch.
            if (!f.isFile() || f.length() < 2) return out;
            FileInputStream in = new FileInputStream(f);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            in.close();
            JSONObject j = new JSONObject(new String(bos.toByteArray(), Charset.forName("UTF-8")));
            JSONArray arr = j.optJSONArray("apis");
            if (arr == null) return out;
            for (int i = 0; i < arr.length(); i++) {
                String api = arr.optString(i, "").trim();
                // Entries are trimmed and deduplicated in order, so the race starts one thread per
                // distinct URL.
                if (api.length() > 0 && !out.contains(api)) out.add(api);
            }
        } catch (Throwable ignore) { }
        return out;
    }

    /** 写入 renvorio_mini/apis.json: {"apis":[...],"saved_at":ms}。 */
    private static void writeLocalApis(Context context, List<String> apis) {
        if (context == null || apis == null) return;
        try {
            JSONObject j = new JSONObject();
            JSONArray arr = new JSONArray();
            for (int i = 0; i < apis.size(); i++) {
                String a = apis.get(i);
                if (a != null && a.trim().length() > 0) arr.put(a.trim());
            }
            j.put("apis", arr);
            j.put("saved_at", System.currentTimeMillis());
            // Overwrites the whole file. Failures are swallowed, so the next load simply fetches
            // from the server again.
            FileOutputStream out = new FileOutputStream(apisFile(context));
            out.write(j.toString().getBytes(Charset.forName("UTF-8")));
            out.close();
        } catch (Throwable ignore) { }
    }

    /** 远程拉接口列表：{"apis":[...]}。 */
    private static List<String> fetchApisFromServer() throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(CONFIG_URL).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("User-Agent", "RenvorioApp/mini");
        conn.setInstanceFollowRedirects(true);
        int code = conn.getResponseCode();
        // On a 4xx or 5xx response the body comes from the error stream, so the response is still
        // read and closed before the status check at 403.
        InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
        if (in == null) throw new Exception(MAINT_MSG);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        try {
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        } finally {
            in.close();
            conn.disconnect();
        }
        if (code != 200) throw new Exception(MAINT_MSG);
        JSONObject root = new JSONObject(new String(bos.toByteArray(), Charset.forName("UTF-8")));
        // The response is accepted when it has ok=true or an apis key. ok=true with no usable
        // entries still fails at the empty-list check.
        if (!root.optBoolean("ok", false) && !root.has("apis")) {
            throw new Exception(MAINT_MSG);
        }
        JSONArray arr = root.optJSONArray("apis");
        List<String> out = new ArrayList<String>();
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                String a = arr.optString(i, "").trim();
                if (a.length() > 0 && !out.contains(a)) out.add(a);
            }
        }
        if (out.isEmpty()) throw new Exception(MAINT_MSG);
        return out;
    }

    /** 多源抢占：每接口一线程，首个成功即返回。 */
    private static JSONArray raceFetch(final List<String> apis) {
        if (apis == null || apis.isEmpty()) return null;
        final Object lock = new Object();
        final JSONArray[] winner = new JSONArray[1];
        final String[] winnerUrl = new String[1];
        final int[] left = new int[]{apis.size()};
        for (int i = 0; i < apis.size(); i++) {
            final String u = apis.get(i);
            new Thread(new Runnable() {
                public void run() {
                    JSONArray data = null;
                    try { data = fetchOne(u); } catch (Throwable ignore) { }
                    synchronized (lock) {
                        // Only the first non-empty array wins. Later successes and empty or failed
                        // results only decrement left.
                        if (winner[0] == null && data != null && data.length() > 0) {
                            winner[0] = data;
                            winnerUrl[0] = u;
                        }
                        left[0]--;
                        lock.notifyAll();
                    }
                }
            }, "renvorio-mini-race").start();
        }
        // Waits at most 45 s in total, in slices of up to 1 s, and stops early once there is a
        // winner or every thread has finished. Threads still running are not joined.
        final long deadline = System.currentTimeMillis() + 45000L;
        synchronized (lock) {
            while (winner[0] == null && left[0] > 0) {
                long wait = deadline - System.currentTimeMillis();
                if (wait <= 0) break;
                // An interrupt ends the wait, and the current winner is returned, which may be
                // null.
                try { lock.wait(Math.min(wait, 1000L)); } catch (InterruptedException e) { break; }
            }
            // Icon bases are rebound only from a winning endpoint, so a failed race keeps the
            // previous bindings.
            if (winner[0] != null && winnerUrl[0] != null) bindIconBaseFromApi(winnerUrl[0]);
            return winner[0];
        }
    }

    private static JSONArray fetchOne(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(12000);
        conn.setReadTimeout(25000);
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("User-Agent", "RenvorioApp/mini");
        conn.setInstanceFollowRedirects(true);
        int code = conn.getResponseCode();
        InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
        // There was no body stream, so the failure is reported as the status code alone.
        if (in == null) throw new Exception("HTTP " + code);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        try {
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        } finally {
            in.close();
            conn.disconnect();
        }
        if (code != 200) throw new Exception("HTTP " + code);
        JSONObject root = new JSONObject(new String(bos.toByteArray(), Charset.forName("UTF-8")));
        // The body must carry success=true. The message text becomes the exception, which
        // raceFetch discards.
        if (!root.optBoolean("success", false)) {
            throw new Exception(root.optString("message", "接口失败"));
        }
        JSONArray data = root.optJSONArray("data");
        // success with no data array yields an empty array, which raceFetch does not accept as a
        // winner.
        return data != null ? data : new JSONArray();
    }

    // ---- 本地过滤 + 热门排序（updated_at 降序，"" 比较用 optString 默认 ""）----

    private static List<JSONObject> filterSort(JSONArray raw, String category, String keyword) throws Exception {
        // A blank category, "全部", "all" (any case), "热门" and "热门排行" all mean "no category filter".
        String cat = category == null ? "" : category.trim();
        if ("全部".equals(cat) || "all".equalsIgnoreCase(cat)) cat = "";
        // 「热门」入口：不按分类过滤，只走 updated_at 降序
        if ("热门".equals(cat) || "热门排行".equals(cat)) cat = "";
        // The keyword is lowercased with Locale.ROOT and matched as a substring of the lowercased
        // title, or the name when there is no title.
        String kw = keyword == null ? "" : keyword.trim().toLowerCase(Locale.ROOT);
        List<JSONObject> out = new ArrayList<JSONObject>();
        if (raw == null) return out;
        for (int i = 0; i < raw.length(); i++) {
            JSONObject g = raw.optJSONObject(i);
            if (g == null) continue;
            if (cat.length() > 0 && !hasCategory(g, cat)) continue;
            String title = g.optString("title", g.optString("name", ""));
            if (kw.length() > 0 && !title.toLowerCase(Locale.ROOT).contains(kw)) continue;
            out.add(toHallGame(g));
        }
        Collections.sort(out, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                String ca = a != null ? a.optString("updated_at", "") : "";
                String cb = b != null ? b.optString("updated_at", "") : "";
                // Compares the strings in reverse, newest first. Empty values sort last. This
                // follows time order only when every value has the same fixed-width format.
                // Collections.sort is stable, so ties keep their catalog order.
                return cb.compareTo(ca);
            }
        });
        return out;
    }

    private static boolean hasCategory(JSONObject g, String cat) {
        JSONArray arr = g.optJSONArray("category");
        if (arr == null) return false;
        for (int i = 0; i < arr.length(); i++) {
            // Each entry is trimmed, then compared exactly and case-sensitively against the
            // already trimmed filter.
            String c = arr.optString(i, "").trim();
            if (cat.equals(c)) return true;
        }
        return false;
    }

    // ---- 磁盘缓存 ----

    private static File cacheDir(Context context) {
        File dir = new File(context.getFilesDir(), CACHE_DIR);
        // Creates renvorio_mini under the app files directory on first use. A failed mkdirs shows
        // up later as an exception in the file write, which is swallowed.
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    private static File cacheFile(Context context) {
        return new File(cacheDir(context), CACHE_FILE);
    }

    private static File apisFile(Context context) {
        return new File(cacheDir(context), APIS_FILE);
    }

    private static void writeCache(Context context, JSONArray data) {
        try {
            JSONObject env = new JSONObject();
            // Wraps the data in the same success/data shape as an endpoint response, adding
            // saved_at and any current source and icon bindings.
            env.put("success", true);
            env.put("data", data);
            env.put("saved_at", System.currentTimeMillis());
            if (activeApiUrl != null && activeApiUrl.length() > 0) env.put("source_api", activeApiUrl);
            if (activeIconSite != null && activeIconSite.length() > 0) env.put("icon_site", activeIconSite);
            if (activeIconOss != null && activeIconOss.length() > 0) env.put("icon_oss", activeIconOss);
            FileOutputStream out = new FileOutputStream(cacheFile(context));
            out.write(env.toString().getBytes(Charset.forName("UTF-8")));
            out.close();
        } catch (Throwable ignore) { }
    }
}
