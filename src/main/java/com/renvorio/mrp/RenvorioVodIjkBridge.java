/*
 * Wraps an IjkMediaPlayer that lives in the plugin class loader and reaches every player method by
 * reflection, so the host never links against plugin classes. create prepares the plugin, builds
 * the player and applies fixed decode and network options before handing the bridge out; callers
 * then bind callbacks, set the data source and surface, and drive playback through the bridge.
 * Player listener interfaces are implemented by dynamic proxies that forward selected events to
 * the Callbacks interface. Setup methods propagate exceptions, while the playback, query and
 * surface methods catch every Throwable and either log it or return false or zero.
 */
package com.renvorio.mrp;

import android.content.Context;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

/**
 * 通过 {@link RenvorioVodPlugin#pluginClassLoader()} 反射 IJK 播放器，避免在宿主里直接 import 插件类。
 */
public final class RenvorioVodIjkBridge {

    private static final String TAG = "RenvorioVodIjk";
    /**
     * Fully qualified names resolved only through the plugin class loader; IMP is the outer type
     * whose nested listener interfaces bindListener builds as IMP + "$" + simple name.
     */
    private static final String IJK = "tv.danmaku.ijk.media.player.IjkMediaPlayer";
    private static final String IMP = "tv.danmaku.ijk.media.player.IMediaPlayer";
    /** Option categories of IjkMediaPlayer.setOption, named as in the player: format and player options. */
    private static final int OPT_CATEGORY_FORMAT = 1;
    private static final int OPT_CATEGORY_PLAYER = 4;

    /**
     * Used both to find listener interfaces and to define their proxies; it must be the loader
     * that defined the player, otherwise getMethod on the setter would not match the listener
     * type.
     */
    private final ClassLoader classLoader;
    private final Object player;
    /**
     * Every call looks its method up again with getMethod; nothing is cached between calls.
     */
    private final Class<?> playerClz;

    private RenvorioVodIjkBridge(ClassLoader cl, Object player, Class<?> playerClz) {
        this.classLoader = cl;
        this.player = player;
        this.playerClz = playerClz;
    }

    public static RenvorioVodIjkBridge create(Context context, RenvorioVodPlugin.ProgressCb cb) throws Exception {
        // Must finish before pluginClassLoader is read on the next line; any failure here, in the
        // constructor or in an option call propagates, so create never returns a partly built
        // bridge.
        RenvorioVodPlugin.ensure(context, cb);
        ClassLoader cl = RenvorioVodPlugin.pluginClassLoader();
        Class<?> playerClz = Class.forName(IJK, true, cl);
        Object inst = playerClz.getConstructor().newInstance();
        RenvorioVodIjkBridge b = new RenvorioVodIjkBridge(cl, inst, playerClz);
        // Options are set before the bridge is returned, so they are already in place when the
        // caller sets a data source.
        b.applySoftDecodeOptions();
        return b;
    }

