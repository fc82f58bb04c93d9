/*
 * Keeps the signed-in user's session token, profile and points/VIP assets in one private
 * SharedPreferences file, and wraps the account HTTP endpoints around that store. Network calls go
 * through requestJson, or uploadGame's own connection, and then readResponse, which turns HTTP
 * error statuses and bodies with ok=false into exceptions carrying a user-facing message. Calls
 * whose response holds "assets" or "user" write them back through cacheAssets or saveSession, so
 * getters such as getPoints and isVip read the last server reply without touching the network. The
 * *Async helpers, logout and withDownloadPermit start their own threads, while the other network
 * methods block their caller. Two volatile timestamps throttle heartbeats and session checks for
 * every caller in the process.
 */
package com.renvorio.mrp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;

import org.json.JSONObject;

/**
 * Has only static members; the private constructor prevents instances.
 */
public final class RenvorioAuth {
    public static final String AUTH_BASE = "https://service.example/api";
    private static final String PREF = "renvorio_user";
    private static final String KEY_SESSION = "session";
    private static final String KEY_NICK = "nickname";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_ASSETS_JSON = "assetsJson";
    private static final String KEY_POINTS = "points";
    private static final String KEY_VIP = "vip";
    private static final String KEY_VIP_EXPIRE = "vipExpireAt";
    private static final String KEY_VIP_DAYS = "vipRemainDays";
    /**
     * Minimum gaps in milliseconds: 90 s between heartbeats and 60 s between server session
     * checks.
     */
    private static final long HEARTBEAT_MIN_MS = 90_000L;
    private static final long SESSION_CHECK_MIN_MS = 60_000L;
    /**
     * Shared by all callers in the process; volatile makes a write from one thread visible to the
     * others.
     */
    private static volatile long lastHeartbeatAt;
    private static volatile long lastSessionCheckAt;

    private RenvorioAuth() {}

    /**
     * Uses the application context, so the same file is returned whichever Activity or Service
     * passes itself in.
     */
    public static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public static String getSession(Context ctx) {
        return prefs(ctx).getString(KEY_SESSION, "");
    }

    public static String getNickname(Context ctx) {
        return prefs(ctx).getString(KEY_NICK, "");
    }

    public static String getEmail(Context ctx) {
        return prefs(ctx).getString(KEY_EMAIL, "");
    }

    /**
     * Logged in only means a non-empty token is stored locally; the server is not asked.
     */
    public static boolean isLoggedIn(Context ctx) {
        return getSession(ctx).length() > 0;
    }

    /** 已登录则执行 run；否则提示并弹出登录，返回 false */
    public static boolean requireLoginThen(final Activity act, String msg, Runnable run) {
        if (act == null) return false;
        if (isLoggedIn(act)) {
            if (run != null) run.run();
            return true;
        }
        String text = msg != null && msg.length() > 0 ? msg : "下载或启动游戏需先登录账号";
        try {
            Toast.makeText(act, text, Toast.LENGTH_SHORT).show();
        } catch (Throwable ignored) {}
        // A null run becomes an empty Runnable, so the reflective calls below always receive a
        // non-null callback.
        if (run == null) {
            run = new Runnable() { @Override public void run() {} };
        }
        try {
            // The login UI is found by reflection on the concrete Activity class: first
            // showLoginDialog(Runnable), then requireLoginThen(Runnable). getDeclaredMethod only
            // sees methods declared by that exact class, not inherited ones. If neither exists or
            // the call throws, only the toast is shown.
            Method m = act.getClass().getDeclaredMethod("showLoginDialog", Runnable.class);
            m.setAccessible(true);
            m.invoke(act, run);
            return false;
        } catch (Throwable ignored) {}
        try {
            Method m = act.getClass().getDeclaredMethod("requireLoginThen", Runnable.class);
            m.setAccessible(true);
            m.invoke(act, run);
            return false;
        } catch (Throwable ignored) {}
        return false;
    }

