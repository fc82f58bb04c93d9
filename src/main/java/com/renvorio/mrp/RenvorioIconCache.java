package com.renvorio.mrp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 游戏图标缓存：内存缓存（满 80 张清空）+ 磁盘缓存。
 */
public final class RenvorioIconCache {

    /**
     * Called on the main thread; the bitmap is null when no source gave a decodable image.
     */
    public interface Callback {
        void onLoaded(Bitmap bitmap);
    }

    /**
     * Limit of the memory map; when it is reached the whole map is cleared before the next put, so
     * a full map of 80 drops to 1 entry.
     */
    private static final int MAX_MEM = 80;
    /**
     * Three worker threads do disk reads and downloads, so at most three loads run at once and
     * later requests queue.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(3);
    /**
     * Every callback, including the early null and cache-hit cases, is delivered through this
     * main-looper handler.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());
    /**
     * Holds list-size icons keyed by image URL; worker threads write it and callers read it, so
     * every access synchronizes on the map itself.
     */
    private static final Map<String, Bitmap> MEM = new HashMap<String, Bitmap>();

    private RenvorioIconCache() {
    }

    /** 列表小图（128） */
    public static void load(final File cacheDir, final String imageUrl, final Callback cb) {
        // List icons use a fixed 128 by 128 target and are kept in the memory map.
        loadSized(cacheDir, imageUrl, 128, 128, true, cb);
    }

    /**
     * 大图：按给定边长解码（非正数时为 720），不写内存缓存，仅落盘缓存。
     */
    public static void loadLarge(final File cacheDir, final String imageUrl, final int maxPixels, final Callback cb) {
        // A zero or negative size falls back to 720, so loadLarge(dir, url, 0, cb) decodes toward
        // 720 by 720.
        int edge = maxPixels > 0 ? maxPixels : 720;
        loadSized(cacheDir, imageUrl, edge, edge, false, cb);
    }

