/*
 * Stand-in for the video servers: the VOD API (vod-server.example/api/vod), the WebDAV files it
 * names (vod-server.example/dav, Basic auth, Range), the GSY plugin download (cdn.example), the
 * netdisk search stream (www.kuakeku.com) and the poster pages and images (www.themoviedb.org,
 * image.tmdb.org, movie.douban.com, m.douban.com, img*.doubanio.com). Every answer is computed
 * from stubs/data/vod: library.json (the index and its WebDAV account and API key), the files
 * under dav/, tmdb.json, douban.json, netdisk.json and posters/. Part of StandInServer.
 */
package standin;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServer.Json;
import standin.StandInServer.Req;
import standin.StandInServer.Res;

/**
 * Every answer is built from one index that lib() loads once and then keeps, so later changes to
 * library.json are not seen, while file sizes are read from disk on each request. route picks a
 * handler by host and path and returns null for hosts it does not serve. The API, WebDAV and
 * poster-path handlers all share that cached Lib. The netdisk, TMDB and Douban handlers reread
 * their JSON files on every request.
 */
final class VodServer {
    static final String HOST = "vod-server.example";
    static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    static final Pattern DOUBAN_IMG = Pattern.compile("img\\d*\\.doubanio\\.com");
    private static Lib lib;

    private VodServer() {}

    /** One playable file: a movie, or an episode of a show. */
    static final class Video {
        long id; String title, file, showKey = "", label = "", epTitle = ""; int season, episode; File f;
        boolean series() { return !showKey.isEmpty(); }
        String path() { return "/dav/" + file; }
        String name() { return f.getName(); }
        String ext() { String n = name(); int d = n.lastIndexOf('.'); return d < 0 ? "" : n.substring(d + 1).toLowerCase(); }
    }

    static final class Show {
        String key, title; final List<Video> eps = new ArrayList<>();
        int seasons() { Set<Integer> s = new HashSet<>(); for (Video v : eps) s.add(v.season); return s.size(); }
    }

    static final class Lib {
        Map<String, Object> cfg, dav; File root; final List<Video> movies = new ArrayList<>(); final List<Show> shows = new ArrayList<>();
        final Map<Long, Video> byId = new LinkedHashMap<>();
    }

    static synchronized Lib lib() throws Exception {
        if (lib != null) return lib;
        Lib l = new Lib();
        l.cfg = Json.obj(StandInServer.load("vod/library.json"));
        l.dav = Json.obj(l.cfg.get("dav"));
        l.root = new File(StandInServer.data, "vod/dav").getCanonicalFile();
        for (Object o : Json.list(l.cfg.get("movies"))) l.movies.add(video(l, Json.obj(o), null));
        for (Object o : Json.list(l.cfg.get("shows"))) {
            Map<String, Object> m = Json.obj(o);
            Show s = new Show();
            s.key = Json.str(m, "show_key", "");
            s.title = Json.str(m, "title", s.key);
            for (Object e : Json.list(m.get("episodes"))) s.eps.add(video(l, Json.obj(e), s));
            s.eps.sort(Comparator.comparingInt((Video v) -> v.season).thenComparingInt(v -> v.episode));
            l.shows.add(s);
        }
        return lib = l;
    }

    static Video video(Lib l, Map<String, Object> m, Show s) {
        Video v = new Video();
        v.id = Json.num(m, "id", 0);
        v.file = Json.str(m, "file", "");
        v.f = new File(l.root, v.file);
        if (s != null) {
            v.showKey = s.key;
            v.title = s.title;
            v.epTitle = Json.str(m, "title", "");
            v.label = Json.str(m, "episode_label", "");
            v.season = (int) Json.num(m, "season", 1);
            v.episode = (int) Json.num(m, "episode", 0);
        } else {
            v.title = Json.str(m, "title", v.f.getName());
        }
        l.byId.put(v.id, v);
        return v;
    }