    /**
     * 关闭 MediaCodec，强制 ijkplayer 内置解码。
     */
    private void applySoftDecodeOptions() throws Exception {
        setOptionLong(OPT_CATEGORY_PLAYER, "mediacodec", 0L);
        setOptionLong(OPT_CATEGORY_PLAYER, "mediacodec-hevc", 0L);
        setOptionLong(OPT_CATEGORY_PLAYER, "mediacodec-all-videos", 0L);
        setOptionLong(OPT_CATEGORY_PLAYER, "mediacodec-auto-rotate", 0L);
        setOptionLong(OPT_CATEGORY_PLAYER, "opensles", 0L);
        setOptionLong(OPT_CATEGORY_PLAYER, "framedrop", 1L);
        setOptionLong(OPT_CATEGORY_PLAYER, "start-on-prepared", 0L);
        setOptionLong(OPT_CATEGORY_PLAYER, "packet-buffering", 1L);
        // 32 * 1024 * 1024L evaluates to 33,554,432.
        setOptionLong(OPT_CATEGORY_PLAYER, "max-buffer-size", 32 * 1024 * 1024L);
        setOptionLong(OPT_CATEGORY_PLAYER, "min-frames", 8L);
        setOptionLong(OPT_CATEGORY_PLAYER, "enable-accurate-seek", 1L);
        setOptionLong(OPT_CATEGORY_PLAYER, "infbuf", 0L);
        setOptionLong(OPT_CATEGORY_PLAYER, "overlay-format", 842225234L);
        setOptionLong(OPT_CATEGORY_FORMAT, "reconnect", 1L);
        setOptionLong(OPT_CATEGORY_FORMAT, "timeout", 60_000_000L);
        setOptionLong(OPT_CATEGORY_FORMAT, "http-detect-range-support", 0L);
        setOptionLong(OPT_CATEGORY_FORMAT, "analyzeduration", 100_000_000L);
        setOptionLong(OPT_CATEGORY_FORMAT, "probesize", 50_000_000L);
        setOptionString(OPT_CATEGORY_FORMAT, "user_agent", "RenvorioApp/vod-ijk");
        // FFmpeg opens only the protocols named in this list, so a URL whose protocol chain needs
        // any other protocol fails to open.
        setOptionString(
                OPT_CATEGORY_FORMAT,
                "protocol_whitelist",
                "async,cache,crypto,file,http,https,ijkhttphook,ijkinject,ijklivehook,ijklongurl,ijksegment,ijktcphook,pipe,rtp,tcp,tls,udp,ijkurlhook,data");
        setOptionString(OPT_CATEGORY_FORMAT, "fflags", "fastseek");
    }

    /**
     * A null holder detaches both the display and the surface. Otherwise the pixel format is
     * requested first, then the holder is bound, then its surface is bound if one is already
     * valid.
     */
    public void attachSurface(SurfaceHolder holder) {
        if (holder == null) {
            setDisplay(null);
            try {
                setSurface(null);
            } catch (Throwable ignored) {
            }
            return;
        }
        try {
            // A failure to change the format is ignored so that binding the holder still proceeds.
            holder.setFormat(PixelFormat.RGBA_8888);
        } catch (Throwable ignored) {
        }
        setDisplay(holder);
        try {
            Surface s = holder.getSurface();
            // The surface may not be created yet; in that case only the holder binding from
            // setDisplay stays in place.
            if (s != null && s.isValid()) {
                setSurface(s);
            }
        } catch (Throwable e) {
            Log.w(TAG, "attachSurface setSurface: " + e.getMessage());
        }
    }