    private static void loadSized(final File cacheDir, final String imageUrl, final int reqW, final int reqH,
            final boolean useMem, final Callback cb) {
        // Without a callback nothing is loaded at all.
        if (cb == null) {
            return;
        }
        // An empty URL still answers asynchronously with null, so callers always receive the
        // result on a later main-thread turn.
        if (imageUrl == null || imageUrl.length() == 0) {
            UI.post(new Runnable() {
                public void run() {
                    cb.onLoaded(null);
                }
            });
            return;
        }
        final String key = useMem ? imageUrl : (imageUrl + "#" + reqW);
        if (useMem) {
            synchronized (MEM) {
                // A recycled bitmap counts as a miss and is loaded again.
                Bitmap hit = MEM.get(imageUrl);
                if (hit != null && !hit.isRecycled()) {
                    UI.post(new Runnable() {
                        public void run() {
                            cb.onLoaded(hit);
                        }
                    });
                    return;
                }
            }
        }
        POOL.execute(new Runnable() {
            public void run() {
                Bitmap bmp = null;
                try {
                    // The disk name comes from imageUrl alone, so list and large loads of one URL
                    // share a cached file and each decodes it at its own size.
                    File disk = diskFile(cacheDir, imageUrl);
                    // Files of 32 bytes or fewer are treated as absent.
                    if (disk != null && disk.isFile() && disk.length() > 32) {
                        bmp = decodeSampled(disk.getAbsolutePath(), reqW, reqH);
                        // A cached file that fails to decode is deleted so the download below can
                        // replace it.
                        if (bmp == null) {
                            try {
                                disk.delete();
                            } catch (Throwable ign) {
                            }
                        }
                    }
                    if (bmp == null) {
                        String fetchUrl = imageUrl;
                        Context ctx = null;
                        try {
                            // Obtains the application Context by reflection; ctx stays null if
                            // that fails, which disables poster resolution and source warm-up.
                            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication")
                                    .invoke(null);
                            if (app instanceof Context) {
                                ctx = (Context) app;
                            }
                        } catch (Throwable ign2) {
                        }
                        // For this scheme the rest of the URL is percent-decoded and resolved to a
                        // poster URL on this worker thread.
                        if (imageUrl != null && imageUrl.startsWith("renvorio-vod://")) {
                            String dav = imageUrl.substring("renvorio-vod://".length());
                            try {
                                dav = URLDecoder.decode(dav, "UTF-8");
                            } catch (Exception ign) {
                            }
                            if (ctx != null) {
                                RenvorioVodMeta.warmSource(ctx);
                                fetchUrl = RenvorioVodMeta.resolvePosterBlocking(ctx, dav);
                            } else {
                                // With no Context the URL becomes empty, so no download is tried
                                // and the callback receives null.
                                fetchUrl = "";
                            }
                        }
                        boolean needsDavAuth = false;
                        boolean needsDoubanRef = false;
                        String basicAuthHeader = null;
                        if (fetchUrl != null && fetchUrl.length() > 0) {
                            if (ctx != null) {
                                RenvorioVodMeta.warmSource(ctx);
                            }
                            // Auth and Douban Referer are decided once from the resolved URL. The
                            // Referer goes to every candidate, the auth only to the resolved URL's
                            // own host and port.
                            needsDavAuth = RenvorioVodMeta.needsDavAuth(fetchUrl);
                            if (needsDavAuth) {
                                basicAuthHeader = RenvorioVodMeta.basicAuthHeader();
                            }
                            needsDoubanRef = RenvorioVodMeta.needsDoubanHeaders(fetchUrl);
                        }
                        if (fetchUrl != null && fetchUrl.length() != 0) {
                            String[] candidates = iconUrlCandidates(fetchUrl);
                            // A bad status, a non-image response or a failed connection or read
                            // moves on to the next candidate.
                            for (int ci = 0; ci < candidates.length && bmp == null; ci++) {
                                String url = candidates[ci];
                                if (url == null || url.length() == 0) {
                                    continue;
                                }
                                HttpURLConnection conn = null;
                                try {
                                    conn = (HttpURLConnection) new URL(url).openConnection();
                                    conn.setConnectTimeout(6000);
                                    conn.setReadTimeout(12000);
                                    conn.setInstanceFollowRedirects(true);
                                    conn.setRequestProperty("User-Agent",
                                            "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 Chrome/120.0.0.0 Mobile Safari/537.36");
                                    if (basicAuthHeader != null && basicAuthHeader.length() > 0
                                            && new URL(url).getAuthority().equalsIgnoreCase(new URL(fetchUrl).getAuthority())) {
                                        conn.setRequestProperty("Authorization", basicAuthHeader);
                                    }
                                    if (needsDoubanRef) {
                                        conn.setRequestProperty("Referer", "https://movie.douban.com/");
                                    }
                                    // The listed hosts get their own Referer; setRequestProperty
                                    // replaces any Referer set just above.
                                    if (url.contains("mg.site-one.example") || url.contains("oss.site-one.example")
                                            || url.contains("mg.site-two.example") || url.contains("oss.site-two.example")) {
                                        conn.setRequestProperty("Referer", url.contains("site-two")
                                                ? "http://mg.site-two.example/dymg/" : "http://mg.site-one.example/dymg/");
                                    }
                                    int code = conn.getResponseCode();
                                    String ct = "";
                                    try {
                                        ct = conn.getContentType() != null ? conn.getContentType() : "";
                                    } catch (Throwable ign) {
                                    }
                                    // An empty content type, any image/ type or an octet-stream
                                    // type is accepted, since some servers label images loosely.
                                    boolean imageType = ct.length() == 0 || ct.toLowerCase(Locale.US).startsWith("image/")
                                            || ct.toLowerCase(Locale.US).contains("octet-stream");
                                    // Only 200 and 206 responses are read; anything else
                                    // disconnects and moves to the next candidate.
                                    if ((code != 200 && code != 206) || !imageType) {
                                        conn.disconnect();
                                        continue;
                                    }
                                    InputStream in = conn.getInputStream();
                                    try {
                                        if (disk != null) {
                                            // The body goes to a .part file first and is renamed
                                            // afterwards, so the cache path never holds a
                                            // half-written download.
                                            File tmp = new File(disk.getAbsolutePath() + ".part");
                                            FileOutputStream fos = new FileOutputStream(tmp);
                                            try {
                                                byte[] buf = new byte[4096];
                                                int n;
                                                while ((n = in.read(buf)) > 0) {
                                                    fos.write(buf, 0, n);
                                                }
                                            } finally {
                                                fos.close();
                                            }
                                            if (disk.exists()) {
                                                disk.delete();
                                            }
                                            tmp.renameTo(disk);
                                            // Decoding from the saved file applies subsampling;
                                            // when there is no cache folder the stream is decoded
                                            // at full size instead.
                                            bmp = decodeSampled(disk.getAbsolutePath(), reqW, reqH);
                                        } else {
                                            bmp = BitmapFactory.decodeStream(in);
                                        }
                                    } finally {
                                        in.close();
                                    }
                                    conn.disconnect();
                                } catch (Exception e) {
                                    // A candidate that fails to connect or read is dropped and the
                                    // next one is tried.
                                    if (conn != null) {
                                        conn.disconnect();
                                    }
                                }
                            }
                        }
                    }
                    // Large images are never put in memory, only their disk file is kept.
                    if (bmp != null && useMem) {
                        synchronized (MEM) {
                            if (MEM.size() >= MAX_MEM) {
                                MEM.clear();
                            }
                            MEM.put(key, bmp);
                        }
                    }
                } catch (Exception ignored) {
                }
                // The result, bitmap or null, is posted after the catch, so a swallowed failure
                // still reaches the callback.
                final Bitmap out = bmp;
                UI.post(new Runnable() {
                    public void run() {
                        cb.onLoaded(out);
                    }
                });
            }
        });
    }