    public static void saveSession(Context ctx, String session, JSONObject user) {
        boolean wasLoggedOut = false;
        try {
            // True only on a transition from no stored token to a non-empty one, such as a first
            // login; refreshing the user of an already logged-in session leaves it false.
            wasLoggedOut = getSession(ctx).length() == 0 && session != null && session.length() > 0;
        } catch (Throwable ignored) {}
        // A null session is stored as an empty string, which isLoggedIn treats as logged out. The
        // nickname falls back from "nickname" to "name" to "".
        SharedPreferences.Editor e = prefs(ctx).edit().putString(KEY_SESSION, session == null ? "" : session);
        if (user != null) {
            e.putString(KEY_NICK, user.optString("nickname", user.optString("name", "")));
            e.putString(KEY_EMAIL, user.optString("email", ""));
            cacheAssetsFromUser(e, user);
        }
        // On a first login the write is committed synchronously before the warm-up thread starts,
        // so background code reading the token sees it; apply is the fallback if commit throws.
        if (wasLoggedOut) {
            try { e.commit(); } catch (Throwable t) { e.apply(); }
            warmCachesAfterLogin(ctx);
        } else {
            e.apply();
        }
    }

    /** 登录成功后在后台预拉插件配置与手柄默认布局 */
    public static void warmCachesAfterLogin(final Context ctx) {
        if (ctx == null) return;
        final Context app = ctx.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Both jobs run in order on one thread, and each has its own catch, so a
                    // failure in the plugin check does not skip the pad layout fetch.
                    RenvorioPluginUpdateChecker.checkAll(app);
                } catch (Throwable ignored) {}
                try {
                    RenvorioFcPadLayout.fetchAndCacheServerDefault(app);
                } catch (Throwable ignored) {}
            }
        }, "renvorio-warm").start();
    }

    private static void cacheAssetsFromUser(SharedPreferences.Editor e, JSONObject user) {
        if (e == null || user == null) return;
        // Prefers a nested "assets" object and falls back per field to the same key on the user,
        // e.g. assets without "points" plus user {points: 50} stores 50. Without nested assets the
        // raw JSON copy is left untouched, so redeemPoints keeps reading the previous config.
        JSONObject assets = user.optJSONObject("assets");
        if (assets != null) {
            e.putString(KEY_ASSETS_JSON, assets.toString());
            e.putInt(KEY_POINTS, assets.optInt("points", user.optInt("points", 0)));
            e.putBoolean(KEY_VIP, assets.optBoolean("vip", user.optBoolean("vip", false)));
            e.putString(KEY_VIP_EXPIRE, assets.optString("vipExpireAt", user.optString("vipExpireAt", "")));
            e.putInt(KEY_VIP_DAYS, assets.optInt("vipRemainDays", user.optInt("vipRemainDays", 0)));
        } else {
            e.putInt(KEY_POINTS, user.optInt("points", 0));
            e.putBoolean(KEY_VIP, user.optBoolean("vip", false));
            e.putString(KEY_VIP_EXPIRE, user.optString("vipExpireAt", ""));
            e.putInt(KEY_VIP_DAYS, user.optInt("vipRemainDays", 0));
        }
    }

    /**
     * Unlike cacheAssetsFromUser, missing fields fall to fixed defaults (0, false, ""),
     * overwriting any earlier cached values.
     */
    public static void cacheAssets(Context ctx, JSONObject assets) {
        if (ctx == null || assets == null) return;
        prefs(ctx).edit()
            .putString(KEY_ASSETS_JSON, assets.toString())
            .putInt(KEY_POINTS, assets.optInt("points", 0))
            .putBoolean(KEY_VIP, assets.optBoolean("vip", false))
            .putString(KEY_VIP_EXPIRE, assets.optString("vipExpireAt", ""))
            .putInt(KEY_VIP_DAYS, assets.optInt("vipRemainDays", 0))
            .apply();
    }

    public static int getPoints(Context ctx) {
        return prefs(ctx).getInt(KEY_POINTS, 0);
    }

    public static boolean isVip(Context ctx) {
        return prefs(ctx).getBoolean(KEY_VIP, false);
    }

    public static int getVipRemainDays(Context ctx) {
        return prefs(ctx).getInt(KEY_VIP_DAYS, 0);
    }

    /**
     * E.g. a VIP with 120 points and 5 days left yields "乐币 120 · VIP剩5天"; a non-VIP with 120
     * points yields "乐币 120 · 非VIP".
     */
    public static String assetsSummary(Context ctx) {
        if (!isLoggedIn(ctx)) return "未登录";
        if (isVip(ctx)) return "乐币 " + getPoints(ctx) + " · VIP剩" + getVipRemainDays(ctx) + "天";
        return "乐币 " + getPoints(ctx) + " · 非VIP";
    }

    /**
     * Point cost of a VIP plan: defaults are 2800 for "year", 800 for "quarter" and 300 for
     * anything else, including null. A "config" object inside the cached assets JSON overrides
     * these. Any parse error returns the default.
     */
    public static int redeemPoints(Context ctx, String plan) {
        int def = "year".equals(plan) ? 2800 : ("quarter".equals(plan) ? 800 : 300);
        try {
            String raw = prefs(ctx).getString(KEY_ASSETS_JSON, "");
            if (raw == null || raw.length() == 0) return def;
            JSONObject cfg = new JSONObject(raw).optJSONObject("config");
            if (cfg == null) return def;
            if ("year".equals(plan)) return cfg.optInt("redeemYearPoints", def);
            if ("quarter".equals(plan)) return cfg.optInt("redeemQuarterPoints", def);
            return cfg.optInt("redeemMonthPoints", def);
        } catch (Throwable ignored) {
            return def;
        }
    }

    /** 后台发送在线心跳（节流，不阻塞 UI） */
    public static void heartbeatAsync(final Context ctx) {
        // Calls at t=0 and t=60 s send one request, while a call at t=100 s sends another. The
        // timestamp is set before the request starts, so a failed heartbeat still counts toward
        // the throttle.
        if (ctx == null || !isLoggedIn(ctx)) return;
        long now = System.currentTimeMillis();
        if (now - lastHeartbeatAt < HEARTBEAT_MIN_MS) return;
        lastHeartbeatAt = now;
        final Context app = ctx.getApplicationContext();
        new Thread(new Runnable() {
            @Override public void run() {
                try { heartbeat(app); } catch (Throwable ignored) {}
            }
        }, "renvorio-hb").start();
    }

    /** 拉取服务端乐币资产并缓存 */
    public static JSONObject fetchAssets(Context ctx) throws Exception {
        // Blocks on the network; it throws before any request when no token is stored.
        String session = getSession(ctx);
        if (session.length() == 0) throw new Exception("请先登录");
        JSONObject data = getJson("/auth/assets", session);
        JSONObject assets = data == null ? null : data.optJSONObject("assets");
        if (assets != null) cacheAssets(ctx, assets);
        return data;
    }

    public static JSONObject checkin(Context ctx) throws Exception {
        String session = getSession(ctx);
        if (session.length() == 0) throw new Exception("请先登录");
        // A check-in reply may carry both assets and user. Assets are cached first, then
        // saveSession rewrites the profile and, through cacheAssetsFromUser, the asset fields
        // taken from the user object. It keeps the same token, so no cache warm-up is triggered.
        JSONObject data = postJson("/auth/checkin", new JSONObject(), session);
        JSONObject assets = data == null ? null : data.optJSONObject("assets");
        if (assets != null) cacheAssets(ctx, assets);
        JSONObject user = data == null ? null : data.optJSONObject("user");
        if (user != null) saveSession(ctx, session, user);
        return data;
    }

    public static JSONObject redeemVip(Context ctx, String plan) throws Exception {
        String session = getSession(ctx);
        if (session.length() == 0) throw new Exception("请先登录");
        JSONObject req = new JSONObject();
        // A null plan is sent as "month", which matches redeemPoints pricing null at the month
        // rate.
        req.put("plan", plan == null ? "month" : plan);
        JSONObject data = postJson("/auth/redeem-vip", req, session);
        JSONObject assets = data == null ? null : data.optJSONObject("assets");
        if (assets != null) cacheAssets(ctx, assets);
        JSONObject user = data == null ? null : data.optJSONObject("user");
        if (user != null) saveSession(ctx, session, user);
        return data;
    }

    /**
     * 向服务端申请下载授权。
     * 返回 true 表示可以下载。
     */
    public static boolean consumeDownloadPermit(Activity act) {
        // Blocks on the network, so it must be called off the main thread. A logged-out caller
        // gets false with no message.
        if (act == null) return false;
        if (!isLoggedIn(act)) {
            return false;
        }
        try {
            String session = getSession(act);
            JSONObject data = postJson("/auth/download-permit", new JSONObject(), session);
            JSONObject assets = data == null ? null : data.optJSONObject("assets");
            if (assets != null) cacheAssets(act, assets);
            // A reply without an "ok" field counts as permission granted, because optBoolean
            // defaults to true here.
            return data != null && data.optBoolean("ok", true);
        } catch (final Exception e) {
            // Failures, including ok=false replies that readResponse turns into exceptions, are
            // shown as a long toast on the UI thread, and the permit is denied.
            final String msg = RenvorioUiHelper.userMessage(e);
            try {
                act.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        try { Toast.makeText(act, msg, Toast.LENGTH_LONG).show(); } catch (Throwable ignored) {}
                    }
                });
            } catch (Throwable ignored) {}
            return false;
        }
    }

    /** 后台校验权限，通过后再执行 onAllowed（不阻塞 UI） */
    public static void withDownloadPermit(final Activity act, final Runnable onAllowed) {
        if (act == null) return;
        if (!isLoggedIn(act)) {
            // When logged out, it asks for login and passes a callback that reruns this whole
            // method, so the permit is requested after login. Whether that callback ever runs
            // depends on the Activity's login method.
            requireLoginThen(act, "下载游戏需先登录账号", new Runnable() {
                @Override public void run() {
                    withDownloadPermit(act, onAllowed);
                }
            });
            return;
        }
        // The permit is requested on a worker thread and the result is posted to the main looper,
        // so onAllowed runs on the main thread and only when the permit was granted.
        final Handler ui = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override public void run() {
                final boolean ok = consumeDownloadPermit(act);
                ui.post(new Runnable() {
                    @Override public void run() {
                        if (!ok) return;
                        if (onAllowed != null) onAllowed.run();
                    }
                });
            }
        }, "renvorio-dl-permit").start();
    }

    public static void refreshAssetsAsync(final Context ctx) {
        if (ctx == null || !isLoggedIn(ctx)) return;
        final Context app = ctx.getApplicationContext();
        new Thread(new Runnable() {
            @Override public void run() {
                try { fetchAssets(app); } catch (Throwable ignored) {}
            }
        }, "renvorio-assets").start();
    }

    /** 应用 /auth/session 的结果：服务端不认会话则清除，否则以新的用户信息保存。 */
    public static void bindCheckResult(Context ctx, JSONObject result) {
        if (ctx == null || result == null) return;
        // A result with no loggedIn field counts as logged out and wipes all stored data.
        if (!result.optBoolean("loggedIn", false)) {
            clear(ctx);
            return;
        }
        JSONObject user = result.optJSONObject("user");
        // Reuses the stored token, so saveSession sees no login transition and does not warm
        // caches.
        if (user != null) saveSession(ctx, getSession(ctx), user);
    }

    public static void clear(Context ctx) {
        // Clears the whole preference file, including profile and cached assets, not only the
        // token.
        prefs(ctx).edit().clear().apply();
    }

    // ----- HTTP -----

    public static JSONObject login(String email, String password) throws Exception {
        // No session header is sent and nothing is stored here; the caller persists the reply, for
        // example through saveSession.
        JSONObject body = new JSONObject();
        body.put("email", email == null ? "" : email.trim());
        body.put("password", password == null ? "" : password);
        return postJson("/auth/login", body, null);
    }

    public static JSONObject sendCode(String email, String purpose) throws Exception {
        JSONObject body = new JSONObject();
        body.put("email", email == null ? "" : email.trim());
        // A null or empty purpose is sent as "register".
        body.put("purpose", purpose == null || purpose.length() == 0 ? "register" : purpose);
        return postJson("/auth/send-code", body, null);
    }

    public static JSONObject register(String email, String password, String code) throws Exception {
        JSONObject body = new JSONObject();
        body.put("email", email == null ? "" : email.trim());
        body.put("password", password == null ? "" : password);
        body.put("code", code == null ? "" : code.trim());
        return postJson("/auth/register", body, null);
    }

    public static JSONObject resetPassword(String email, String password, String code) throws Exception {
        JSONObject body = new JSONObject();
        body.put("email", email == null ? "" : email.trim());
        body.put("password", password == null ? "" : password);
        body.put("code", code == null ? "" : code.trim());
        return postJson("/auth/reset-password", body, null);
    }

    /**
     * Has three outcomes. With no token it returns a local {ok:true, loggedIn:false}. Within 60 s
     * of the last server check it returns a local {ok:true, loggedIn:true} without any request.
     * Otherwise it returns the /auth/session reply. Only the asset fields of a confirmed user are
     * cached here; bindCheckResult applies the rest.
     */
    public static JSONObject checkSession(Context ctx) throws Exception {
        String token = getSession(ctx);
        if (token.length() == 0) {
            JSONObject none = new JSONObject();
            none.put("ok", true);
            none.put("loggedIn", false);
            return none;
        }
        long now = System.currentTimeMillis();
        if (now - lastSessionCheckAt < SESSION_CHECK_MIN_MS) {
            JSONObject skip = new JSONObject();
            skip.put("ok", true);
            skip.put("loggedIn", true);
            return skip;
        }
        lastSessionCheckAt = now;
        JSONObject data = getJson("/auth/session", token);
        if (data != null && data.optBoolean("loggedIn", false)) {
            JSONObject user = data.optJSONObject("user");
            if (user != null) {
                SharedPreferences.Editor e = prefs(ctx).edit();
                cacheAssetsFromUser(e, user);
                e.apply();
            }
        }
        return data;
    }

    public static JSONObject heartbeat(Context ctx) throws Exception {
        String session = getSession(ctx);
        if (session.length() == 0) throw new Exception("请先登录");
        return postJson("/auth/heartbeat", new JSONObject(), session);
    }

    public static void logout(Context ctx) {
        final String session = getSession(ctx);
        // Local state is cleared before the request, so the app is logged out even if the server
        // call fails; the token is captured first so the request can still send it.
        clear(ctx);
        if (session.length() == 0) return;
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    postJson("/auth/logout", new JSONObject(), session);
                } catch (Exception ignored) {}
            }
        }, "renvorio-logout").start();
    }

    public static JSONObject updateNickname(Context ctx, String nickname) throws Exception {
        String session = getSession(ctx);
        if (session.length() == 0) throw new Exception("请先登录");
        JSONObject body = new JSONObject();
        body.put("nickname", nickname == null ? "" : nickname.trim());
        // Uses requestJson's PATCH handling, which can fall back to POST.
        return requestJson("PATCH", "/auth/profile", body, session, null);
    }

    public static JSONObject uploadGame(Context ctx, boolean jar, String name, String fileName, byte[] data) throws Exception {
        String session = getSession(ctx);
        if (session.length() == 0) throw new Exception("请先登录");
        if (data == null || data.length == 0) throw new Exception("文件为空");
        // The jar flag chooses which of two upload bases is used; AUTH_BASE is not used here.
        String base = jar ? "https://service.example/api" : "https://service.example/mrp/api";
        StringBuilder q = new StringBuilder();
        q.append("name=").append(urlEnc(name));
        // The same name is sent as both filename and jarName; a null name falls back to game.jar
        // or game.mrp according to the jar flag.
        q.append("&filename=").append(urlEnc(fileName == null ? (jar ? "game.jar" : "game.mrp") : fileName));
        q.append("&jarName=").append(urlEnc(fileName == null ? (jar ? "game.jar" : "game.mrp") : fileName));
        q.append("&category=").append(urlEnc("用户上传"));
        String endpoint = base + "/user/games/upload?" + q.toString();
        HttpURLConnection c = (HttpURLConnection) new URL(endpoint).openConnection();
        // Longer timeouts than requestJson (20 s connect, 120 s read), since the whole file is
        // sent as the body.
        c.setConnectTimeout(20000);
        c.setReadTimeout(120000);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/octet-stream");
        c.setRequestProperty("Accept", "application/json");
        c.setRequestProperty("X-User-Session", session);
        try {
            OutputStream os = c.getOutputStream();
            try {
                os.write(data);
            } finally {
                os.close();
            }
        } catch (Exception e) {
            // On a write failure the connection is closed before rethrowing. Unlike requestJson,
            // local errors are not mapped through userMessage, though readResponse still maps
            // server error text.
            c.disconnect();
            throw e;
        }
        return readResponse(c);
    }

    private static String urlEnc(String s) throws Exception {
        // A null value encodes as an empty string.
        return URLEncoder.encode(s == null ? "" : s, "UTF-8");
    }

    private static JSONObject getJson(String path, String session) throws Exception {
        return requestJson("GET", path, null, session, null);
    }

    private static JSONObject postJson(String path, JSONObject body, String session) throws Exception {
        return requestJson("POST", path, body, session, null);
    }

    /**
     * When rawBody is given it is sent as octet-stream and takes precedence over body; every call
     * in this class passes null for it.
     */
    private static JSONObject requestJson(String method, String path, JSONObject body, String session, byte[] rawBody) throws Exception {
        try {
        URL url = new URL(AUTH_BASE + path);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setConnectTimeout(15000);
        c.setReadTimeout(20000);
        // setRequestMethod may reject PATCH. In that case the request goes out as POST with the
        // connection's method field set by reflection, and if that also fails, as POST with an
        // X-HTTP-Method-Override header.
        if ("PATCH".equals(method)) {
            try {
                c.setRequestMethod("PATCH");
            } catch (Throwable ignored) {
                c.setRequestMethod("POST");
                try {
                    Field f = HttpURLConnection.class.getDeclaredField("method");
                    f.setAccessible(true);
                    f.set(c, "PATCH");
                } catch (Throwable ignored2) {
                    c.setRequestProperty("X-HTTP-Method-Override", "PATCH");
                }
            }
        } else {
            c.setRequestMethod(method);
        }
        c.setRequestProperty("Accept", "application/json");
        if (session != null && session.length() > 0) {
            c.setRequestProperty("X-User-Session", session);
        }
        // A GET never writes a body, even when one is passed.
        if (body != null || rawBody != null) {
            if (!"GET".equals(method)) {
                c.setDoOutput(true);
                if (rawBody != null) {
                    c.setRequestProperty("Content-Type", "application/octet-stream");
                    OutputStream os = c.getOutputStream();
                    os.write(rawBody);
                    os.close();
                } else {
                    c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    OutputStream os = c.getOutputStream();
                    os.write(body.toString().getBytes(Charset.forName("UTF-8")));
                    os.close();
                }
            }
        }
        return readResponse(c);
        } catch (Exception e) {
            // Every failure, including those from readResponse, is rewrapped with the userMessage
            // text, and the original exception is not kept as the cause.
            throw new Exception(RenvorioUiHelper.userMessage(e));
        }
    }

    private static JSONObject readResponse(HttpURLConnection c) throws Exception {
        int code = c.getResponseCode();
        // For status 400 and above the error stream is read, so the server's JSON error body can
        // still be parsed.
        InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try {
            if (is != null) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
            }
        } finally {
            if (is != null) is.close();
            c.disconnect();
        }
        // The body is decoded as UTF-8, and an empty body is treated as {}.
        String text = new String(bo.toByteArray(), Charset.forName("UTF-8"));
        JSONObject data;
        try {
            data = new JSONObject(text.length() == 0 ? "{}" : text);
        } catch (Exception e) {
            // A non-JSON body, such as an HTML page with status 502, becomes "请求失败（502）".
            throw new Exception("请求失败（" + code + "）");
        }
        // A reply fails if its status is 400 or above or its body has ok=false; a body without
        // "ok" counts as success. The message is taken from error, then message, then a generic
        // text with the status; e.g. 401 with {"error":"expired"} gives userMessage("expired").
        if (code >= 400 || (data.has("ok") && !data.optBoolean("ok", false))) {
            String err = data.optString("error", data.optString("message", ""));
            if (err.length() == 0) err = "请求失败（" + code + "）";
            err = RenvorioUiHelper.userMessage(err);
            throw new Exception(err);
        }
        return data;
    }
}