    /** The answer for a VOD, WebDAV, netdisk or poster request, or null when the request is not one. */
    static Res route(Req r) throws Exception {
        String h = r.host, p = r.path;
        if (h.equals(HOST)) {
            if (p.startsWith("/api/vod/")) return api(r, p.substring(8));
            if (p.startsWith("/dav/")) return dav(r, p.substring(5));
            return StandInServer.err(404, "接口不存在");
        }
        if (h.equals("cdn.example") && p.startsWith("/emu/vod/plugin/")) return plugin(p.substring(16));
        if (h.equals("www.kuakeku.com")) return p.equals("/api/search_stream") ? netdisk(r) : StandInServer.err(404, "接口不存在");
        if (h.equals("www.themoviedb.org")) return tmdbPage(p);
        // Every width in the path, and original as well, returns the same stored file here, unlike
        // TMDB's image host, which scales the image to the width asked for.
        if (h.equals("image.tmdb.org")) return p.matches("/t/p/(w\\d+|original)/[^/]+") ? poster(p.substring(p.lastIndexOf('/') + 1)) : notFound();
        if (h.equals("movie.douban.com")) return p.equals("/j/subject_suggest") ? doubanSuggest(r) : notFound();
        if (h.equals("m.douban.com")) return doubanPage(p);
        if (DOUBAN_IMG.matcher(h).matches()) {
            if (!p.matches("/view/photo/[sml]_ratio_poster/public/[^/]+")) return notFound();
            // Douban refuses images asked for from other sites.
            if (!r.h("Referer").contains("douban.com")) return html(403, "<html><body>403 Forbidden</body></html>");
            return poster(p.substring(p.lastIndexOf('/') + 1));
        }
        return null;
    }

    // ---------------------------------------------------------------- VOD API

    static Res api(Req r, String op) throws Exception {
        if (!r.method.equals("GET") && !r.method.equals("HEAD")) return StandInServer.err(405, "请求方式不支持");
        Lib l = lib();
        switch (op) {
            case "/health":
                return StandInServer.ok("has_index", !l.movies.isEmpty() || !l.shows.isEmpty(), "shows", l.shows.size(), "movies", l.movies.size(),
                        "episodes", l.byId.size() - l.movies.size());
            case "/stats": {
                long bytes = 0;
                for (Video v : l.byId.values()) bytes += v.f.length();
                return StandInServer.ok("shows", l.shows.size(), "movies", l.movies.size(), "episodes", l.byId.size() - l.movies.size(), "bytes", bytes);
            }
            case "/shows": {
                List<Map<String, Object>> all = new ArrayList<>();
                for (Show s : l.shows) {
                    if (!matches(r.q("q"), s.title, s.key)) continue;
                    all.add(Json.map("show_key", s.key, "title", s.title, "episode_count", s.eps.size(), "season_count", s.seasons(),
                            "poster_path", s.eps.isEmpty() ? null : posterPath(l, s.eps.get(0), true)));
                }
                return paged(r, all, "items", 24, 100, null);
            }
            case "/show": {
                String key = r.q("key");
                if (key.isEmpty()) return StandInServer.err(400, "缺少 key");
                Show s = null;
                for (Show x : l.shows) if (x.key.equals(key)) s = x;
                if (s == null) return StandInServer.err(404, "剧集不存在");
                List<Map<String, Object>> eps = new ArrayList<>();
                for (Video v : s.eps) eps.add(Json.map("id", v.id, "episode_label", v.label.isEmpty() ? null : v.label, "season", v.season,
                        "episode", v.episode, "title", v.epTitle, "name", v.name(), "size", v.f.length(), "path", v.path()));
                return paged(r, eps, "episodes", 80, 200, Json.map("show_key", s.key, "title", s.title, "episode_count", s.eps.size(),
                        "season_count", s.seasons()));
            }
            case "/files": {
                String kind = r.q("kind").isEmpty() ? "all" : r.q("kind");
                if (!kind.equals("movie") && !kind.equals("all")) return StandInServer.err(400, "kind 只能是 movie 或 all");
                List<Map<String, Object>> all = new ArrayList<>();
                for (Video v : l.byId.values()) {
                    if ((kind.equals("movie") && v.series()) || !matches(r.q("q"), v.title, v.name(), v.path())) continue;
                    all.add(Json.map("id", v.id, "title", v.title, "name", v.name(), "size", v.f.length(), "path", v.path(),
                            "kind", v.series() ? "episode" : "movie", "show_key", v.series() ? v.showKey : null,
                            "episode_label", v.label.isEmpty() ? null : v.label, "poster_path", v.series() ? null : posterPath(l, v, false)));
                }
                return paged(r, all, "items", 30, 200, null);
            }
            case "/play": {
                Res denied = checkKey(r, l);
                if (denied != null) return denied;
                long id;
                try { id = Long.parseLong(r.q("id")); } catch (NumberFormatException e) { id = 0; }
                if (id <= 0) return StandInServer.err(400, "缺少 id");
                Video v = l.byId.get(id);
                if (v == null || !v.f.isFile()) return StandInServer.err(404, "影片不存在");
                return StandInServer.ok("id", v.id, "dav_url", davUrl(v.file), "auth", Json.map("username", Json.str(l.dav, "username", ""),
                        "password", Json.str(l.dav, "password", "")), "path", v.path(), "ext", v.ext(), "name", v.name(), "title", v.title,
                        "show_key", v.showKey, "episode_label", v.label, "is_series", v.series(), "size", v.f.length());
            }
            case "/source": {
                Res denied = checkKey(r, l);
                if (denied != null) return denied;
                String base = Json.str(l.dav, "basePath", "/dav");
                return StandInServer.ok("source", Json.map("host", HOST, "base_url", "https://" + HOST + base, "base_path", base,
                        "protocol", "https", "port", 443, "username", Json.str(l.dav, "username", ""), "password", Json.str(l.dav, "password", "")));
            }
            case "/plugin/manifest": {
                Map<String, Object> pl = Json.obj(l.cfg.get("plugin"));
                String apk = Json.str(pl, "apk", "");
                File f = new File(StandInServer.data, "vod/plugin/" + apk);
                return StandInServer.ok("manifest", Json.map("version", Json.str(pl, "version", "1"), "apkUrl", "https://cdn.example/emu/vod/plugin/" + apk,
                        "size", f.isFile() ? f.length() : null));
            }
            default:
                return StandInServer.err(404, "接口不存在");
        }
    }

