/*
 * Runs a small HTTP/1.1 server on a fixed port. It serves one browser page, JSON listing endpoints
 * and a ticket-gated byte relay to an upstream WebDAV file. One static instance, guarded by LOCK,
 * is built by start, opened (bind, thread pool, accept thread) and torn down by stopLocked. Its
 * running flag, port and session key are copied into SharedPreferences and a small status file, so
 * the static getters and baseUrl can still answer from disk or a port probe when no live instance
 * is held. Each accepted socket is handled on a pool thread, which parses the request, checks the
 * key and routes to an api method or to streamTicket. Tickets are issued by apiTicket or
 * issueLocalPlayUrl, kept in a concurrent map for 12 hours, and resolved by streamTicket, which
 * opens the upstream through openUpstream and copies its bytes to the client.
 */
package com.renvorio.mrp;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 局域网投屏服务。
 *
 * <p><b>固定入口</b>：端口固定为 {@value #DEFAULT_PORT}；会话密钥在首次启动时生成并持久化，
 * 入口地址为 {@code http://IP:{@value #DEFAULT_PORT}/?k=密钥}。</p>
 *
 * <p><b>播放</b>：网页列出目录并为单片签发 ticket；本机 {@code /v/{ticket}} 带账户转发上游
 * WebDAV（账户仅服务端持有），透传 HTTP Range。浏览器无法解码的格式提示改用
 * PotPlayer / VLC 打开 ticket 返回的 {@code absUrl}。</p>
 */
public final class RenvorioVodCastServer {

    private static final String TAG = "RenvorioVodCast";

    /** 固定投屏入口端口 */
    public static final int DEFAULT_PORT = 18765;

    /**
     * SharedPreferences file holding "running", "port", "key" and "fixed_key". fixedSessionKey
     * reads "fixed_key"; baseUrl tries "key" first and then "fixed_key".
     */
    private static final String PREF = "renvorio_vod_cast_v1";
    /** 应用内状态文件：运行状态、端口与密钥 */
    private static final String STATUS_FILE = "renvorio_cast_status.txt";
    /**
     * Used for request decoding, response headers and bodies, the status file and the Basic
     * credential bytes, so all byte counts here are UTF-8 counts.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * 12 h × 60 min × 60 s × 1000 ms = 43,200,000 ms. apiTicket reports it to the page as
     * expiresIn = 43,200 seconds.
     */
    private static final long TICKET_TTL_MS = 12L * 60L * 60L * 1000L;

    /**
     * Current server, or null. The static getters read it without the lock; it is assigned only
     * inside start and stopLocked, both of which run under LOCK.
     */
    private static RenvorioVodCastServer sInst;
    /**
     * Serializes start, stop and the ticket issue in createLocalPlayUrl, so an instance cannot be
     * replaced halfway through any of them.
     */
    private static final Object LOCK = new Object();

    /**
     * Application context, obtained in the constructor. It backs preferences, the history calls
     * and RenvorioVodApi.play.
     */
    private final Context app;
    private final int port;
    /** 首次生成后固定写入 SharedPreferences */
    private final String sessionKey;
    /**
     * Set true in open before the accept thread starts and false in close. acceptLoop's while test
     * and isRunning both read it.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Bound in open and closed in close. Closing it makes a blocked accept throw, which is how the
     * accept thread finishes.
     */
    private ServerSocket server;
    private Thread acceptThread;
    /**
     * Cached pool created in open and shut down with shutdownNow in close. Each connection,
     * including a long stream, occupies one of its threads.
     */
    private ExecutorService pool;
    /**
     * Maps a 32-hex-character ticket to its Ticket. Pool threads issue, look up and purge entries
     * at the same time, hence the concurrent map.
     */
    private final ConcurrentHashMap<String, Ticket> tickets = new ConcurrentHashMap<String, Ticket>();

    /**
     * Holds what streamTicket needs to reopen the upstream without calling the API again: the dav
     * URL, the Basic credentials and the guessed mime, which serves as the fallback Content-Type.
     */
    private static final class Ticket {
        long fileId;
        String davUrl;
        String user;
        String pass;
        String mime;
        String name;
        /**
         * Wall-clock milliseconds. streamTicket and purgeTickets compare it with
         * System.currentTimeMillis().
         */
        long expireAt;
    }

    /**
     * Opens nothing. start calls open and publishes the instance to sInst only after open returns.
     */
    private RenvorioVodCastServer(Context ctx, int port, String sessionKey) {
        this.app = ctx.getApplicationContext();
        this.port = port;
        this.sessionKey = sessionKey;
    }

    /**
     * Looks only at the in-memory instance, so it returns false whenever sInst is null, even if
     * the port is in use. isRunning(Context) adds a port probe for that case.
     */
    public static boolean isRunning() {
        RenvorioVodCastServer inst = sInst;
        return inst != null && inst.running.get();
    }

    /**
     * Returns 0 when there is no instance, and getPort(Context) uses that 0 to mean "not live".
     */
    public static int getPort() {
        RenvorioVodCastServer inst = sInst;
        return inst != null ? inst.port : 0;
    }

    /** 运行中返回实际端口；否则取状态文件中的端口，无状态文件时返回默认 {@value #DEFAULT_PORT} */
    public static int getPort(Context ctx) {
        int live = getPort();
        if (live > 0) return live;
        Status st = readStatusFile(ctx);
        // A status file written by persistState(false) holds port=0, so after a stop this returns
        // 0 rather than DEFAULT_PORT. DEFAULT_PORT is returned only when the file is missing or
        // unreadable.
        return st != null ? st.port : DEFAULT_PORT;
    }

    /** 最近一次启动写入的密钥（内存或状态文件） */
    public static String getSessionKey() {
        // Returns "" rather than null with no instance, so the length check in
        // getSessionKey(Context) falls through to the status file.
        RenvorioVodCastServer inst = sInst;
        return inst != null ? inst.sessionKey : "";
    }

    public static String getSessionKey(Context ctx) {
        String mem = getSessionKey();
        if (mem != null && mem.length() > 0) return mem;
        Status st = readStatusFile(ctx);
        // Status.key defaults to "" and readStatusFile always stores a non-null substring, so this
        // method never returns null.
        return st != null ? st.key : "";
    }

    /**
     * 拼接给局域网投屏的固定入口根地址（/?k=密钥）。
     * 单片链接由 /api/ticket 返回为 {@code /v/{tick}?k=}。
     */
    public static String baseUrl(Context ctx) {
        // Three sources are tried in order: the live instance, then a status file that reports
        // running with a port and key, then a loopback probe of DEFAULT_PORT with the key taken
        // from preferences. Every failure returns "" instead of null.
        if (ctx == null) return "";
        // Without a LAN IPv4 address no link can be built, even if the server is running.
        String ip = RenvorioFcNetplay.findLanIpv4(ctx);
        if (ip == null || ip.length() == 0) return "";
        RenvorioVodCastServer inst = sInst;
        int p;
        String k;
        if (inst != null && inst.running.get()) {
            p = inst.port;
            k = inst.sessionKey;
        } else {
            Status st = readStatusFile(ctx);
            // All three conditions must hold. A file written at stop has running=0 and port=0, so
            // it is skipped here.
            if (st != null && st.running && st.port > 0 && st.key.length() != 0) {
                p = st.port;
                k = st.key;
            } else if (!portListening(DEFAULT_PORT)) {
                return "";
            } else {
                p = DEFAULT_PORT;
                k = "";
                try {
                    SharedPreferences sp = ctx.getApplicationContext()
                            .getSharedPreferences(PREF, Context.MODE_PRIVATE);
                    // persistState writes the same value to "key" and "fixed_key", and
                    // fixedSessionKey writes only "fixed_key", so either entry gives the key in
                    // use.
                    k = sp.getString("key", "");
                    if (k == null || k.length() == 0) k = sp.getString("fixed_key", "");
                } catch (Throwable ignored) {}
                // A URL with an empty k would get 401 from handleClient, so no link is returned.
                if (k == null || k.length() == 0) return "";
            }
        }
        return "http://" + ip + ":" + p + "/?k=" + k;
    }

    public static boolean isRunning(Context ctx) {
        if (isRunning()) return true;
        if (ctx == null) return false;
        Status s = readStatusFile(ctx);
        // Falls back to DEFAULT_PORT when the file is missing or holds port 0, as it does after a
        // stop.
        int p = (s != null && s.port > 0) ? s.port : DEFAULT_PORT;
        return portListening(p);
    }

    /**
     * A TCP connect to loopback with a 600 ms timeout. Success only shows that something accepts
     * on that port, not that it is this server.
     */
    private static boolean portListening(int p) {
        if (p <= 0) return false;
        Socket s = new Socket();
        try {
            // When the listener is this server, the probe reaches handleClient as a client that
            // sends nothing; readLine returns null and the socket is closed.
            s.connect(new InetSocketAddress("127.0.0.1", p), 600);
            return true;
        } catch (Throwable ignored) {
            return false;
        } finally {
            // The probe socket is closed on both the success and the failure path.
            try { s.close(); } catch (Throwable ig) {}
        }
    }

    /** 读取或创建固定会话密钥 */
    private static String fixedSessionKey(Context ctx) {
        try {
            SharedPreferences sp = ctx.getApplicationContext()
                    .getSharedPreferences(PREF, Context.MODE_PRIVATE);
            String k = sp.getString("fixed_key", "");
            // A missing key, or one shorter than 4 characters, is replaced by 8 random bytes (16
            // hex characters). commit writes synchronously, so a later read in the same run sees
            // the new key.
            if (k == null || k.length() < 4) {
                k = randomKey(8);
                sp.edit().putString("fixed_key", k).commit();
            }
            return k;
        } catch (Throwable ignored) {
            // If preferences cannot be used, each call returns a fresh key, so the entry link
            // changes on every start.
            return randomKey(8);
        }
    }

    /**
     * 启动固定入口服务（已运行则复用；地址与密钥不变）。
     */
    public static String start(Context ctx) throws Exception {
        if (ctx == null) throw new Exception("无 Context");
        synchronized (LOCK) {
            // A running instance is reused with its port and key unchanged. The link is rebuilt
            // because the LAN IP may have changed.
            if (sInst != null && sInst.running.get()) {
                // Reused as it runs; with no LAN address the link is "", as it would be after a
                // restart, and the streams it serves go on.
                return baseUrl(ctx);
            }
            // Clears any leftover instance whose running flag is already false before a new one is
            // made.
            stopLocked();
            String key = fixedSessionKey(ctx);
            RenvorioVodCastServer s = new RenvorioVodCastServer(ctx, DEFAULT_PORT, key);
            try {
                // open throws BindException when the port is already held, for example by a server
                // this process no longer references.
                s.open();
            } catch (BindException be) {
                // 端口已被占用：若状态文件表明服务在运行，则沿用其地址
                if (portListening(DEFAULT_PORT)) {
                    // The port answers and the file reports running with a key, so the existing
                    // entry is handed back. baseUrl then reads the port and key from the file,
                    // because sInst is still null here.
                    Status st = readStatusFile(ctx);
                    if (st != null && st.running && st.key.length() > 0) {
                        return baseUrl(ctx);
                    }
                }
                // Otherwise the bind failure reaches the caller and sInst stays null.
                throw be;
            }
            // Published only after a successful open, so the getters never see an instance that
            // failed to bind.
            sInst = s;
            // Writes running=1, the port and the key to preferences and the status file for the
            // static getters that run without an instance.
            s.persistState(true);
            return baseUrl(ctx);
        }
    }

    // ---- 本机回环播放：签发单片 ticket，返回 127.0.0.1 地址 ----

    /** 签发 ticket 后返回本机回环 URL，复用单片转发 */
    public static String createLocalPlayUrl(Context ctx, long fileId) throws Exception {
        if (ctx == null) throw new Exception("无 Context");
        if (fileId <= 0) throw new Exception("无效影片");
        // start either leaves a live sInst or returns through the BindException branch with sInst
        // still null. The check below turns the second case into an exception.
        start(ctx);
        synchronized (LOCK) {
            RenvorioVodCastServer s = sInst;
            if (s == null || !s.running.get()) {
                throw new Exception("本机播放服务未启动");
            }
            // LOCK is held through issueLocalPlayUrl, including its RenvorioVodApi.play call, so
            // start and stop wait until the ticket is issued.
            return s.issueLocalPlayUrl(fileId);
        }
    }

    /**
     * Builds a ticket the same way apiTicket does, but records no history and uses no Host header.
     * The result always points at loopback with this instance's port and key.
     */
    private String issueLocalPlayUrl(long fileId) throws Exception {
        JSONObject play = RenvorioVodApi.play(app, fileId);
        String davBase = play.optString("dav_url", "");
        // An empty dav_url means nothing can be relayed, so no ticket is created.
        if (davBase.length() == 0) throw new Exception("无播放地址");
        JSONObject auth = play.optJSONObject("auth");
        // Without an auth object the user is "". openUpstream then sends no Authorization header
        // and puts Range on the first request.
        String user = auth != null ? auth.optString("username", "") : "";
        String pass = auth != null ? auth.optString("password", "") : "";
        String mime = guessMime(play.optString("path", ""), play.optString("ext", ""));
        // 16 random bytes give a 32-hex-character ticket, which is the map key and the path
        // segment after /v/.
        String ticket = randomKey(16);
        Ticket t = new Ticket();
        t.fileId = fileId;
        t.davUrl = davBase;
        t.user = user;
        t.pass = pass;
        t.mime = mime;
        // The name falls back from "name" to "title" to "video".
        t.name = play.optString("name", play.optString("title", "video"));
        t.expireAt = System.currentTimeMillis() + TICKET_TTL_MS;
        tickets.put(ticket, t);
        // Expired tickets are removed only when a new one is issued. There is no timer.
        purgeTickets();
        return "http://127.0.0.1:" + port + "/v/" + ticket + "?k=" + sessionKey;
    }

    public static void stop() {
        synchronized (LOCK) {
            stopLocked();
        }
    }

    /**
     * The caller must hold LOCK. sInst is cleared first so the getters stop seeing the instance,
     * then its state is persisted as off and its sockets and threads are shut down.
     */
    private static void stopLocked() {
        RenvorioVodCastServer s = sInst;
        sInst = null;
        if (s != null) {
            // Writes running=0 and port=0 but keeps the key, so the next start reuses the same key
            // through fixed_key.
            s.persistState(false);
            s.close();
        }
    }

    /**
     * Writes preferences and the status file together. Port is written as 0 when off, which
     * getPort(Context) and isRunning(Context) rely on.
     */
    private void persistState(boolean on) {
        try {
            // commit rather than apply, so the values are on disk before persistState returns.
            // Failures are ignored and the status file is still written.
            app.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                    .putBoolean("running", on)
                    .putInt("port", on ? port : 0)
                    .putString("key", sessionKey)
                    .putString("fixed_key", sessionKey)
                    .commit();
        } catch (Throwable ignored) { }
        // 同步写入磁盘状态文件
        writeStatusFile(app, on, on ? port : 0, sessionKey);
    }

    /**
     * Writes four "name=value" lines: running (1 or 0), port, key and ts in milliseconds.
     * readStatusFile parses the first three.
     */
    private static void writeStatusFile(Context ctx, boolean running, int port, String key) {
        if (ctx == null) return;
        try {
            File f = new File(ctx.getApplicationContext().getFilesDir(), STATUS_FILE);
            StringBuilder sb = new StringBuilder();
            sb.append("running=").append(running ? "1" : "0").append('\n');
            sb.append("port=").append(port).append('\n');
            sb.append("key=").append(key == null ? "" : key).append('\n');
            sb.append("ts=").append(System.currentTimeMillis()).append('\n');
            // FileOutputStream truncates the file, so each write fully replaces the previous
            // state.
            FileOutputStream os = new FileOutputStream(f);
            try {
                os.write(sb.toString().getBytes(UTF8));
                os.flush();
            } finally {
                os.close();
            }
        } catch (Throwable e) {
            Log.w(TAG, "status write: " + e.getMessage());
        }
    }

    /**
     * Parsed status file. Missing lines leave the defaults running=false, port=0, key="".
     */
    private static final class Status {
        boolean running;
        int port;
        String key = "";
    }

    private static Status readStatusFile(Context ctx) {
        if (ctx == null) return null;
        try {
            File f = new File(ctx.getApplicationContext().getFilesDir(), STATUS_FILE);
            if (!f.isFile()) return null;
            // A single read of at most 2048 bytes, well above the few dozen bytes writeStatusFile
            // produces. An empty file makes a zero-length buffer, read returns 0, and the method
            // returns null.
            byte[] buf = new byte[(int) Math.min(f.length(), 2048)];
            FileInputStream in = new FileInputStream(f);
            int n;
            try {
                n = in.read(buf);
            } finally {
                in.close();
            }
            if (n <= 0) return null;
            String txt = new String(buf, 0, n, UTF8);
            Status st = new Status();
            for (String line : txt.split("\n")) {
                line = line.trim();
                // substring(8) skips "running="; only the exact value "1" counts as running.
                if (line.startsWith("running=")) st.running = "1".equals(line.substring(8).trim());
                else if (line.startsWith("port=")) {
                    // A malformed port number leaves port at 0, which callers treat as no port.
                    try { st.port = Integer.parseInt(line.substring(5).trim()); } catch (Throwable ignored) {}
                } else if (line.startsWith("key=")) st.key = line.substring(4).trim();
            }
            return st;
        } catch (Throwable ignored) {
            // Any I/O or parsing failure returns null, which every caller treats as "no status
            // file".
            return null;
        }
    }

    /**
     * Binding comes first, so a BindException leaves running false and creates no pool or thread
     * for close to clean up.
     */
    private void open() throws Exception {
        server = new ServerSocket();
        // Address reuse must be set before bind to take effect. It lets the port be bound again
        // while old connections are still in TIME_WAIT.
        server.setReuseAddress(true);
        // InetSocketAddress(port) binds the wildcard address, so the server answers both on
        // loopback and on the LAN IP that baseUrl advertises.
        server.bind(new InetSocketAddress(port));
        pool = Executors.newCachedThreadPool();
        // Must be true before the thread starts, otherwise acceptLoop's while test fails at once
        // and the thread exits.
        running.set(true);
        acceptThread = new Thread(new Runnable() {
            @Override public void run() { acceptLoop(); }
        }, "renvorio-vod-cast-accept");
        // A daemon thread does not keep the JVM alive by itself.
        acceptThread.setDaemon(true);
        acceptThread.start();
        Log.i(TAG, "cast server on :" + port);
    }

    private void close() {
        // The flag is cleared before the socket is closed, so the exception that server.close
        // causes in accept is treated as shutdown and not logged.
        running.set(false);
        try { if (server != null) server.close(); } catch (Throwable ig) { }
        // shutdownNow interrupts the pool threads. A relay blocked in socket I/O may keep running
        // until its socket fails.
        try { if (pool != null) pool.shutdownNow(); } catch (Throwable ig) { }
        // Tickets belong to this instance and are dropped with it, so old /v/ links get 410 from
        // any later instance.
        tickets.clear();
    }

    private void acceptLoop() {
        while (running.get()) {
            try {
                // Blocks until a client connects. Each socket goes to the pool so one slow stream
                // does not stop further accepts.
                final Socket c = server.accept();
                pool.execute(new Runnable() {
                    @Override public void run() { handleClient(c); }
                });
            } catch (Throwable ig) {
                // Errors are logged only while running. After close, the loop test fails and the
                // thread ends.
                if (running.get()) Log.w(TAG, "accept: " + ig.getMessage());
            }
        }
    }

    private void handleClient(Socket client) {
        try {
            // 30-second read timeout while the request line and headers are read. The /v/ route
            // clears it later.
            client.setSoTimeout(30000);
            BufferedReader br = new BufferedReader(
                    new InputStreamReader(client.getInputStream(), UTF8), 8192);
            String reqLine = br.readLine();
            if (reqLine == null || reqLine.length() == 0) {
                client.close();
                return;
            }
            // Example: "GET /v/abc?k=x HTTP/1.1" gives method "GET" and path "/v/abc?k=x". A line
            // with fewer than two parts is dropped without a reply.
            String[] parts = reqLine.split(" ");
            if (parts.length < 2) { client.close(); return; }
            String method = parts[0];
            String path = parts[1];
            // Header names are lowercased and later duplicates overwrite earlier ones. Only host,
            // cookie and range are read later.
            Map<String, String> headers = new ConcurrentHashMap<String, String>();
            String line;
            while ((line = br.readLine()) != null) {
                // A blank line ends the headers. No request body is read, because only GET and
                // HEAD are served.
                if (line.length() <= 0) break;
                int idx = line.indexOf(':');
                if (idx > 0) {
                    headers.put(line.substring(0, idx).trim().toLowerCase(Locale.US),
                            line.substring(idx + 1).trim());
                }
            }
            String query = "";
            // Splits at the first '?'. Example: "/api/show?key=a&page=2" gives path "/api/show"
            // and query "key=a&page=2".
            int qi = path.indexOf('?');
            if (qi >= 0) {
                query = path.substring(qi + 1);
                path = path.substring(0, qi);
            }
            Map<String, String> q = parseQuery(query);
            String k = q.get("k");
            // The key comes from the "k" query parameter, or else from the "renvorio_cast" cookie.
            if (k == null || k.length() == 0) k = cookieVal(headers.get("cookie"), "renvorio_cast");

            // OPTIONS is answered with the CORS 204 before any key check, whatever the path.
            if ("OPTIONS".equals(method)) {
                writeOptions(client);
                return;
            }
            // sessionKey.equals(null) is false, so a missing key gets 401. /favicon.ico passes the
            // check without a key and then falls through to the 404 below.
            if (!sessionKey.equals(k) && !"/favicon.ico".equals(path)) {
                writeText(client, 401, "text/plain; charset=utf-8", "需要投屏会话密钥（请用 App 显示的完整链接）");
                return;
            }

            // Used only by apiTicket to build absUrl from the address the client reached.
            String host = headers.get("host");
            // Anything other than GET or HEAD gets 405, and only after the key check has passed.
            if (!"GET".equals(method) && !"HEAD".equals(method)) {
                writeText(client, 405, "text/plain; charset=utf-8", "method");
                return;
            }
            if ("/".equals(path) || "/index.html".equals(path)) {
                writeText(client, 200, "text/html; charset=utf-8", indexHtml());
                return;
            }
            if ("/api/movies".equals(path)) {
                writeJson(client, apiMovies(q));
                return;
            }
            if ("/api/shows".equals(path)) {
                writeJson(client, apiShows(q));
                return;
            }
            if ("/api/show".equals(path)) {
                writeJson(client, apiShow(q));
                return;
            }
            if ("/api/ticket".equals(path)) {
                writeJson(client, apiTicket(q, host));
                return;
            }
            if ("/api/probe".equals(path)) {
                writeJson(client, apiProbe(q));
                return;
            }
            if ("/api/history".equals(path)) {
                writeJson(client, apiHistory());
                return;
            }
            // substring(3) drops "/v/". The timeout is cleared to 0, meaning no read limit for the
            // rest of this connection.
            if (path.startsWith("/v/")) {
                try { client.setSoTimeout(0); } catch (Throwable ig) {}
                streamTicket(client, method, path.substring(3), headers);
                return;
            }
            writeText(client, 404, "text/plain; charset=utf-8", "not found");
        } catch (Throwable t) {
            // Any failure ends up here, including api exceptions such as a missing id or key, or
            // an upstream error. The socket is closed without an HTTP reply, so the page's fetch
            // rejects and shows the error text.
            Log.w(TAG, "client: " + t.getMessage());
            try { client.close(); } catch (Throwable ig) { }
        }
    }

    private JSONObject apiMovies(Map<String, String> q) throws Exception {
        int page = parseInt(q.get("page"), 1);
        // pageSize is clamped to 1..50 with a default of 30. Examples: 200 gives 50, 0 gives 1,
        // "abc" gives 30. page is not clamped.
        int pageSize = Math.min(50, Math.max(1, parseInt(q.get("pageSize"), 30)));
        String kw = q.get("q");
        JSONObject data = RenvorioVodApi.files("movie", kw != null ? kw : "", page, pageSize);
        JSONArray items = data.optJSONArray("items");
        JSONArray out = new JSONArray();
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject it = items.optJSONObject(i);
                if (it == null) continue;
                JSONObject o = new JSONObject();
                o.put("id", it.optLong("id", 0));
                // The display name falls back from "title" to "name" to "".
                o.put("name", it.optString("title", it.optString("name", "")));
                o.put("size", it.optLong("size", 0));
                // Watched state comes from local history, not from the upstream listing.
                o.put("watched", RenvorioVodHistory.isEpisodeWatched(app, it.optLong("id", 0)));
                out.put(o);
            }
        }
        JSONObject res = new JSONObject();
        res.put("ok", true);
        // When upstream gives no total, the count of items on this page is used.
        res.put("total", data.optInt("total", out.length()));
        res.put("page", page);
        res.put("items", out);
        return res;
    }

    private JSONObject apiShows(Map<String, String> q) throws Exception {
        int page = parseInt(q.get("page"), 1);
        // Same clamping as apiMovies, but with a default page size of 24.
        int pageSize = Math.min(50, Math.max(1, parseInt(q.get("pageSize"), 24)));
        String kw = q.get("q");
        JSONObject data = RenvorioVodApi.shows(kw != null ? kw : "", page, pageSize);
        JSONArray items = data.optJSONArray("items");
        JSONArray out = new JSONArray();
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject it = items.optJSONObject(i);
                if (it == null) continue;
                JSONObject o = new JSONObject();
                // show_key becomes the page's data-key and is sent back as /api/show?key= to list
                // episodes.
                o.put("key", it.optString("show_key", ""));
                o.put("name", it.optString("title", it.optString("show_key", "")));
                o.put("episodes", it.optInt("episode_count", 0));
                o.put("seasons", it.optInt("season_count", 0));
                out.put(o);
            }
        }
        JSONObject res = new JSONObject();
        res.put("ok", true);
        res.put("total", data.optInt("total", out.length()));
        res.put("page", page);
        res.put("items", out);
        return res;
    }

    private JSONObject apiShow(Map<String, String> q) throws Exception {
        String key = q.get("key");
        // A missing key throws, and handleClient closes the connection without a reply.
        if (key == null || key.length() == 0) throw new Exception("缺少 key");
        int page = parseInt(q.get("page"), 1);
        // pageSize is clamped to 1..100 with a default of 80, which is the size the page requests.
        JSONObject data = RenvorioVodApi.show(key, page, Math.min(100, Math.max(1, parseInt(q.get("pageSize"), 80))));
        JSONArray eps = data.optJSONArray("episodes");
        JSONArray out = new JSONArray();
        if (eps != null) {
            for (int i = 0; i < eps.length(); i++) {
                JSONObject e = eps.optJSONObject(i);
                if (e == null) continue;
                long fid = e.optLong("id", 0);
                JSONObject o = new JSONObject();
                o.put("id", fid);
                String label = e.optString("episode_label", "");
                if (label.length() == 0) {
                    // Built when upstream gives no label. Example: season 2, episode 5 gives
                    // "S2E5"; missing fields give "S1E0".
                    label = "S" + e.optInt("season", 1) + "E" + e.optInt("episode", 0);
                }
                o.put("label", label);
                o.put("name", e.optString("title", e.optString("name", label)));
                o.put("size", e.optLong("size", 0));
                o.put("watched", RenvorioVodHistory.isEpisodeWatched(app, fid));
                out.put(o);
            }
        }
        JSONObject res = new JSONObject();
        res.put("ok", true);
        res.put("total", data.optInt("total", out.length()));
        res.put("page", page);
        // Drives the page's "load more" button, which requests the next page number.
        res.put("hasMore", data.optBoolean("hasMore", false));
        JSONObject show = data.optJSONObject("show");
        // The show title falls back to the key when upstream sends no show object.
        res.put("title", show != null ? show.optString("title", key) : key);
        res.put("items", out);
        return res;
    }

    /** 单片签发 ticket，并记入观看历史 */
    private JSONObject apiTicket(Map<String, String> q, String hostHeader) throws Exception {
        // A non-numeric id throws NumberFormatException and ends in handleClient's catch. A
        // missing id becomes "0" and is rejected on the next line.
        long fileId = Long.parseLong(q.get("id") != null ? q.get("id") : "0");
        if (fileId <= 0) throw new Exception("缺少 id");
        JSONObject play = RenvorioVodApi.play(app, fileId);
        String davBase = play.optString("dav_url", "");
        if (davBase.length() == 0) throw new Exception("无播放地址");
        JSONObject auth = play.optJSONObject("auth");
        String user = auth != null ? auth.optString("username", "") : "";
        String pass = auth != null ? auth.optString("password", "") : "";
        String srcPath = play.optString("path", "");
        String srcExt = play.optString("ext", "");
        String mime = guessMime(srcPath, srcExt);
        // Only informs the page through browserPlay and note. Streaming is the same either way.
        boolean canBrowser = browserPlayable(mime, srcPath, srcExt);

        // The ticket is stored before history is written, so a history failure still leaves a
        // working link.
        String tick = randomKey(16);
        Ticket t = new Ticket();
        t.fileId = fileId;
        t.davUrl = davBase;
        t.user = user;
        t.pass = pass;
        t.mime = mime;
        t.name = play.optString("name", play.optString("title", "video"));
        t.expireAt = System.currentTimeMillis() + TICKET_TTL_MS;
        tickets.put(tick, t);

        // Marks the file watched and records the play. A missing is_series counts as a movie.
        // Failures here are ignored.
        try {
            RenvorioVodHistory.markEpisodeWatched(app, fileId);
            String title = play.optString("title", play.optString("name", ""));
            RenvorioVodHistory.recordPlay(app, fileId, title,
                    play.optString("show_key", ""),
                    play.optString("episode_label", ""),
                    !play.optBoolean("is_series", false));
        } catch (Throwable ignored) {}
        purgeTickets();

        String path = "/v/" + tick + "?k=" + sessionKey;
        String abs = (hostHeader != null && hostHeader.length() > 0)
                ? "http://" + hostHeader + path : path;
        JSONObject out = new JSONObject();
        out.put("ok", true);
        out.put("ticket", tick);
        out.put("url", path);
        out.put("absUrl", abs);
        out.put("mime", mime);
        out.put("ext", srcExt);
        out.put("name", t.name);
        out.put("fileId", fileId);
        out.put("browserPlay", canBrowser);
        // 43,200,000 ms / 1000 = 43,200 seconds.
        out.put("expiresIn", TICKET_TTL_MS / 1000L);
        out.put("note", canBrowser
                ? "浏览器可尝试播放（H.264 MP4/WebM）"
                : "浏览器通常播不了 MKV/HEVC/4K，请用 PotPlayer 或 VLC 打开 absUrl");
        return out;
    }

    private JSONObject apiHistory() throws Exception {
        JSONArray out = new JSONArray();
        List<JSONObject> hist = RenvorioVodHistory.list(app);
        for (int i = 0; i < hist.size(); i++) {
            JSONObject it = hist.get(i);
            if (it == null) continue;
            // History rows use "file_id", which is renamed to "id" for the page's play links.
            long fid = it.optLong("file_id", 0);
            JSONObject o = new JSONObject();
            o.put("id", fid);
            o.put("name", it.optString("name", it.optString("title", "")));
            o.put("show_key", it.optString("show_key", ""));
            o.put("episode_label", it.optString("episode_label", ""));
            // movie is true only when vod_item is exactly "movie". The page uses it to choose
            // between direct play and the episode list.
            o.put("movie", "movie".equals(it.optString("vod_item", "")));
            o.put("watchedAt", it.optLong("watchedAt", 0));
            o.put("desc", it.optString("description", ""));
            out.put(o);
        }
        JSONObject res = new JSONObject();
        res.put("ok", true);
        res.put("items", out);
        // total counts the rows sent, after null entries are skipped.
        res.put("total", out.length());
        return res;
    }

    /**
     * 服务端探测上游：用 WebDAV 账户请求 dav_url 的首 1KB，返回状态码与读到的字节数。
     */
    private JSONObject apiProbe(Map<String, String> q) throws Exception {
        long fileId = Long.parseLong(q.get("id") != null ? q.get("id") : "0");
        if (fileId <= 0) throw new Exception("缺少 id");
        JSONObject play = RenvorioVodApi.play(app, fileId);
        String davBase = play.optString("dav_url", "");
        if (davBase.length() == 0) throw new Exception("无播放地址");
        JSONObject auth = play.optJSONObject("auth");
        String user = auth != null ? auth.optString("username", "") : "";
        String pass = auth != null ? auth.optString("password", "") : "";
        JSONObject out = new JSONObject();
        // Stays false until a 2xx or 3xx reply with at least one body byte is seen.
        out.put("ok", false);
        // Only the host part of the dav URL is reported.
        out.put("davHost", safeHost(davBase));
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            // "bytes=0-1023" asks for the first 1024 bytes. With credentials, openUpstream sends
            // the Range only on its second request.
            conn = openUpstream(davBase, user, pass, "bytes=0-1023");
            int code = conn.getResponseCode();
            out.put("http", code);
            String finalHost = safeHost(conn.getURL() != null
                    ? conn.getURL().toString() : "");
            out.put("finalHost", finalHost);
            in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            int n = 0;
            // The error body is read for codes ≥ 400, so bytes can be non-zero on a failure too.
            if (in != null) {
                byte[] buf = new byte[1024];
                // A single read, which may return fewer than 1024 bytes. An end-of-stream -1 is
                // clamped to 0.
                n = Math.max(0, in.read(buf));
            }
            out.put("bytes", n);
            // Example: 206 with 1024 bytes gives ok=true. 401 with a body gives ok=false and an
            // error text naming the code and byte count.
            boolean playable = code >= 200 && code < 400 && n > 0;
            out.put("ok", playable);
            out.put("contentType", conn.getContentType());
            if (!playable) {
                out.put("error", "上游返回 HTTP " + code + " / 读到 " + n + " 字节");
            }
        } catch (Exception e) {
            // Connection errors become the error field, so the probe still answers 200 with JSON.
            out.put("error", e.getMessage() != null ? e.getMessage() : String.valueOf(e));
        } finally {
            try { if (in != null) in.close(); } catch (Throwable ig) {}
            try { if (conn != null) conn.disconnect(); } catch (Throwable ig) {}
        }
        return out;
    }

    /**
     * Returns only the host part, or "" when the string is not a URL, so the path and query of a
     * dav URL do not appear in probe output or logs.
     */
    private static String safeHost(String url) {
        try {
            return new URL(url).getHost();
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * 连上游 WebDAV：手动跟随重定向（最多 6 跳），Basic Auth 只发给首跳。
     * 带账户且首跳成功时，带账户和 Range 重新请求一次。HTTPS 证书按系统默认校验。
     */
    private HttpURLConnection openUpstream(String davBase, String user, String pass,
                                           String range) throws Exception {
        String url = davBase;
        // Credentials are sent only while authed is true. Any redirect clears it, so a redirect
        // target never receives the Authorization header.
        boolean authed = user != null && user.length() > 0;
        // At most 6 requests are made in total. A sixth redirect ends in the exception below.
        for (int hop = 0; hop < 6; hop++) {
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(url).openConnection();
                useDefaultTlsChecks(c);
                c.setConnectTimeout(25000);
                // 0 means no read limit on the upstream stream.
                c.setReadTimeout(0);
                c.setRequestMethod("GET");
                // Redirects are followed by this loop rather than by the connection, which is what
                // allows authed to be cleared per hop.
                c.setInstanceFollowRedirects(false);
                c.setRequestProperty("User-Agent",
                        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 RenvorioCast/1.2");
                c.setRequestProperty("Accept", "*/*");
                if (authed) {
                    String pair = user + ":" + (pass != null ? pass : "");
                    String basic = "Basic " + Base64.encodeToString(pair.getBytes(UTF8), Base64.NO_WRAP);
                    c.setRequestProperty("Authorization", basic);
                }
                // 带账户的请求首次不带 Range
                boolean wantRangeFirst = !authed && range != null && range.length() > 0;
                // Example: without credentials and with range "bytes=100-", the first request
                // carries Range. With credentials, it carries none.
                if (wantRangeFirst) {
                    c.setRequestProperty("Range", range);
                }
                // getResponseCode sends the request and reads the status line.
                int code = c.getResponseCode();
                // These five codes count as redirects. Any other code, 304 included, returns the
                // connection as it is.
                if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                    String loc = c.getHeaderField("Location");
                    try { c.disconnect(); } catch (Throwable ig) { }
                    if (loc == null || loc.length() == 0) {
                        throw new Exception("上游重定向无 Location");
                    }
                    // The next hop goes to the resolved Location without credentials.
                    url = resolveUrl(url, loc);
                    authed = false;
                    continue;
                }
                // 带账户请求成功：带账户和 Range 重发
                if (authed && range != null && range.length() > 0 && code >= 200 && code < 300) {
                    // The plain credentialed GET succeeded, so it is dropped and a second GET goes
                    // to the same URL with both Authorization and Range. Example: credentials and
                    // "bytes=0-1023" give GET → 200 → disconnect → GET with Range → typically 206,
                    // which is returned.
                    try { c.disconnect(); } catch (Throwable ig) { }
                    c = (HttpURLConnection) new URL(url).openConnection();
                    useDefaultTlsChecks(c);
                    c.setConnectTimeout(25000);
                    c.setReadTimeout(0);
                    c.setRequestMethod("GET");
                    c.setInstanceFollowRedirects(false);
                    c.setRequestProperty("User-Agent",
                            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 RenvorioCast/1.2");
                    c.setRequestProperty("Accept", "*/*");
                    String pair = user + ":" + (pass != null ? pass : "");
                    String basic = "Basic " + Base64.encodeToString(pair.getBytes(UTF8), Base64.NO_WRAP);
                    c.setRequestProperty("Authorization", basic);
                    c.setRequestProperty("Range", range);
                    // A redirect on this second request goes round the loop again as a hop without
                    // credentials.
                    code = c.getResponseCode();
                    if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                        String loc2 = c.getHeaderField("Location");
                        try { c.disconnect(); } catch (Throwable ig) { }
                        if (loc2 == null || loc2.length() == 0) {
                            throw new Exception("Range 重定向无 Location");
                        }
                        url = resolveUrl(url, loc2);
                        authed = false;
                        continue;
                    }
                    return c;
                }
                // A non-2xx, non-redirect first reply (such as 401) is returned as is, without the
                // Range retry. streamTicket turns any code ≥ 400 into 502.
                return c;
            } catch (Exception e) {
                // On any exception the open connection is closed before the exception is rethrown.
                if (c != null) {
                    try { c.disconnect(); } catch (Throwable ig) { }
                }
                throw e;
            }
        }
        throw new Exception("上游重定向过多");
    }

    private static String resolveUrl(String base, String loc) throws Exception {
        if (loc.startsWith("http://") || loc.startsWith("https://")) return loc;
        return new URL(new URL(base), loc).toString();
    }

    /** 上游 HTTPS 连接使用系统默认的证书与主机名校验；仅用于本机→上游转发 */
    private static void useDefaultTlsChecks(HttpURLConnection c) {
        // Plain HTTP connections are left unchanged. For HTTPS, the default socket factory and
        // hostname verifier are set explicitly, and failures are only logged.
        if (!(c instanceof HttpsURLConnection)) return;
        try {
            HttpsURLConnection hc = (HttpsURLConnection) c;
            hc.setSSLSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());
            hc.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
        } catch (Throwable t) {
            Log.w(TAG, "ssl trust: " + t.getMessage());
        }
    }

    /** 单片转发：GET /v/{ticket}，Range 透传 → 上游带账户 → 本机流出 */
    private void streamTicket(Socket client, String method, String path, Map<String, String> reqHeaders)
            throws Exception {
        String tick = path;
        // Keeps only the first segment. Example: "abc/x.mp4" gives ticket "abc", and any '?' part
        // is cut the same way.
        int slash = tick.indexOf('/');
        if (slash >= 0) tick = tick.substring(0, slash);
        int qi = tick.indexOf('?');
        if (qi >= 0) tick = tick.substring(0, qi);

        Ticket t = tickets.get(tick);
        // An expired ticket stays in the map until the next purge but gets 410 here. An unknown
        // ticket gets the same reply.
        if (t == null || t.expireAt < System.currentTimeMillis()) {
            writeText(client, 410, "text/plain; charset=utf-8", "链接已过期，请重新点播放");
            return;
        }

        InputStream upstream = null;
        HttpURLConnection uc = null;
        try {
            // The client's Range header is passed through unchanged. Without one, the full file is
            // requested.
            String range = reqHeaders.get("range");
            uc = openUpstream(t.davUrl, t.user, t.pass, range);
            int code = uc.getResponseCode();
            // The upstream error body is closed unread. The client gets 502 with the upstream code
            // in the text.
            if (code >= 400) {
                InputStream err = uc.getErrorStream();
                String body = "上游错误 HTTP " + code;
                if (err != null) {
                    try { err.close(); } catch (Throwable ig) { }
                }
                Log.w(TAG, "upstream fail " + code + " " + safeHost(t.davUrl)
                        + " final=" + safeHost(String.valueOf(uc.getURL())));
                writeText(client, 502, "text/plain; charset=utf-8", body);
                return;
            }
            upstream = new BufferedInputStream(uc.getInputStream(), 65536);

            OutputStream out = client.getOutputStream();
            StringBuilder head = new StringBuilder();
            // 206 is labelled "Partial Content" and any other code "OK", with the upstream number
            // kept, for example "200 OK".
            head.append("HTTP/1.1 ").append(code).append(' ')
                    .append(code == 206 ? "Partial Content" : "OK").append("\r\n");
            // 上游类型缺失或为 text/html 时：MP4/WebM 用文件类型，其余用 octet-stream
            String fallbackMime = (t.mime != null
                    && (t.mime.contains("mp4") || t.mime.contains("webm")))
                    ? t.mime : "application/octet-stream";
            String contentType = uc.getContentType();
            // Example: upstream sends "text/html" for a Matroska ticket; t.mime contains neither
            // mp4 nor webm, so the reply uses application/octet-stream. For an MP4 ticket it would
            // use video/mp4.
            if (contentType == null || contentType.length() <= 0 || contentType.contains("text/html")) {
                contentType = fallbackMime;
            }
            head.append("Content-Type: ").append(contentType).append("\r\n");
            head.append("Accept-Ranges: bytes\r\n");
            head.append("Access-Control-Allow-Origin: *\r\n");
            head.append("Access-Control-Expose-Headers: Content-Length, Content-Range, Accept-Ranges\r\n");
            head.append("Cache-Control: no-store\r\n");
            head.append("Content-Disposition: inline; filename=\"renvorio.cast\"\r\n");
            // There is no chunked encoding. When upstream sends no Content-Length, the end of the
            // body is marked by the socket closing.
            head.append("Connection: close\r\n");
            // Content-Length and Content-Range are copied from upstream, so the byte positions
            // match the client's Range request.
            String cl = uc.getHeaderField("Content-Length");
            if (cl != null) head.append("Content-Length: ").append(cl).append("\r\n");
            String cr = uc.getHeaderField("Content-Range");
            if (cr != null) head.append("Content-Range: ").append(cr).append("\r\n");
            head.append("\r\n");
            out.write(head.toString().getBytes(UTF8));
            // HEAD sends the headers only.
            if (!"HEAD".equals(method)) {
                byte[] buf = new byte[65536];
                int n;
                // Copies until upstream ends. If the client disconnects, write throws, the finally
                // block closes everything and handleClient logs the error.
                while ((n = upstream.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            }
            out.flush();
        } finally {
            // Upstream stream, connection and client socket are closed on every path.
            try { if (upstream != null) upstream.close(); } catch (Throwable ig) { }
            try { if (uc != null) uc.disconnect(); } catch (Throwable ig) { }
            try { client.close(); } catch (Throwable ig) { }
        }
    }

    private void writeOptions(Socket client) throws Exception {
        OutputStream out = client.getOutputStream();
        // The preflight allows the Range header, so cross-origin video requests with byte ranges
        // can pass. Max-Age 86400 s lets a browser cache the preflight for 24 hours.
        String head = "HTTP/1.1 204 No Content\r\n"
                + "Access-Control-Allow-Origin: *\r\n"
                + "Access-Control-Allow-Methods: GET, HEAD, OPTIONS\r\n"
                + "Access-Control-Allow-Headers: Range, Content-Type\r\n"
                + "Access-Control-Max-Age: 86400\r\n"
                + "Content-Length: 0\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(UTF8));
        out.flush();
        client.close();
    }

    private void purgeTickets() {
        long now = System.currentTimeMillis();
        // ConcurrentHashMap allows removal while iterating, so expired entries are removed in
        // place while other threads keep using the map.
        for (Map.Entry<String, Ticket> e : tickets.entrySet()) {
            if (e.getValue().expireAt < now) tickets.remove(e.getKey());
        }
    }

    /**
     * Always status 200. API failures take the exception path in handleClient instead.
     */
    private void writeJson(Socket client, JSONObject obj) throws Exception {
        writeText(client, 200, "application/json; charset=utf-8", obj.toString());
    }

    private void writeText(Socket client, int code, String contentType, String body) throws Exception {
        // Content-Length counts UTF-8 bytes, not characters: a CJK character takes 3 bytes, so the
        // two-character message "密钥" is 6 bytes.
        byte[] b = (body != null ? body : "").getBytes(UTF8);
        OutputStream out = client.getOutputStream();
        // Only 200, 401 and 404 get their own reason phrase. 405, 410 and 502 are sent as "Error".
        String st = code == 200 ? "OK" : code == 401 ? "Unauthorized" : code == 404 ? "Not Found" : "Error";
        String head = "HTTP/1.1 " + code + " " + st + "\r\n"
                + "Content-Type: " + contentType + "\r\n"
                + "Content-Length: " + b.length + "\r\n"
                + "Access-Control-Allow-Origin: *\r\n"
                + "Cache-Control: no-store\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(UTF8));
        out.write(b);
        out.flush();
        client.close();
    }

    /**
     * The page reads k from its own URL and appends it to every api fetch. Movie, show and history
     * lists come from the JSON endpoints, and each play asks /api/ticket for a fresh link, used by
     * the video element or passed to an external player through its URL scheme. Positions are
     * saved per file id in localStorage: only after 5 s, every 5 s while playing and on pause, and
     * cleared within 8 s of the end when the duration exceeds 30 s. A saved position is restored
     * only when it is at least 5 s and the duration exceeds it by more than 2 s.
     */
    private String indexHtml() {
        return "<!DOCTYPE html><html lang=zh-CN><head><meta charset=utf-8>"
                + "<meta name=viewport content=\"width=device-width,initial-scale=1\">"
                + "<title>乐匣投屏</title>"
                + "<style>"
                + "body{margin:0;font-family:system-ui,sans-serif;background:#0b1a2b;color:#e8f1ff}"
                + "header{padding:14px 16px;background:linear-gradient(#145a9e,#003366);position:sticky;top:0;z-index:2}"
                + "h1{margin:0;font-size:18px} .sub{opacity:.75;font-size:12px;margin-top:4px}"
                + "nav{display:flex;gap:8px;padding:10px 12px;flex-wrap:wrap;align-items:center}"
                + "nav button,.btn{background:#1565c0;color:#fff;border:0;border-radius:8px;padding:8px 12px;cursor:pointer}"
                + "nav button.on{background:#7c3aed}"
                + "input{flex:1;min-width:120px;padding:8px;border-radius:8px;border:1px solid #4fc3f7;background:#102a43;color:#fff}"
                + "#list{padding:8px 12px 80px} "
                + ".row{display:flex;align-items:center;gap:10px;padding:12px;margin:0 0 8px;background:#16324f;border-radius:10px;color:#fff;text-decoration:none;border:1px solid #2a4d6e}"
                + ".row.w{border-color:#81c784;background:#1b3d2a} "
                + ".rtitle{flex:1;min-width:0;color:#fff;text-decoration:none;cursor:pointer}"
                + ".meta{opacity:.7;font-size:12px;margin-top:4px}"
                + ".racts{display:flex;flex-direction:column;gap:6px;flex-shrink:0}"
                + ".sbtn{background:#1565c0;color:#fff;border:0;border-radius:6px;padding:6px 10px;cursor:pointer;font-size:12px;white-space:nowrap}"
                + ".sbtn.pot{background:#7c3aed}"
                + "#player{display:none;position:fixed;inset:0;background:#0a1220;z-index:9;flex-direction:column}"
                + "#player.on{display:flex} "
                + "video{width:100%;flex:1;min-height:40vh;background:#000;max-height:70vh}"
                + "#pbar{padding:10px 14px 6px;display:flex;gap:8px;align-items:center;flex-wrap:wrap;background:#111}"
                + "#pnote{padding:0 14px 8px;font-size:12px;line-height:1.45;color:#ffe082;background:#111}"
                + "#pt{padding:0 14px 12px;font-size:14px;line-height:1.4;background:#111;color:#e8f1ff}"
                + "#hint{padding:8px 14px;line-height:1.45;font-size:12px;color:#ffe082;display:none}"
                + "#acts{padding:0 14px 10px;display:flex;gap:8px;flex-wrap:wrap}"
                + "button.btn.pot{background:#7c3aed}"
                + "</style></head><body>"
                + "<header><h1>乐匣 · 局域网投屏</h1>"
                + "<div class=sub>投屏入口地址固定 · 单片播放链约 12 小时 · 请保留通知栏投屏通知</div></header>"
                + "<nav><button id=bm class=on>电影</button><button id=bs>剧集</button>"
                + "<button id=bh>历史</button>"
                + "<input id=q placeholder=搜索…>"
                + "<button id=bsearch type=button>搜索</button></nav>"
                + "<div id=list>加载中…</div>"
                + "<div id=player><video id=v controls playsinline autoplay preload=auto></video><div id=hint></div><div id=acts></div><div id=pbar><button class=btn id=back>返回目录</button><button class=\"btn pot\" id=pot type=button>PotPlayer</button></div>"
                + "<div id=pnote>当视频无法播放，无声音，无字幕，请用 PotPlayer 播放 · 网页会记住观看进度</div><div id=pt></div></div>"
                + "<script>"
                + "var K=new URLSearchParams(location.search).get('k')||'';"
                + "var mode='movie',page=1,showKey='',showTitle='',curAbs='',curId='',progTimer=null;"
                + "function api(p){return fetch(p+(p.indexOf('?')>=0?'&':'?')+'k='+encodeURIComponent(K)).then(function(r){if(!r.ok)throw new Error(r.status);return r.json()})}"
                + "function size(n){n=+n||0;if(n>1e9)return(n/1e9).toFixed(2)+'GB';if(n>1e6)return(n/1e6).toFixed(1)+'MB';return n?n+'B':''}"
                // 播放进度：记住每部观看位置，下次自动续播
                + "function progKey(id){return 'renvorio_cast_pos_'+id}"
                + "function loadPos(id){try{var n=parseFloat(localStorage.getItem(progKey(id))||'0');return isFinite(n)&&n>0?n:0}catch(e){return 0}}"
                + "function savePos(id,t,d){if(!id)return;try{if(!isFinite(t)||t<5)return;if(isFinite(d)&&d>30&&t>d-8){localStorage.removeItem(progKey(id));return}localStorage.setItem(progKey(id),String(Math.floor(t)))}catch(e){}}"
                + "function bindProgress(v,id){curId=String(id||'');if(progTimer){clearInterval(progTimer);progTimer=null}var restored=false;"
                + "function tryRestore(){if(restored||!curId)return;var pos=loadPos(curId);if(pos>=5&&isFinite(v.duration)&&v.duration>pos+2){try{v.currentTime=pos;var tip=document.getElementById('hint');tip.style.display='block';tip.textContent='已从 '+Math.floor(pos/60)+'分'+Math.floor(pos%60)+'秒 继续';setTimeout(function(){if(tip.textContent.indexOf('已从')===0)tip.style.display='none'},2500)}catch(e){}}restored=true}"
                + "v.onloadedmetadata=function(){tryRestore()};v.oncanplay=function(){tryRestore()};"
                + "v.ontimeupdate=function(){if(curId&&v.currentTime>5)savePos(curId,v.currentTime,v.duration)};"
                + "v.onpause=function(){savePos(curId,v.currentTime,v.duration)};"
                + "v.onended=function(){try{localStorage.removeItem(progKey(curId))}catch(e){}};"
                + "progTimer=setInterval(function(){if(!v.paused)savePos(curId,v.currentTime,v.duration)},5000)}"
                + "function tabUi(){document.getElementById('bm').className=mode==='movie'?'on':'';document.getElementById('bs').className=mode==='show'?'on':'';document.getElementById('bh').className=mode==='hist'?'on':''}"
                + "function setMode(m){mode=m;page=1;showKey='';tabUi();load()}"
                + "function doSearch(){page=1;showKey='';if(mode==='hist')mode='movie';tabUi();load()}"
                + "document.getElementById('bm').onclick=function(){setMode('movie')};"
                + "document.getElementById('bs').onclick=function(){setMode('show')};"
                + "document.getElementById('bh').onclick=function(){setMode('hist')};"
                + "document.getElementById('bsearch').onclick=function(){doSearch()};"
                + "document.getElementById('q').onkeydown=function(e){if(e.key==='Enter')doSearch()};"
                + "document.getElementById('back').onclick=function(){var v=document.getElementById('v');savePos(curId,v.currentTime,v.duration);document.getElementById('player').className='';v.pause();v.removeAttribute('src');v.load();curAbs='';curId='';if(progTimer){clearInterval(progTimer);progTimer=null}document.getElementById('hint').style.display='none'};"
                + "document.getElementById('pot').onclick=function(){if(!curAbs){alert('请先选择要播放的影片');return}try{location.href='potplayer://'+curAbs}catch(e){alert('无法调起 PotPlayer，请确认已安装')}};"
                // 列表项播放按钮：网页播放 / PotPlayer 播放
                + "function playActs(id,title){return '<span class=racts><button type=button class=sbtn data-web=\"'+id+'\">网页播放</button><button type=button class=\"sbtn pot\" data-pot=\"'+id+'\">PotPlayer播放</button></span>'}"
                + "function bindRowActs(box){Array.prototype.forEach.call(box.querySelectorAll('[data-web]'),function(b){b.onclick=function(e){e.preventDefault();e.stopPropagation();play(b.getAttribute('data-web'),b.parentNode&&b.parentNode.parentNode?(b.parentNode.parentNode.querySelector('.rtitle')||{}).textContent:'')}});Array.prototype.forEach.call(box.querySelectorAll('[data-pot]'),function(b){b.onclick=function(e){e.preventDefault();e.stopPropagation();playPot(b.getAttribute('data-pot'))}})}"
                + "function playPot(id){if(!id||id==='0'){alert('无效条目');return}api('/api/ticket?id='+id).then(function(o){var abs=o.absUrl||(location.origin+(o.url||''));try{location.href='potplayer://'+abs}catch(e){alert('无法调起 PotPlayer，请确认已安装')}}).catch(function(e){alert('播放失败:'+e.message)})}"
                // 网页内播放；解码失败时提示改用 PotPlayer，并给出 VLC 打开按钮
                + "function play(id,title){if(!id||id==='0'){alert('无效条目');return}api('/api/ticket?id='+id).then(function(o){var abs=o.absUrl||(location.origin+(o.url||''));curAbs=abs;var name=o.name||'';"
                + "if(title){var t=String(title).split('\\n')[0].replace(/^✓\\s*/,'');var cut=t.indexOf('电影');if(cut>0)t=t.substring(0,cut).trim();name=t||name}"
                + "document.getElementById('pt').textContent=name;document.getElementById('player').className='on';var hint=document.getElementById('hint');var acts=document.getElementById('acts');acts.innerHTML='';hint.style.display='none';hint.textContent='';"
                + "var v=document.getElementById('v');v.style.display='block';"
                + "v.onerror=function(){hint.style.display='block';hint.innerHTML='网页无法解码此格式（常见于 MKV/HEVC）。请点击上方 PotPlayer 播放。';acts.innerHTML='';var b2=document.createElement('button');b2.className='btn';b2.textContent='用 VLC 打开';b2.onclick=function(){try{location.href='vlc://'+abs}catch(e){}};acts.appendChild(b2)};"
                + "bindProgress(v,o.fileId||id);v.src=abs;var p=v.play();if(p&&p.catch)p.catch(function(){});"
                + "}).catch(function(e){alert('播放失败:'+e.message)})}"
                // 历史：电影与单集直接播放，剧集进入分集列表
                + "function loadHistory(){"
                + "var box=document.getElementById('list');box.textContent='加载中…';"
                + "api('/api/history').then(function(o){var h='';(o.items||[]).forEach(function(it){"
                + "var name=esc(it.name||'未命名');var meta=esc(it.desc||(it.movie?'电影':'剧集'));"
                + "if(it.episode_label)meta+=' · '+esc(it.episode_label);"
                + "if(it.movie&&it.id){h+='<div class=\"row w\"><a class=rtitle href=# data-id='+it.id+'>✓ '+name+'<div class=meta>'+meta+'</div></a>'+playActs(it.id)+'</div>'}"
                + "else if(it.show_key){h+='<div class=row><a class=rtitle href=# data-key=\"'+escAttr(it.show_key)+'\">'+name+'<div class=meta>'+meta+'</div></a></div>'}"
                + "else if(it.id){h+='<div class=\"row w\"><a class=rtitle href=# data-id='+it.id+'>✓ '+name+'<div class=meta>'+meta+'</div></a>'+playActs(it.id)+'</div>'}"
                + "});"
                + "box.innerHTML=h||'暂无观看历史';"
                + "Array.prototype.forEach.call(box.querySelectorAll('[data-id]'),function(a){a.onclick=function(e){e.preventDefault();play(a.getAttribute('data-id'),a.textContent)}});"
                + "Array.prototype.forEach.call(box.querySelectorAll('[data-key]'),function(a){a.onclick=function(e){e.preventDefault();showKey=a.getAttribute('data-key');showTitle=a.textContent;mode='show';page=1;tabUi();load()}});"
                + "bindRowActs(box);"
                + "}).catch(function(e){box.textContent='失败:'+e.message})}"
                + "function load(){var q=document.getElementById('q').value||'';var box=document.getElementById('list');"
                + "if(mode==='hist'){loadHistory();return}"
                + "box.textContent='加载中…';"
                + "if(showKey){api('/api/show?key='+encodeURIComponent(showKey)+'&page='+page+'&pageSize=80').then(function(o){"
                + "var h='<a class=row href=# id=backShow style=\"display:block\">‹ 返回剧集列表 · '+esc(o.title||showTitle)+'</a>';"
                + "(o.items||[]).forEach(function(it){h+='<div class=\"row'+(it.watched?' w':'')+'\">'"
                + "+'<a class=rtitle href=# data-id='+it.id+'>'+(it.watched?'✓ ':'')+esc(it.label+'  '+it.name)+'<div class=meta>'+size(it.size)+'</div></a>'+playActs(it.id)+'</div>'});"
                + "if(o.hasMore)h+='<button class=btn id=more>加载更多</button>';"
                + "box.innerHTML=h;document.getElementById('backShow').onclick=function(e){e.preventDefault();showKey='';page=1;load()};"
                + "Array.prototype.forEach.call(box.querySelectorAll('a[data-id]'),function(a){a.onclick=function(e){e.preventDefault();play(a.getAttribute('data-id'),a.textContent)}});"
                + "bindRowActs(box);"
                + "var m=document.getElementById('more');if(m)m.onclick=function(){page++;loadMoreShow()};"
                + "}).catch(function(e){box.textContent='失败:'+e.message});return}"
                + "var url=mode==='movie'?('/api/movies?page='+page+'&q='+encodeURIComponent(q)):('/api/shows?page='+page+'&q='+encodeURIComponent(q));"
                + "api(url).then(function(o){var h='';(o.items||[]).forEach(function(it){"
                + "if(mode==='movie'){h+='<div class=\"row'+(it.watched?' w':'')+'\">'"
                + "+'<a class=rtitle href=# data-id='+it.id+'>'+(it.watched?'✓ ':'')+esc(it.name)+'<div class=meta>电影 · '+size(it.size)+'</div></a>'+playActs(it.id)+'</div>'}"
                + "else{h+='<div class=row><a class=rtitle href=# data-key=\"'+escAttr(it.key)+'\">'+esc(it.name)+'<div class=meta>'+it.episodes+' 集</div></a></div>'}"
                + "});"
                + "box.innerHTML=h||'暂无';"
                + "Array.prototype.forEach.call(box.querySelectorAll('a[data-id]'),function(a){a.onclick=function(e){e.preventDefault();play(a.getAttribute('data-id'),a.textContent)}});"
                + "Array.prototype.forEach.call(box.querySelectorAll('[data-key]'),function(a){a.onclick=function(e){e.preventDefault();showKey=a.getAttribute('data-key');showTitle=a.textContent;page=1;load()}});"
                + "bindRowActs(box);"
                + "}).catch(function(e){box.textContent='失败:'+e.message})}"
                + "function loadMoreShow(){api('/api/show?key='+encodeURIComponent(showKey)+'&page='+page+'&pageSize=80').then(function(o){"
                + "var box=document.getElementById('list');var more=document.getElementById('more');if(more)more.remove();"
                + "(o.items||[]).forEach(function(it){"
                + "var wrap=document.createElement('div');wrap.className='row'+(it.watched?' w':'');wrap.innerHTML='<a class=rtitle href=# data-id=\"'+it.id+'\">'+(it.watched?'✓ ':'')+esc(it.label+'  '+it.name)+'<div class=meta>'+size(it.size)+'</div></a>'+playActs(it.id);"
                + "var a=wrap.querySelector('a[data-id]');a.onclick=function(e){e.preventDefault();play(it.id,a.textContent)};box.appendChild(wrap)"
                + "});bindRowActs(box);"
                + "if(o.hasMore){var b=document.createElement('button');b.className='btn';b.id='more';b.textContent='加载更多';b.onclick=function(){page++;loadMoreShow()};box.appendChild(b)}"
                + "})}"
                + "function esc(s){return String(s||'').replace(/[&<>\"']/g,function(c){return ({'&':'&amp;','<':'&lt;','>':'&gt;','\"':'&quot;',\"'\":'&#39;'})[c]})}"
                + "function escAttr(s){return esc(s).replace(/`/g,'')}"
                + "load();"
                + "</script></body></html>";
    }

    /**
     * Joins mime, path and ext into one lowercase string and tests substrings in order. The first
     * match decides, and anything unmatched is not playable.
     */
    private static boolean browserPlayable(String mime, String path, String ext) {
        String all = ((mime != null ? mime : "") + " " + (path != null ? path : "") + " "
                + (ext != null ? ext : "")).toLowerCase(Locale.US);
        // Example: "video/mp4 /films/a.2160p.mp4 mp4" contains "2160" and returns false at the
        // next check, even though it contains mp4.
        if (all.contains("mkv") || all.contains("matroska")) return false;
        // HEVC / HDR / 4K 同样视为浏览器不可播
        if (all.contains("hevc") || all.contains("h265") || all.contains("x265") || all.contains("h.265")
                || all.contains("dovi") || all.contains("dolby") || all.contains("hdr")
                || all.contains("2160") || all.contains("4k") || all.contains("uhd")) {
            return false;
        }
        if (all.contains("avi") || all.contains("rmvb") || all.contains("wmv")
                || all.contains("flv") || all.contains(".ts")) return false;
        // Reached only when none of the rejecting markers appear anywhere in the joined text,
        // directory names included.
        if (all.contains("mp4") || all.contains("m4v") || all.contains("webm")) return true;
        return false;
    }

    private static String guessMime(String vodPath, String ext) {
        String all = ((vodPath != null ? vodPath : "") + " " + (ext != null ? ext : "")).toLowerCase(Locale.US);
        // The first match wins. A path containing both "mkv" and "mp4" gives video/x-matroska.
        if (all.contains("mkv") || all.contains("matroska")) return "video/x-matroska";
        if (all.contains("mp4") || all.contains("m4v")) return "video/mp4";
        if (all.contains("webm")) return "video/webm";
        if (all.contains(".ts")) return "video/mp2t";
        if (all.contains("avi")) return "video/x-msvideo";
        return "application/octet-stream";
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new ConcurrentHashMap<String, String>();
        if (query == null || query.length() == 0) return map;
        // Splits on '&' and then at the first '='. Example: "a=1&b&c=x%20y" gives a→"1", b→"",
        // c→"x y". URLDecoder also turns '+' into a space.
        for (String part : query.split("&")) {
            int idx = part.indexOf('=');
            try {
                // A pair that fails to decode is skipped. A repeated name keeps its last value.
                if (idx < 0) map.put(URLDecoder.decode(part, "UTF-8"), "");
                else map.put(URLDecoder.decode(part.substring(0, idx), "UTF-8"),
                        URLDecoder.decode(part.substring(idx + 1), "UTF-8"));
            } catch (Throwable ig) { }
        }
        return map;
    }

    private static String cookieVal(String cookie, String name) {
        if (cookie == null || name == null) return null;
        for (String part : cookie.split(";")) {
            part = part.trim();
            // Matching includes the "=", so "renvorio_cast2=x" does not match "renvorio_cast".
            // Example: "a=1; renvorio_cast=abc" gives "abc".
            if (part.startsWith(name + "=")) return part.substring(name.length() + 1);
        }
        return null;
    }

    private static int parseInt(String s, int def) {
        // null or non-numeric input throws NumberFormatException, and the default is returned.
        try { return Integer.parseInt(s); } catch (Throwable ig) { return def; }
    }

    private static String randomKey(int bytes) {
        byte[] b = new byte[bytes];
        new SecureRandom().nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            // Each byte becomes two lowercase hex digits, so the length is twice the byte count: 8
            // gives 16 characters, 16 gives 32.
            sb.append(String.format(Locale.US, "%02x", b[i] & 0xff));
        }
        return sb.toString();
    }
}