    /**
     * Joins entries into one option string in the map's iteration order, for example {Referer=a,
     * Cookie=b} gives "Referer: a\r\nCookie: b\r\n". A null or empty map, or one whose entries all
     * have a null key or value, sets no option.
     */
    public void setHeaders(Map<String, String> headers) throws Exception {
        if (headers == null || headers.isEmpty()) return;
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : headers.entrySet()) {
            if (e.getKey() == null || e.getValue() == null) continue;
            sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
        }
        if (sb.length() > 0) {
            setOptionString(OPT_CATEGORY_FORMAT, "headers", sb.toString());
        }
    }

    /**
     * Headers are applied twice: as the format option and as the map argument of the
     * three-argument overload. Only a missing overload triggers the String fallback; an exception
     * thrown by the player itself propagates.
     */
    public void setDataSource(Context context, String playUrl, Map<String, String> headers) throws Exception {
        setHeaders(headers);
        try {
            playerClz.getMethod("setDataSource", Context.class, Uri.class, Map.class)
                    .invoke(player, context, Uri.parse(playUrl), headers);
        } catch (NoSuchMethodException e) {
            // On this path the headers reach the player only through the option set by setHeaders
            // above.
            playerClz.getMethod("setDataSource", String.class).invoke(player, playUrl);
        }
    }

    public void setDisplay(SurfaceHolder holder) {
        try {
            playerClz.getMethod("setDisplay", SurfaceHolder.class).invoke(player, holder);
        } catch (Throwable e) {
            Log.w(TAG, "setDisplay holder: " + e.getMessage());
        }
    }

    /** 绑定渲染 Surface */
    public void setSurface(Surface surface) {
        try {
            playerClz.getMethod("setSurface", Surface.class).invoke(player, surface);
        } catch (Throwable e) {
            Log.w(TAG, "setSurface: " + e.getMessage());
        }
    }

    /**
     * Unlike start, failures here propagate to the caller.
     */
    public void prepareAsync() throws Exception {
        playerClz.getMethod("prepareAsync").invoke(player);
    }

    public void start() {
        try {
            playerClz.getMethod("start").invoke(player);
        } catch (Throwable e) {
            Log.w(TAG, "start: " + e.getMessage());
        }
    }

    public void pause() {
        try {
            playerClz.getMethod("pause").invoke(player);
        } catch (Throwable e) {
            Log.w(TAG, "pause: " + e.getMessage());
        }
    }

    public boolean isPlaying() {
        try {
            Object r = playerClz.getMethod("isPlaying").invoke(player);
            // Any failure, or a result that is not a Boolean, reads as not playing.
            return r instanceof Boolean && (Boolean) r;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Tries the long overload first and then the int one. The int cast wraps large values; for
     * example 3,000,000,000 ms becomes -1,294,967,296.
     */
    public void seekTo(long ms) {
        try {
            playerClz.getMethod("seekTo", long.class).invoke(player, ms);
        } catch (Throwable e) {
            try {
                playerClz.getMethod("seekTo", int.class).invoke(player, (int) ms);
            } catch (Throwable e2) {
                Log.w(TAG, "seekTo: " + e2.getMessage());
            }
        }
    }

    public long getCurrentPosition() {
        try {
            // A failure and a real position of zero both yield 0, so callers cannot tell them
            // apart; the other getters below follow the same rule.
            Object r = playerClz.getMethod("getCurrentPosition").invoke(player);
            return r instanceof Number ? ((Number) r).longValue() : 0L;
        } catch (Throwable e) {
            return 0L;
        }
    }

    public long getDuration() {
        try {
            Object r = playerClz.getMethod("getDuration").invoke(player);
            return r instanceof Number ? ((Number) r).longValue() : 0L;
        } catch (Throwable e) {
            return 0L;
        }
    }

    public int getVideoWidth() {
        try {
            Object r = playerClz.getMethod("getVideoWidth").invoke(player);
            return r instanceof Number ? ((Number) r).intValue() : 0;
        } catch (Throwable e) {
            return 0;
        }
    }

    public int getVideoHeight() {
        try {
            Object r = playerClz.getMethod("getVideoHeight").invoke(player);
            return r instanceof Number ? ((Number) r).intValue() : 0;
        } catch (Throwable e) {
            return 0;
        }
    }

    public long getTcpSpeed() {
        try {
            Object r = playerClz.getMethod("getTcpSpeed").invoke(player);
            return r instanceof Number ? ((Number) r).longValue() : 0L;
        } catch (Throwable e) {
            return 0L;
        }
    }

    public void setScreenOnWhilePlaying(boolean on) {
        try {
            // Failures are dropped without logging.
            playerClz.getMethod("setScreenOnWhilePlaying", boolean.class).invoke(player, on);
        } catch (Throwable ignored) {
        }
    }

    /**
     * stop, reset and release each run in their own try block, so a failure in one does not skip
     * the next; only a release failure is logged.
     */
    public void release() {
        try {
            playerClz.getMethod("stop").invoke(player);
        } catch (Throwable ignored) {
        }
        try {
            playerClz.getMethod("reset").invoke(player);
        } catch (Throwable ignored) {
        }
        try {
            playerClz.getMethod("release").invoke(player);
        } catch (Throwable e) {
            Log.w(TAG, "release: " + e.getMessage());
        }
    }

    /** onInfo 的缓冲开始/结束码 */
    private static final int MEDIA_INFO_BUFFERING_START = 701;
    private static final int MEDIA_INFO_BUFFERING_END = 702;

    /** 用 Proxy 绑定 setOn*Listener */
    public void bindCallbacks(final Callbacks cb) throws Exception {
        // A null cb binds nothing. Listeners are bound in the order prepared, error, size, info,
        // seek; if a listener type or setter is missing, the exception propagates and the
        // listeners after it stay unbound.
        if (cb == null) return;
        bindListener("OnPreparedListener", "setOnPreparedListener", new InvocationHandler() {
            @Override
            public Object invoke(Object p, Method m, Object[] a) {
                if ("onPrepared".equals(m.getName())) cb.onPrepared();
                return null;
            }
        });
        bindListener("OnErrorListener", "setOnErrorListener", new InvocationHandler() {
            @Override
            public Object invoke(Object p, Method m, Object[] a) {
                if ("onError".equals(m.getName())) {
                    // Argument 0 is the player; what and extra come from indexes 1 and 2 and
                    // default to 0 when absent or not numeric.
                    int what = a != null && a.length > 1 && a[1] instanceof Number ? ((Number) a[1]).intValue() : 0;
                    int extra = a != null && a.length > 2 && a[2] instanceof Number ? ((Number) a[2]).intValue() : 0;
                    cb.onError(what, extra);
                    // The returned Boolean becomes the listener method's boolean result, so
                    // onError always reports true.
                    return true;
                }
                return false;
            }
        });
        bindListener("OnVideoSizeChangedListener", "setOnVideoSizeChangedListener", new InvocationHandler() {
            @Override
            public Object invoke(Object p, Method m, Object[] a) {
                // Only indexes 1 and 2 are read; any further arguments are ignored.
                if ("onVideoSizeChanged".equals(m.getName()) && a != null && a.length >= 3) {
                    int w = a[1] instanceof Number ? ((Number) a[1]).intValue() : 0;
                    int h = a[2] instanceof Number ? ((Number) a[2]).intValue() : 0;
                    cb.onVideoSize(w, h);
                }
                return null;
            }
        });
        bindListener("OnInfoListener", "setOnInfoListener", new InvocationHandler() {
            @Override
            public Object invoke(Object p, Method m, Object[] a) {
                // Only the buffering start and end codes reach the callbacks; every other info
                // code is dropped, and false is returned in all cases.
                if ("onInfo".equals(m.getName()) && a != null && a.length >= 2 && a[1] instanceof Number) {
                    int code = ((Number) a[1]).intValue();
                    if (code == MEDIA_INFO_BUFFERING_START) {
                        cb.onBuffering(true);
                    } else if (code == MEDIA_INFO_BUFFERING_END) {
                        cb.onBuffering(false);
                    }
                }
                return false;
            }
        });
        bindListener("OnSeekCompleteListener", "setOnSeekCompleteListener", new InvocationHandler() {
            @Override
            public Object invoke(Object p, Method m, Object[] a) {
                if ("onSeekComplete".equals(m.getName())) cb.onSeekComplete();
                return null;
            }
        });
    }

    /**
     * Builds the nested binary name, e.g. IMP + "$OnPreparedListener", defines a proxy for it in
     * the plugin loader, and passes the proxy to the setter found by its exact parameter type.
     */
    private void bindListener(String listenerSimpleName, String setterName, InvocationHandler handler) throws Exception {
        Class<?> listenerType = Class.forName(IMP + "$" + listenerSimpleName, true, classLoader);
        Object proxy = Proxy.newProxyInstance(classLoader, new Class<?>[]{listenerType}, handler);
        playerClz.getMethod(setterName, listenerType).invoke(player, proxy);
    }

    private void setOptionLong(int category, String name, long value) throws Exception {
        // Selects the primitive long overload; reflection unboxes the boxed value back to long.
        playerClz.getMethod("setOption", int.class, String.class, long.class).invoke(player, category, name, value);
    }

    private void setOptionString(int category, String name, String value) throws Exception {
        playerClz.getMethod("setOption", int.class, String.class, String.class).invoke(player, category, name, value);
    }

    /**
     * Invoked on whatever thread the player calls its listeners from; the bridge does no thread
     * switching.
     */
    public interface Callbacks {
        void onPrepared();

        void onError(int what, int extra);

        void onVideoSize(int w, int h);

        void onBuffering(boolean buffering);

        void onSeekComplete();
    }
}