    /**
     * Returns null when no cache folder is given or the hash fails, which makes loads skip the
     * disk and decode straight from the network.
     */
    private static File diskFile(File cacheDir, String url) {
        if (cacheDir == null) {
            return null;
        }
        try {
            File dir = new File(cacheDir, "renvorio_icons");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // The 16-byte digest becomes 32 lowercase hex characters plus ".img".
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] d = md.digest(url.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < d.length; i++) {
                sb.append(String.format("%02x", d[i] & 0xff));
            }
            return new File(dir, sb.toString() + ".img");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 图标候选地址：原地址、当前图标站点、同域 mg/oss 互换、内置备用站点，再加扩展名大小写变体。
     */
    private static String[] iconUrlCandidates(String icon) {
        if (icon == null || icon.length() == 0) {
            return new String[0];
        }
        // A LinkedHashSet drops duplicate URLs but keeps first-added order, so the original URL is
        // always tried first.
        Set<String> uniq = new LinkedHashSet<String>();
        uniq.add(icon);
        try {
            String file = null;
            int slash = icon.lastIndexOf('/');
            if (slash >= 0 && slash + 1 < icon.length()) {
                file = icon.substring(slash + 1);
            }
            // A URL ending in a slash has no file name, so only the original is returned.
            if (file == null || file.length() <= 0) {
                return uniq.toArray(new String[0]);
            }
            try {
                // Decoding first keeps an already encoded name from being encoded twice:
                // "a%20b.png" becomes "a b.png" and is encoded back to "a%20b.png".
                file = URLDecoder.decode(file, "UTF-8");
            } catch (Exception ign) {
            }
            String encFile = file;
            try {
                // URLEncoder turns spaces into "+", which paths do not read as a space, so each is
                // replaced with %20.
                encFile = URLEncoder.encode(file, "UTF-8").replace("+", "%20");
            } catch (Exception ign) {
            }
            List<String> bases = new ArrayList<String>();
            try {
                String site = RenvorioMiniApi.activeIconSite();
                String oss = RenvorioMiniApi.activeIconOss();
                if (site != null && site.length() > 0) {
                    if (!site.endsWith("/")) {
                        site += "/";
                    }
                    bases.add(site + "game_icons/");
                }
                if (oss != null && oss.length() > 0) {
                    bases.add(oss);
                }
            } catch (Throwable ign) {
            }
            try {
                if (icon.startsWith("http://") || icon.startsWith("https://")) {
                    URL parsed = new URL(icon);
                    String iconHost = parsed.getHost();
                    String proto = parsed.getProtocol() != null ? parsed.getProtocol() : "http";
                    if (iconHost != null && iconHost.length() > 0) {
                        String domain = iconHost;
                        int dot = iconHost.indexOf('.');
                        if (dot > 0) {
                            domain = iconHost.substring(dot + 1);
                        }
                        // An mg. host also gets the matching oss. host and the reverse; a host
                        // with neither prefix adds nothing here.
                        if (iconHost.startsWith("mg.")) {
                            bases.add(proto + "://" + iconHost + "/dymg/game_icons/");
                            bases.add(proto + "://oss." + domain + "/game_icons/");
                        } else if (iconHost.startsWith("oss.")) {
                            bases.add(proto + "://" + iconHost + "/game_icons/");
                            bases.add(proto + "://mg." + domain + "/dymg/game_icons/");
                        }
                    }
                }
            } catch (Throwable ign) {
            }
            bases.add("http://mg.site-one.example/dymg/game_icons/");
            bases.add("http://oss.site-one.example/game_icons/");
            bases.add("http://mg.site-two.example/dymg/game_icons/");
            bases.add("http://oss.site-two.example/game_icons/");
            for (int bi = 0; bi < bases.size(); bi++) {
                String base = bases.get(bi);
                if (base == null || base.length() == 0) {
                    continue;
                }
                uniq.add(base + encFile);
                uniq.add(base + file);
            }
            // The case variants are added only for the active site and oss; a name whose only dot
            // is its first character has no extension.
            int dotPos = file.lastIndexOf('.');
            if (dotPos > 0 && dotPos + 1 < file.length()) {
                String stem = file.substring(0, dotPos);
                String[] exts = new String[] {
                    file.substring(dotPos + 1).toLowerCase(Locale.US),
                    file.substring(dotPos + 1).toUpperCase(Locale.US),
                };
                String site = null;
                try {
                    site = RenvorioMiniApi.activeIconSite();
                    if (site != null && !site.endsWith("/")) {
                        site += "/";
                    }
                    if (site != null) {
                        site += "game_icons/";
                    }
                } catch (Throwable ign) {
                }
                String oss = null;
                try {
                    oss = RenvorioMiniApi.activeIconOss();
                } catch (Throwable ign) {
                }
                for (int ei = 0; ei < exts.length; ei++) {
                    String altFile = stem + "." + exts[ei];
                    String encAlt = altFile;
                    try {
                        encAlt = URLEncoder.encode(altFile, "UTF-8").replace("+", "%20");
                    } catch (Exception ign) {
                    }
                    if (site != null) {
                        uniq.add(site + encAlt);
                        uniq.add(site + altFile);
                    }
                    if (oss != null) {
                        uniq.add(oss + encAlt);
                        uniq.add(oss + altFile);
                    }
                }
            }
        } catch (Throwable ign) {
        }
        String[] out = new String[uniq.size()];
        uniq.toArray(out);
        return out;
    }

    /**
     * Worked example: a 1024 by 768 file with a 128 by 128 target gives halves 512 and 384; sample
     * grows 1, 2, 4 and stops since 384/4 is below 128, so the bitmap decodes at 256 by 192.
     */
    private static Bitmap decodeSampled(String path, int reqW, int reqH) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opt);
        int rawW = opt.outWidth;
        int rawH = opt.outHeight;
        int sample = 1;
        // Images already within the target keep sample 1; the factor stays a power of two, which
        // BitmapFactory handles directly.
        if (rawH > reqH || rawW > reqW) {
            int halfH = rawH / 2;
            int halfW = rawW / 2;
            while (halfH / sample >= reqH && halfW / sample >= reqW) {
                sample *= 2;
            }
        }
        opt = new BitmapFactory.Options();
        opt.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, opt);
    }
}