    static Res checkKey(Req r, Lib l) {
        String k = r.h("X-Api-Key");
        if (k.isEmpty()) return StandInServer.err(401, "缺少 API Key");
        if (!k.equals(Json.str(l.cfg, "apiKey", ""))) return StandInServer.err(401, "API Key 无效");
        return null;
    }

    /** A blank query matches everything; otherwise every word must occur in one of the fields. */
    static boolean matches(String q, String... fields) {
        String all = String.join("\n", fields).toLowerCase();
        for (String w : q.toLowerCase().split("\\s+")) if (!w.isEmpty() && !all.contains(w)) return false;
        return true;
    }

    /** page from 1, pageSize clamped to 1..max; total counts every match, hasMore says a later page has some. */
    static Res paged(Req r, List<Map<String, Object>> all, String field, int defSize, int max, Map<String, Object> show) {
        int page = Math.max(1, r.qi("page", 1)), size = Math.max(1, Math.min(max, r.qi("pageSize", defSize)));
        int from = (int) Math.min(all.size(), (long) (page - 1) * size), to = Math.min(all.size(), from + size);
        Map<String, Object> m = Json.map("ok", true, "show", show, "total", all.size(), "page", page, "pageSize", size, "hasMore", to < all.size());
        m.put(field, new ArrayList<>(all.subList(from, to)));
        return StandInServer.json(200, m);
    }

    /** The WebDAV path of artwork beside the video: an image named like it, else poster.* in its folder (and one up for a show). */
    static String posterPath(Lib l, Video v, boolean show) {
        String base = v.name().replaceFirst("\\.[^.]+$", "");
        List<File> dirs = new ArrayList<>(List.of(v.f.getParentFile()));
        if (show && !v.f.getParentFile().equals(l.root)) dirs.add(v.f.getParentFile().getParentFile());
        for (File d : dirs)
            for (String n : new String[]{base + ".png", base + ".jpg", "poster.png", "poster.jpg"}) {
                File f = new File(d, n);
                if (f.isFile()) return "/dav/" + l.root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
            }
        return null;
    }

    static String davUrl(String file) throws Exception {
        StringBuilder b = new StringBuilder("https://" + HOST + "/dav");
        for (String seg : file.split("/")) b.append('/').append(URLEncoder.encode(seg, "UTF-8").replace("+", "%20"));
        return b.toString();
    }

    // ---------------------------------------------------------------- WebDAV

