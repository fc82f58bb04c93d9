/*
 * Stand-in for the app's servers, used by the start command and the tests: the game catalogs and
 * downloads (games.example and its aliases renvorio.example / renvorio-server.example: MRP under
 * /mrp/api, JAR and FC under /api), accounts and uploads (service.example/api/auth/*,
 * .../user/games/upload), the app boot data (splash, version, announcement, keyboard and FC pad
 * templates) and the plugin manifests (updates.example). Every answer is computed from the files
 * in stubs/data and from in-memory state (users, sessions, codes, download counts, uploads).
 * Requests arrive as http://127.0.0.1:PORT/HOST/PATH?QUERY (see HttpsToLocal).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

public final class StandInServer {
    static final String MEDIA = "https://games.example/mrp/data/";
    static final Set<String> CATALOG_HOSTS = new HashSet<>(Arrays.asList("games.example", "renvorio.example", "renvorio-server.example"));
    static final Set<String> ALL_LABELS = new HashSet<>(Arrays.asList("", "全部", "all", "热门", "热门排行"));
    static final Set<String> AUTH_OPS = new HashSet<>(Arrays.asList("login", "send-code", "register", "reset-password", "session", "heartbeat",
            "logout", "profile", "assets", "checkin", "redeem-vip", "download-permit"));
    static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");
    static final long DAY = 86_400_000L;
    static final SecureRandom RND = new SecureRandom();
    static File data;
    static final Map<String, Cat> CATS = new HashMap<>();
    static final Map<String, User> USERS = new LinkedHashMap<>();
    static final Map<String, String> SESSIONS = new HashMap<>();
    static final Map<String, String[]> CODES = new HashMap<>(); // email|purpose -> {code, sentAtMillis}
    static final java.util.concurrent.atomic.AtomicInteger UPLOAD_SEQ = new java.util.concurrent.atomic.AtomicInteger();

    private StandInServer() {}

    /** Starts the server once per JVM (marked by the system property standin.port) and installs HttpsToLocal. */
    public static synchronized int ensureStarted() {
        synchronized (System.getProperties()) {
            if (System.getProperty("standin.port") == null) {
                try {
                    init();
                    HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 64);
                    s.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "standin-http"); t.setDaemon(true); return t; }));
                    s.createContext("/", StandInServer::handle);
                    Thread t = new Thread(s::start); // the dispatcher inherits daemon status from this thread
                    t.setDaemon(true);
                    t.start();
                    t.join();
                    System.setProperty("standin.port", String.valueOf(s.getAddress().getPort()));
                } catch (Exception e) {
                    throw new IllegalStateException("stand-in server failed to start", e);
                }
            }
            HttpsToLocal.install();
            return Integer.parseInt(System.getProperty("standin.port"));
        }
    }

    public static void main(String[] args) throws Exception {
        System.out.println(ensureStarted());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- data

    static File findData() {
        String p = System.getProperty("standin.data", System.getenv("STANDIN_DATA"));
        if (p != null) return new File(p);
        List<File> starts = new ArrayList<>();
        starts.add(new File("").getAbsoluteFile());
        try { starts.add(new File(StandInServer.class.getProtectionDomain().getCodeSource().getLocation().toURI())); } catch (Exception ignored) {}
        for (File s : starts)
            for (File d = s; d != null; d = d.getParentFile())
                if (new File(d, "stubs/data/app.json").isFile()) return new File(d, "stubs/data");
        throw new IllegalStateException("stubs/data not found (set -Dstandin.data)");
    }

    static Object load(String name) throws Exception {
        return Json.parse(new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8));
    }

    static void init() throws Exception {
        data = findData();
        for (String k : new String[]{"mrp", "jar", "fc"}) {
            Cat c = new Cat(k);
            for (Object o : Json.list(Json.obj(load(k + ".json")).get("games"))) {
                Map<String, Object> g = new LinkedHashMap<>(Json.obj(o));
                g.put("_file", new File(data, "files/games/" + k + "/" + Json.str(g, "filename", "")));
                c.games.add(g);
            }
            CATS.put(k, c);
        }
        for (Object o : Json.list(Json.obj(load("users.json")).get("users"))) {
            Map<String, Object> m = Json.obj(o);
            User u = new User(Json.str(m, "email", "").toLowerCase(), Json.str(m, "password", ""), Json.str(m, "nickname", ""));
            u.points = Json.num(m, "points", 0);
            long vd = Json.num(m, "vipDays", 0);
            if (vd > 0) u.vipUntil = System.currentTimeMillis() + vd * DAY;
            USERS.put(u.email, u);
        }
    }

    // ---------------------------------------------------------------- http

    static final class Req {
        final HttpExchange x; final String method, host, path; final Map<String, String> q = new HashMap<>(); final byte[] body;
        Req(HttpExchange x) throws Exception {
            this.x = x;
            String p = x.getRequestURI().getPath(), ov = x.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            method = ov != null ? ov.toUpperCase() : x.getRequestMethod().toUpperCase();
            if (Arrays.asList(p.split("/")).contains("..")) throw new IllegalArgumentException("path");
            int i = p.indexOf('/', 1);
            host = (i < 0 ? p.substring(1) : p.substring(1, i)).toLowerCase();
            path = i < 0 ? "/" : p.substring(i);
            String raw = x.getRequestURI().getRawQuery();
            if (raw != null) for (String kv : raw.split("&")) {
                int e = kv.indexOf('=');
                if (e < 0) q.put(URLDecoder.decode(kv, "UTF-8"), "");
                else q.put(URLDecoder.decode(kv.substring(0, e), "UTF-8"), URLDecoder.decode(kv.substring(e + 1), "UTF-8"));
            }
            body = x.getRequestBody().readAllBytes();
        }
        String q(String k) { return q.getOrDefault(k, "").trim(); }
        int qi(String k, int def) { try { return Integer.parseInt(q(k)); } catch (Exception e) { return def; } }
        String h(String k) { String v = x.getRequestHeaders().getFirst(k); return v == null ? "" : v.trim(); }
        Map<String, Object> json() {
            String s = new String(body, StandardCharsets.UTF_8).trim();
            if (s.isEmpty()) return new LinkedHashMap<>();
            Object o;
            try { o = Json.parse(s); } catch (RuntimeException e) { throw new IllegalArgumentException(e); }
            if (!(o instanceof Map)) throw new IllegalArgumentException("not an object");
            return Json.obj(o);
        }
    }

    static final class Res {
        final int code; final String type; final byte[] body; final Map<String, String> headers = new LinkedHashMap<>();
        Res(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
    }

    static Res json(int code, Object o) { return new Res(code, "application/json; charset=utf-8", Json.write(o).getBytes(StandardCharsets.UTF_8)); }
    static Res ok(Object... kv) { Map<String, Object> m = Json.map("ok", true); m.putAll(Json.map(kv)); return json(200, m); }
    static Res err(int code, String msg) { return json(code, Json.map("ok", false, "error", msg)); }

    static void handle(HttpExchange x) {
        try {
            Res r;
            try {
                r = route(new Req(x));
            } catch (IllegalArgumentException e) {
                r = err(400, "请求格式错误");
            } catch (Exception e) {
                r = err(500, "服务器内部错误：" + e);
            }
            x.getResponseHeaders().set("Content-Type", r.type);
            r.headers.forEach((k, v) -> x.getResponseHeaders().set(k, v));
            boolean head = "HEAD".equalsIgnoreCase(x.getRequestMethod());
            x.sendResponseHeaders(r.code, head || r.body.length == 0 ? -1 : r.body.length);
            if (!head && r.body.length > 0) try (OutputStream os = x.getResponseBody()) { os.write(r.body); }
        } catch (Exception ignored) {
        } finally {
            x.close();
        }
    }

    static Res route(Req r) throws Exception {
        String h = r.host, p = r.path;
        Res other = VodServer.route(r);
        if (other == null) other = MiniServer.route(r);
        if (other != null) return other;
        if (!h.equals("updates.example") && p.endsWith("/user/games/upload")) return upload(r, p.startsWith("/mrp/") ? "mrp" : "jar");
        if (h.equals("service.example") && p.startsWith("/api/auth/")) return auth(r, p.substring(10));
        if (h.equals("updates.example")) return updates(p);
        if (CATALOG_HOSTS.contains(h)) {
            if (p.startsWith("/mrp/api/")) return mrpApi(r, p.substring(8));
            if (p.startsWith("/mrp/data/") && !p.startsWith("/mrp/data/games/")) return file(p.substring(10));
            if (p.startsWith("/emu/fc/nsf-player/")) return file(p.substring(1)); // the NSF player page
            if (p.startsWith("/api/fc/")) return p.equals("/api/fc/pad-templates")
                    ? json(200, Json.map("template", load("fc-pad-template.json"))) : CATS.get("fc").api(r, p.substring(7));
            if (p.startsWith("/api/")) return CATS.get("jar").api(r, p.substring(4));
            if (p.startsWith("/native/")) {
                Map<String, Object> v = Json.obj(Json.obj(load("app.json")).get("version"));
                if (p.equals("/native/" + Json.str(v, "apk", ""))) return file(Json.str(v, "apk", ""));
            }
        }
        return err(404, "接口不存在");
    }

    static Res file(String rel) throws Exception {
        File root = new File(data, "files").getCanonicalFile(), f = new File(root, rel).getCanonicalFile();
        if (!f.getPath().startsWith(root.getPath() + File.separator) || !f.isFile()) return err(404, "文件不存在");
        String n = f.getName().toLowerCase();
        String type = n.endsWith(".png") ? "image/png" : n.endsWith(".json") ? "application/json; charset=utf-8"
                : n.endsWith(".html") ? "text/html; charset=utf-8"
                : n.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
        return new Res(200, type, Files.readAllBytes(f.toPath()));
    }

    static Res mrpApi(Req r, String sub) throws Exception {
        Map<String, Object> app = Json.obj(load("app.json"));
        switch (sub) {
            case "/app-splash": {
                Map<String, Object> s = Json.obj(app.get("splash"));
                String img = Json.str(s, "image", "");
                return json(200, Json.map("splash", Json.map("enabled", Boolean.TRUE.equals(s.get("enabled")) && new File(data, "files/" + img).isFile(),
                        "durationMs", Json.num(s, "durationMs", 3000), "imageUrl", img.isEmpty() ? "" : MEDIA + img)));
            }
            case "/app-version": {
                Map<String, Object> v = Json.obj(app.get("version"));
                String apk = Json.str(v, "apk", "");
                return json(200, Json.map("version", Json.map("versionCode", Json.num(v, "versionCode", 0), "versionName", Json.str(v, "versionName", ""),
                        "apkUrl", "https://games.example/native/" + apk, "size", new File(data, "files/" + apk).length(),
                        "notes", Json.str(v, "notes", ""), "force", Boolean.TRUE.equals(v.get("force")))));
            }
            case "/app-announcement": return json(200, Json.map("announcement", app.get("announcement")));
            case "/app-keyboard-templates": return json(200, Json.map("templates", load("keyboard-templates.json")));
            default: return CATS.get("mrp").api(r, sub);
        }
    }

    static Res updates(String p) throws Exception {
        String[] s = p.split("/"); // "", "emu", kind, "plugin", name
        Map<String, Object> k = s.length == 5 && s[1].equals("emu") && s[3].equals("plugin") ? Json.obj(Json.obj(load("plugins.json")).get(s[2])) : null;
        if (k == null) return err(404, "接口不存在");
        List<Object> names = Json.list(k.get("files"));
        if (s[4].equals("manifest.json")) {
            List<Object> files = new ArrayList<>();
            for (Object n : names) {
                byte[] b = Files.readAllBytes(new File(data, "files/plugins/" + s[2] + "/" + n).toPath());
                files.add(Json.map("name", n, "url", "https://updates.example/emu/" + s[2] + "/plugin/" + n, "size", b.length,
                        "sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(b))));
            }
            return json(200, Json.map("kind", s[2], "version", Json.str(k, "version", ""), "files", files));
        }
        return names.contains(s[4]) ? file("plugins/" + s[2] + "/" + s[4]) : err(404, "文件不存在");
    }

    // ---------------------------------------------------------------- catalog

    static final class Cat {
        final String kind; final List<Map<String, Object>> games = new ArrayList<>();
        Cat(String kind) { this.kind = kind; }

        Map<String, Object> find(String id) {
            for (Map<String, Object> g : games) if (id.equals(Json.str(g, "id", ""))) return g;
            return null;
        }

        Map<String, Object> pub(Map<String, Object> g, boolean detail) {
            Map<String, Object> m = new LinkedHashMap<>();
            g.forEach((k, v) -> { if (!k.startsWith("_")) m.put(k, v); });
            long size = g.get("_bytes") != null ? ((byte[]) g.get("_bytes")).length : ((File) g.get("_file")).length();
            m.put("size", size);
            m.put("fileSize", size);
            if ("jar".equals(kind) && !m.containsKey("jarName")) m.put("jarName", m.get("filename"));
            if (m.get("icon") instanceof String && !((String) m.get("icon")).isEmpty()) m.put("icon", MEDIA + m.get("icon"));
            List<Object> shots = new ArrayList<>();
            for (Object s : Json.list(m.get("screenshots"))) shots.add(MEDIA + s);
            m.put("screenshots", shots);
            if (!detail) m.remove("cheats");
            return m;
        }

        synchronized Res api(Req r, String sub) throws Exception {
            String[] s = sub.split("/"); // "", a, b, c
            if (sub.equals("/games") || sub.equals("/games/popular")) return json(200, page(r, sub.endsWith("popular")));
            if (sub.equals("/games/categories") || sub.equals("/categories")) {
                Map<String, Integer> n = new LinkedHashMap<>();
                for (Map<String, Object> g : games) n.merge(Json.str(g, "category", "其他"), 1, Integer::sum);
                List<Object> out = new ArrayList<>();
                n.forEach((k, v) -> out.add(Json.map("name", k, "count", v)));
                return json(200, Json.map("categories", out));
            }
            if (s.length == 3 && s[1].equals("download")) return download(r, s[2]);
            if (s.length >= 3 && s[1].equals("games")) {
                Map<String, Object> g = find(s[2]);
                if (s.length == 4 && s[3].equals("download")) return download(r, s[2]);
                if (g == null) return err(404, "游戏不存在");
                if (s.length == 3) return json(200, Json.map("game", pub(g, true)));
                if (s.length == 4 && s[3].equals("extras"))
                    return json(200, Json.map("ok", true, "id", s[2], "cheats", g.containsKey("cheats") ? g.get("cheats") : new ArrayList<>()));
            }
            return err(404, "接口不存在");
        }

        Map<String, Object> page(Req r, boolean popular) {
            String q = r.q("q").toLowerCase(), dev = r.q("developer"), cat = ALL_LABELS.contains(r.q("category")) ? "" : r.q("category");
            List<Map<String, Object>> l = new ArrayList<>();
            for (Map<String, Object> g : games) {
                if (!q.isEmpty() && !(Json.str(g, "name", "") + "\n" + Json.str(g, "description", "")).toLowerCase().contains(q)) continue;
                if (!dev.isEmpty() && !dev.equals(Json.str(g, "developer", ""))) continue;
                if (!cat.isEmpty() && !cat.equals(Json.str(g, "category", ""))) continue;
                l.add(g);
            }
            if (popular && "1".equals(r.q("random"))) {
                long seed; try { seed = Long.parseLong(r.q("seed")); } catch (Exception e) { seed = 0; }
                Collections.shuffle(l, new Random(seed));
            } else if (popular) {
                l.sort((a, b) -> Long.compare(Json.num(b, "downloadCount", 0), Json.num(a, "downloadCount", 0)));
            }
            int lim = Math.max(1, Math.min(200, r.qi("limit", 20))), off = Math.max(0, r.qi("offset", 0));
            List<Object> out = new ArrayList<>();
            for (int i = off; i < Math.min(l.size(), off + lim); i++) out.add(pub(l.get(i), false));
            return Json.map("games", out, "total", l.size(), "limit", lim, "offset", off);
        }

        Res download(Req r, String id) throws Exception {
            if (user(r) == null) return err(401, "请先登录后再下载");
            Map<String, Object> g = find(id);
            if (g == null) return err(404, "游戏不存在");
            byte[] b = g.get("_bytes") != null ? (byte[]) g.get("_bytes") : Files.readAllBytes(((File) g.get("_file")).toPath());
            g.put("downloadCount", Json.num(g, "downloadCount", 0) + 1);
            Res res = new Res(200, "application/octet-stream", b);
            res.headers.put("Content-Disposition", "attachment; filename=\"" + Json.str(g, "filename", id) + "\"");
            return res;
        }
    }

    static Res upload(Req r, String kind) throws Exception {
        User u;
        synchronized (StandInServer.class) { u = user(r); }
        if (u == null) return err(401, "请先登录");
        if (!r.method.equals("POST")) return err(405, "请求方式不支持");
        byte[] b = r.body;
        String fn = new File(r.q("filename").isEmpty() ? r.q("jarName") : r.q("filename")).getName(), ext = "." + kind;
        if (b.length == 0) return err(400, "文件为空");
        if (b.length > 32 << 20) return err(400, "文件过大（最大 32MB）");
        if (!fn.toLowerCase().endsWith(ext)) return err(400, "仅支持 " + ext + " 文件");
        String midlet = null, vendor = null;
        if (kind.equals("mrp")) {
            if (b.length < 4 || !new String(b, 0, 4, StandardCharsets.ISO_8859_1).equals("MRPG")) return err(400, "不是有效的 MRP 文件");
        } else {
            Manifest mf;
            try (JarInputStream in = new JarInputStream(new ByteArrayInputStream(b))) { mf = in.getManifest(); } catch (Exception e) { mf = null; }
            String m1 = mf == null ? null : mf.getMainAttributes().getValue("MIDlet-1");
            if (m1 == null || m1.split(",").length < 3) return err(400, "不是有效的 J2ME 游戏（缺少 MIDlet-1）");
            midlet = m1.split(",")[2].trim();
            vendor = mf.getMainAttributes().getValue("MIDlet-Vendor");
        }
        String name = r.q("name").isEmpty() ? fn.substring(0, fn.length() - ext.length()) : r.q("name");
        Cat c = CATS.get(kind);
        Map<String, Object> g = new LinkedHashMap<>();
        synchronized (c) {
            g.put("id", "u" + UPLOAD_SEQ.incrementAndGet());
            g.put("name", name);
            g.put("filename", fn);
            if (kind.equals("jar")) g.putAll(Json.map("jarName", fn, "midletClassName", midlet));
            g.put("category", r.q("category").isEmpty() ? "用户上传" : r.q("category"));
            g.put("developer", vendor == null || vendor.isBlank() ? u.nick : vendor);
            g.put("uploadedByNickname", u.nick);
            g.put("downloadCount", 0);
            g.put("description", "由 " + u.nick + " 上传");
            g.put("_bytes", b);
            g.put("status", "pending");
        }
        // Kept with its uploader for review (the app says "等待审核"), not listed in the catalog.
        synchronized (StandInServer.class) { u.uploads.add(c.pub(g, true)); }
        return ok("message", "上传成功，等待审核", "game", c.pub(g, true));
    }

    // ---------------------------------------------------------------- auth

    static final class User {
        final String email; String pw, nick; long points, vipUntil; LocalDate lastCheckin; final List<Object> uploads = new ArrayList<>();
        User(String email, String pw, String nick) { this.email = email; this.pw = pw; this.nick = nick.isEmpty() ? email.replaceAll("@.*", "") : nick; }
    }

    static User user(Req r) {
        synchronized (StandInServer.class) {
            String e = SESSIONS.get(r.h("X-User-Session"));
            return e == null ? null : USERS.get(e);
        }
    }

    static Map<String, Object> cfg() throws Exception { return Json.obj(Json.obj(load("users.json")).get("config")); }

    static Map<String, Object> assets(User u) throws Exception {
        long now = System.currentTimeMillis(), days = u.vipUntil > now ? (u.vipUntil - now + DAY - 1) / DAY : 0;
        Map<String, Object> c = cfg();
        return Json.map("points", u.points, "vip", days > 0, "vipRemainDays", days,
                "vipExpireAt", u.vipUntil > 0 ? DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(Instant.ofEpochMilli(u.vipUntil).atZone(ZONE)) : "",
                "config", Json.map("redeemMonthPoints", Json.num(c, "redeemMonthPoints", 300), "redeemQuarterPoints", Json.num(c, "redeemQuarterPoints", 800),
                        "redeemYearPoints", Json.num(c, "redeemYearPoints", 2800)));
    }

    static Map<String, Object> userJson(User u) throws Exception {
        return Json.map("email", u.email, "nickname", u.nick, "name", u.nick, "assets", assets(u), "uploads", new ArrayList<>(u.uploads));
    }

    static String newSession(User u) {
        byte[] b = new byte[20];
        RND.nextBytes(b);
        String t = HexFormat.of().formatHex(b);
        SESSIONS.put(t, u.email);
        return t;
    }

    static String checkCode(String email, String code, String... purposes) {
        for (String p : purposes) {
            String[] c = CODES.get(email + "|" + p);
            if (c != null && c[0].equals(code) && System.currentTimeMillis() - Long.parseLong(c[1]) < 600_000L) {
                CODES.remove(email + "|" + p);
                return null;
            }
        }
        return "验证码错误或已过期";
    }

    static synchronized Res auth(Req r, String op) throws Exception {
        if (!AUTH_OPS.contains(op)) return err(404, "接口不存在");
        String want = op.equals("session") || op.equals("assets") ? "GET" : "POST";
        if (!r.method.equals(want) && !(op.equals("profile") && r.method.equals("PATCH"))) return err(405, "请求方式不支持");
        Map<String, Object> b = r.json();
        String email = Json.str(b, "email", "").trim().toLowerCase(), pw = Json.str(b, "password", ""), code = Json.str(b, "code", "").trim();
        User u = user(r);
        switch (op) {
            case "login": {
                if (email.isEmpty() || pw.isEmpty()) return err(400, "请输入邮箱和密码");
                User x = USERS.get(email);
                if (x == null || !x.pw.equals(pw)) return err(401, "邮箱或密码错误");
                return ok("session", newSession(x), "user", userJson(x), "message", "登录成功");
            }
            case "send-code": {
                String purpose = Json.str(b, "purpose", "register");
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return err(400, "邮箱格式不正确");
                boolean exists = USERS.containsKey(email);
                if (purpose.equals("register") && exists) return err(400, "该邮箱已注册，请直接登录");
                if (!purpose.equals("register") && !exists) return err(400, "该邮箱尚未注册");
                String[] old = CODES.get(email + "|" + purpose);
                long wait = old == null ? 0 : 60 - (System.currentTimeMillis() - Long.parseLong(old[1])) / 1000;
                if (wait > 0) return err(400, "发送过于频繁，请 " + wait + " 秒后再试");
                String c = String.format("%06d", RND.nextInt(1_000_000));
                CODES.put(email + "|" + purpose, new String[]{c, String.valueOf(System.currentTimeMillis())});
                return ok("cooldown", 60, "emailSent", false, "devCode", c, "message", "测试环境未发送邮件，验证码 10 分钟内有效");
            }
            case "register": {
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return err(400, "邮箱格式不正确");
                if (USERS.containsKey(email)) return err(400, "该邮箱已注册，请直接登录");
                if (pw.length() < 6) return err(400, "密码至少 6 位");
                String e = checkCode(email, code, "register");
                if (e != null) return err(400, e);
                User x = new User(email, pw, "");
                USERS.put(email, x);
                return ok("session", newSession(x), "user", userJson(x), "message", "注册成功");
            }
            case "reset-password": {
                User x = USERS.get(email);
                if (x == null) return err(400, "该邮箱尚未注册");
                if (pw.length() < 6) return err(400, "密码至少 6 位");
                String e = checkCode(email, code, "reset", "reset-password", "reset_password");
                if (e != null) return err(400, e);
                x.pw = pw;
                SESSIONS.values().removeIf(email::equals);
                return ok("message", "密码已重置，请重新登录");
            }
            case "session":
                return u == null ? ok("loggedIn", false, "message", r.h("X-User-Session").isEmpty() ? null : "登录已失效，请重新登录")
                        : ok("loggedIn", true, "user", userJson(u));
            case "logout":
                SESSIONS.remove(r.h("X-User-Session"));
                return ok("message", "已退出登录");
            default:
        }
        if (u == null) return err(401, "请先登录");
        switch (op) {
            case "heartbeat": return ok("online", true, "serverTime", System.currentTimeMillis());
            case "assets": return ok("assets", assets(u));
            case "download-permit": return ok("allowed", true, "assets", assets(u));
            case "profile": {
                String nick = Json.str(b, "nickname", "").trim();
                int n = nick.codePointCount(0, nick.length());
                if (n < 1 || n > 20) return err(400, "昵称需为 1-20 个字符");
                u.nick = nick;
                return ok("user", userJson(u), "message", "昵称已更新");
            }
            case "checkin": {
                LocalDate today = LocalDate.now(ZONE);
                if (today.equals(u.lastCheckin)) return err(400, "今日已签到");
                long add = Json.num(cfg(), "checkinPoints", 50);
                u.lastCheckin = today;
                u.points += add;
                return ok("assets", assets(u), "user", userJson(u), "points", add, "message", "签到成功，获得 " + add + " 乐币");
            }
            case "redeem-vip": {
                String plan = Json.str(b, "plan", "month");
                Map<String, Object> c = cfg();
                long cost = Json.num(c, "redeem" + (plan.isEmpty() ? "" : Character.toUpperCase(plan.charAt(0)) + plan.substring(1)) + "Points", -1);
                long days = Json.num(c, plan + "Days", -1);
                if (!plan.matches("month|quarter|year") || cost < 0 || days < 0) return err(400, "未知的兑换套餐");
                if (u.points < cost) return err(400, "乐币不足，兑换需要 " + cost + " 乐币，当前 " + u.points);
                u.points -= cost;
                u.vipUntil = Math.max(System.currentTimeMillis(), u.vipUntil) + days * DAY;
                Map<String, Object> a = assets(u);
                return ok("assets", a, "user", userJson(u), "message", "兑换成功，VIP 有效期至 " + a.get("vipExpireAt"));
            }
            default: return err(404, "接口不存在");
        }
    }

    // ---------------------------------------------------------------- json

    /** Minimal JSON: objects are LinkedHashMap, arrays ArrayList, numbers Long or Double. */
    static final class Json {
        @SuppressWarnings("unchecked") static Map<String, Object> obj(Object o) { return o instanceof Map ? (Map<String, Object>) o : null; }
        @SuppressWarnings("unchecked") static List<Object> list(Object o) { return o instanceof List ? (List<Object>) o : new ArrayList<>(); }
        static String str(Map<String, Object> m, String k, String def) { Object v = m == null ? null : m.get(k); return v == null ? def : String.valueOf(v); }
        static long num(Map<String, Object> m, String k, long def) {
            Object v = m == null ? null : m.get(k);
            if (v instanceof Number) return ((Number) v).longValue();
            try { return Long.parseLong(String.valueOf(v)); } catch (Exception e) { return def; }
        }
        /** Key/value pairs; null values are left out. */
        static Map<String, Object> map(Object... kv) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (int i = 0; i + 1 < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
            return m;
        }

        static String write(Object o) { StringBuilder b = new StringBuilder(); w(b, o); return b.toString(); }

        static void w(StringBuilder b, Object o) {
            if (o == null) b.append("null");
            else if (o instanceof Number || o instanceof Boolean) b.append(o);
            else if (o instanceof Map) {
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) { b.append(sep); w(b, String.valueOf(e.getKey())); b.append(':'); w(b, e.getValue()); sep = ","; }
                b.append('}');
            } else if (o instanceof Collection) {
                b.append('[');
                String sep = "";
                for (Object e : (Collection<?>) o) { b.append(sep); w(b, e); sep = ","; }
                b.append(']');
            } else {
                b.append('"');
                for (char c : o.toString().toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c == '\n') b.append("\\n");
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                b.append('"');
            }
        }

        static Object parse(String s) {
            int[] i = {0};
            Object v = val(s, i);
            if (skip(s, i) < s.length()) throw new IllegalArgumentException("trailing data");
            return v;
        }

        static int skip(String s, int[] i) { while (i[0] < s.length() && Character.isWhitespace(s.charAt(i[0]))) i[0]++; return i[0]; }

        static char next(String s, int[] i) {
            if (skip(s, i) >= s.length()) throw new IllegalArgumentException("unexpected end");
            return s.charAt(i[0]++);
        }

        static Object val(String s, int[] i) {
            char c = next(s, i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                if (skip(s, i) < s.length() && s.charAt(i[0]) == '}') { i[0]++; return m; }
                do {
                    Object k = val(s, i);
                    if (!(k instanceof String) || next(s, i) != ':') throw new IllegalArgumentException("bad object");
                    m.put((String) k, val(s, i));
                } while ((c = next(s, i)) == ',');
                if (c != '}') throw new IllegalArgumentException("bad object");
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                if (skip(s, i) < s.length() && s.charAt(i[0]) == ']') { i[0]++; return l; }
                do l.add(val(s, i)); while ((c = next(s, i)) == ',');
                if (c != ']') throw new IllegalArgumentException("bad array");
                return l;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                while (true) {
                    if (i[0] >= s.length()) throw new IllegalArgumentException("bad string");
                    char d = s.charAt(i[0]++);
                    if (d == '"') return b.toString();
                    if (d != '\\') { b.append(d); continue; }
                    char e = s.charAt(i[0]++);
                    if (e == 'u') { b.append((char) Integer.parseInt(s.substring(i[0], i[0] + 4), 16)); i[0] += 4; }
                    else b.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
                }
            }
            for (String w : new String[]{"true", "false", "null"})
                if (s.startsWith(w, i[0] - 1)) { i[0] += w.length() - 1; return w.equals("null") ? null : Boolean.valueOf(w); }
            int st = i[0] - 1;
            while (i[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(i[0])) >= 0) i[0]++;
            String n = s.substring(st, i[0]);
            try {
                return n.matches("-?\\d+") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("bad value");
            }
        }
    }
}