    static Res dav(Req r, String rel) throws Exception {
        Lib l = lib();
        // Only GET and HEAD are answered, so PROPFIND, which WebDAV clients use to list folders,
        // gets 405 here, where a real WebDAV server would return the folder listing.
        if (!r.method.equals("GET") && !r.method.equals("HEAD")) {
            Res res = new Res(405, "text/plain; charset=utf-8", "Method Not Allowed".getBytes(StandardCharsets.UTF_8));
            res.headers.put("Allow", "GET, HEAD");
            return res;
        }
        String basic = "Basic " + Base64.getEncoder().encodeToString((Json.str(l.dav, "username", "") + ":" + Json.str(l.dav, "password", ""))
                .getBytes(StandardCharsets.UTF_8));
        if (!r.h("Authorization").equals(basic)) {
            Res res = new Res(401, "text/plain; charset=utf-8", "Unauthorized".getBytes(StandardCharsets.UTF_8));
            res.headers.put("WWW-Authenticate", "Basic realm=\"vod\"");
            return res;
        }
        File f = new File(l.root, rel).getCanonicalFile();
        if (!f.getPath().startsWith(l.root.getPath() + File.separator) || !f.isFile())
            return new Res(404, "text/plain; charset=utf-8", "Not Found".getBytes(StandardCharsets.UTF_8));
        byte[] b = Files.readAllBytes(f.toPath());
        String n = f.getName().toLowerCase();
        String type = n.endsWith(".mp4") ? "video/mp4" : n.endsWith(".mkv") ? "video/x-matroska" : n.endsWith(".png") ? "image/png"
                : n.endsWith(".jpg") ? "image/jpeg" : n.endsWith(".nfo") ? "text/xml; charset=utf-8" : "application/octet-stream";
        Matcher m = RANGE.matcher(r.h("Range").split(",")[0].trim());
        Res res;
        if (!m.matches() || (m.group(1).isEmpty() && m.group(2).isEmpty())) {
            res = new Res(200, type, b);
        } else {
            long len = b.length, from, to;
            if (m.group(1).isEmpty()) { // the last n bytes
                from = Math.max(0, len - Long.parseLong(m.group(2)));
                to = len - 1;
            } else {
                from = Long.parseLong(m.group(1));
                to = m.group(2).isEmpty() ? len - 1 : Math.min(len - 1, Long.parseLong(m.group(2)));
            }
            if (from >= len || from > to) {
                res = new Res(416, "text/plain; charset=utf-8", new byte[0]);
                res.headers.put("Content-Range", "bytes */" + len);
            } else {
                res = new Res(206, type, Arrays.copyOfRange(b, (int) from, (int) to + 1));
                res.headers.put("Content-Range", "bytes " + from + "-" + to + "/" + len);
            }
        }
        res.headers.put("Accept-Ranges", "bytes");
        return res;
    }

    static Res plugin(String name) throws Exception {
        File dir = new File(StandInServer.data, "vod/plugin").getCanonicalFile(), f = new File(dir, name).getCanonicalFile();
        if (!f.getPath().startsWith(dir.getPath() + File.separator) || !f.isFile()) return StandInServer.err(404, "文件不存在");
        return new Res(200, "application/vnd.android.package-archive", Files.readAllBytes(f.toPath()));
    }

    // ---------------------------------------------------------------- netdisk search (SSE)

    /** One "data:" event per source, in first-seen order, then an end event; rows are [source, title, url, netdisk]. */
    static Res netdisk(Req r) throws Exception {
        String kw = r.q("keyword");
        if (kw.isEmpty()) return StandInServer.err(400, "缺少关键词");
        Map<String, List<Object>> bySource = new LinkedHashMap<>();
        int n = 0;
        for (Object o : Json.list(Json.obj(StandInServer.load("vod/netdisk.json")).get("shares"))) {
            Map<String, Object> s = Json.obj(o);
            if (!matches(kw, Json.str(s, "title", ""))) continue;
            String src = Json.str(s, "source", "");
            bySource.computeIfAbsent(src, k -> new ArrayList<>()).add(List.of(src, Json.str(s, "title", ""), Json.str(s, "url", ""), Json.str(s, "netdisk", "")));
            n++;
        }
        StringBuilder b = new StringBuilder("data: ").append(Json.write(Json.map("type", "start", "keyword", kw))).append("\n\n");
        for (Map.Entry<String, List<Object>> e : bySource.entrySet())
            b.append("event: results\ndata: ").append(Json.write(Json.map("source", e.getKey(), "results", e.getValue()))).append("\n\n");
        b.append("data: ").append(Json.write(Json.map("type", "end", "total", n))).append("\n\n");
        Res res = new Res(200, "text/event-stream; charset=utf-8", b.toString().getBytes(StandardCharsets.UTF_8));
        res.headers.put("Cache-Control", "no-cache");
        return res;
    }

    // ---------------------------------------------------------------- posters

    static Res tmdbPage(String p) throws Exception {
        Matcher m = Pattern.compile("/(movie|tv)/(\\d+)(-[^/]*)?/?").matcher(p);
        if (!m.matches()) return notFound();
        for (Object o : Json.list(Json.obj(StandInServer.load("vod/tmdb.json")).get(m.group(1)))) {
            Map<String, Object> t = Json.obj(o);
            if (!m.group(2).equals(Json.str(t, "id", ""))) continue;
            String title = esc(Json.str(t, "title", "")), ov = esc(Json.str(t, "overview", ""));
            // The page carries only the title, the overview and the og tags, far less than a real
            // TMDB page gives.
            return html(200, "<!DOCTYPE html><html lang=\"zh-CN\"><head><meta charset=\"utf-8\"><title>" + title + " (" + esc(Json.str(t, "year", ""))
                    + ") — The Movie Database (TMDB)</title>\n<meta name=\"description\" content=\"" + ov + "\">\n<meta property=\"og:type\" content=\""
                    + (m.group(1).equals("tv") ? "video.tv_show" : "video.movie") + "\">\n<meta property=\"og:title\" content=\"" + title
                    + "\">\n<meta property=\"og:description\" content=\"" + ov + "\">\n<meta property=\"og:image\" content=\"https://image.tmdb.org/t/p/w342/"
                    + esc(Json.str(t, "poster", "")) + "\">\n</head><body><section class=\"header\"><h2>" + title + "</h2><div class=\"overview\"><p>" + ov
                    + "</p></div></section></body></html>");
        }
        return notFound();
    }

    static Res doubanSuggest(Req r) throws Exception {
        String q = r.q("q").replaceAll("\\s+", "").toLowerCase();
        List<Object> out = new ArrayList<>();
        if (!q.isEmpty()) for (Object o : Json.list(Json.obj(StandInServer.load("vod/douban.json")).get("subjects"))) {
            Map<String, Object> s = Json.obj(o);
            String t = Json.str(s, "title", "").replaceAll("\\s+", "").toLowerCase(), id = Json.str(s, "id", "");
            if (!t.contains(q) && !q.contains(t)) continue;
            out.add(Json.map("episode", "", "img", "https://img" + (1 + Math.abs(id.hashCode()) % 3) + ".doubanio.com/view/photo/s_ratio_poster/public/"
                    + Json.str(s, "poster", ""), "title", Json.str(s, "title", ""), "url", "https://movie.douban.com/subject/" + id + "/",
                    "type", Json.str(s, "type", ""), "year", Json.str(s, "year", ""), "sub_title", "", "id", id));
        }
        return StandInServer.json(200, out);
    }

    static Res doubanPage(String p) throws Exception {
        Matcher m = Pattern.compile("/movie/subject/(\\d+)/?").matcher(p);
        if (!m.matches()) return notFound();
        for (Object o : Json.list(Json.obj(StandInServer.load("vod/douban.json")).get("subjects"))) {
            Map<String, Object> s = Json.obj(o);
            if (!m.group(1).equals(Json.str(s, "id", ""))) continue;
            String title = esc(Json.str(s, "title", "")), intro = esc(Json.str(s, "intro", ""));
            return html(200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + " (豆瓣)</title>\n<meta name=\"description\" content=\""
                    + intro + "\" />\n</head><body><h1>" + title + "</h1><section class=\"subject-intro\"><span property=\"v:summary\">" + intro
                    + "</span></section></body></html>");
        }
        return notFound();
    }

    static Res poster(String name) throws Exception {
        File dir = new File(StandInServer.data, "vod/posters").getCanonicalFile(), f = new File(dir, name).getCanonicalFile();
        if (!f.getPath().startsWith(dir.getPath() + File.separator) || !f.isFile()) return notFound();
        return new Res(200, name.endsWith(".png") ? "image/png" : "image/jpeg", Files.readAllBytes(f.toPath()));
    }

    static Res notFound() { return html(404, "<html><body>404 Not Found</body></html>"); }

    static Res html(int code, String s) { return new Res(code, "text/html; charset=utf-8", s.getBytes(StandardCharsets.UTF_8)); }

    static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }
}
