/*
 * Plays one video item full-screen in landscape. onCreate records history and resolves a local
 * proxy URL for the id on a worker thread. It then picks ExoPlayer or the IJK bridge from keywords
 * in the path, URL, extension and title. Both engines draw into the one SurfaceView built by
 * ensurePlayerShell, and surfaceReady plus the pendingIjkPrepare runnable hold back IJK's prepare
 * until that surface exists. An Exo error, or no video size 2.5 s after Exo reaches READY,
 * switches to IJK once, using the saved pendingUrl/User/Pass and guarded by triedIjkFallback.
 * Position, duration, play state and seeks use ijk when it is non-null and player otherwise; a 200
 * ms tick refreshes progress and speed, and a touch layer maps vertical swipes to brightness or
 * volume.
 */
package com.renvorio.mrp;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import androidx.media3.extractor.DefaultExtractorsFactory;

import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * 影视原生播放器：经本机代理地址播放。
 * MKV / 10bit / HDR 等走 IJK 软解，其余用 ExoPlayer；Exo 出错或无画面时回退 IJK。
 * 手势：亮度 / 音量。
 */
public class RenvorioVodPlayerActivity extends Activity implements SurfaceHolder.Callback {
    private static final String TAG = "RenvorioVodPlayer";

    /**
     * Bound to the main looper, so every Runnable posted here (worker results, engine callbacks,
     * tickProgress, hideControls, the watchdog) runs on the UI thread and may touch views.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private FrameLayout root;
    private LinearLayout loadBox;
    private TextView tip;
    private ProgressBar buffering;
    private ProgressBar downloadBar;

    private FrameLayout videoBox;
    private SurfaceView surfaceView;
    private ProgressBar playBuffering;
    private TextView speedHud;
    private TextView gestureHud;
    private TextView speedTv;

    /**
     * Only one of player and ijk is meant to be live: bindAndStartIjk releases Exo before
     * assigning ijk, and the getters below test ijk first, so a non-null ijk always wins.
     */
    private ExoPlayer player;
    /**
     * Created per Exo start and kept after Exo is released, so currentBytesPerSec can still fall
     * back to its last bitrate estimate.
     */
    private DefaultBandwidthMeter bandwidthMeter;
    private InstantSpeedMeter speedMeter;
    private RenvorioVodIjkBridge ijk;
    /**
     * Set by the keyword check in onCreate and forced true by startIjkAsync or false by
     * startExoEngine; the getters themselves decide by ijk and player, not by this flag.
     */
    private boolean useIjk;
    /**
     * True while the seek bar is being dragged or an IJK seek is in flight; tickProgress skips its
     * updates meanwhile so the thumb doesn't jump back under the finger.
     */
    private boolean userSeeking;
    private String playTitle = "播放";
    private String playPath = "";

    // 供自动回退 IJK 使用
    private boolean triedIjkFallback;
    /**
     * Saved on the UI thread just before startPlayer; both fallback paths need a non-null
     * pendingUrl, so no fallback can fire before the first start was attempted.
     */
    private String pendingUrl;
    private String pendingUser;
    private String pendingPass;

    private View controls;
    private ImageButton playBtn;
    private SeekBar seekBar;
    private TextView timeTv;
    private TextView titleTv;
    private boolean controlsVisible = true;

    /**
     * Displayed video size in pixels, width corrected for pixel aspect on the Exo path; 0 means
     * unknown, which makes applyVideoLayout fill the box and keeps the no-video watchdog armed.
     */
    private int videoW;
    private int videoH;
    /**
     * Mirrors the SurfaceHolder lifecycle: set in surfaceCreated, cleared in surfaceDestroyed, and
     * read before any engine is given the surface.
     */
    private boolean surfaceReady;
    /**
     * Guards ensurePlayerShell so the player views are built once, even when Exo falls back to IJK
     * and startPlayer-like paths run again.
     */
    private boolean playerUiReady;
    /**
     * Becomes true only after IJK's onPrepared has called start; surfaceCreated uses it to resume
     * IJK after the surface is recreated, but never starts an engine that hasn't prepared yet.
     */
    private boolean ijkPreparedStarted;
    /**
     * Holds the IJK setDataSource/prepareAsync step while no surface exists; whichever of
     * bindAndStartIjk or surfaceCreated runs it first clears it, so prepare runs at most once per
     * bind.
     */
    private Runnable pendingIjkPrepare;

    // 手势状态
    private AudioManager audioManager;
    /**
     * Gesture modes chosen at the first real move: none until the finger passes the slop, then
     * brightness for the left half of the box or volume for the right half.
     */
    private static final int GESTURE_NONE = 0;
    private static final int GESTURE_BRIGHTNESS = 1;
    private static final int GESTURE_VOLUME = 2;
    private int gestureMode;
    private float gestureStartX;
    private float gestureStartY;
    /**
     * Window brightness (0..1) and stream volume captured when a gesture becomes active; each move
     * adds its delta to these start values rather than to the current value, so reversing the
     * swipe returns to the start.
     */
    private float gestureStartBrightness = -1f;
    private int gestureStartVolume = -1;
    /**
     * False until a move passes the dp(12) slop vertically; on release it separates a tap, which
     * toggles controls, from a swipe, which only schedules the HUD to hide.
     */
    private boolean gestureActive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which buildLoadingUi calls
        // next, or the request throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        buildLoadingUi();

        // The id is the only required extra; a negative value, including the -1 default when it is
        // absent, shows a toast and finishes before any network work starts.
        final long id = getIntent().getLongExtra("id", -1);
        final String title = getIntent().getStringExtra("title");
        final String showKey = getIntent().getStringExtra("show_key");
        final String epLabel = getIntent().getStringExtra("episode_label");
        final boolean isMovie = getIntent().getBooleanExtra("movie", false);
        playPath = getIntent().getStringExtra("path");
        if (playPath == null) {
            playPath = "";
        }
        if (id < 0) { Toast.makeText(this, "缺少 id", Toast.LENGTH_SHORT).show(); finish(); return; }
        if (title != null && title.length() > 0) playTitle = title;

        // History is recorded with the intent title before the server reply; any failure here is
        // swallowed so playback still starts.
        try {
            RenvorioVodHistory.recordPlay(this, id, playTitle, showKey, epLabel, isMovie);
        } catch (Throwable ignored) { /* history optional */ }

        tip.setText("准备播放…");
        speedTv.setText("网速 --");
        speedTv.setVisibility(View.VISIBLE);
        // Starts the 200 ms tick now so the loading box shows a speed figure while the URL is
        // being resolved; it keeps reposting itself until onDestroy removes it.
        ui.post(tickProgress);

        // Resolving the play reply runs off the main thread; every result, good or bad, is posted
        // back through ui before any view or player is touched.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    RenvorioVpnGuard.checkAndKill(RenvorioVodPlayerActivity.this);
                } catch (Throwable ignored) { }
                try {
                    // The reply must carry a non-empty dav_url or the start fails with an error,
                    // yet the URL actually played is the local one built from the id just below.
                    JSONObject reply = RenvorioVodApi.play(RenvorioVodPlayerActivity.this, id);
                    String davUrl = reply.optString("dav_url", "");
                    if (davUrl.length() == 0) throw new Exception("无播放地址");
                    // 一律走本机直链代理
                    final String playUrl = RenvorioVodCastServer.createLocalPlayUrl(RenvorioVodPlayerActivity.this, id);
                    final String dUser = "";
                    final String dPass = "";
                    // Title falls back in order: reply "title", then reply "name", then the
                    // current playTitle (intent title or "播放").
                    final String replyTitle = reply.optString("title", reply.optString("name", playTitle));
                    final String playPathStr = reply.optString("path", playPath);
                    final String ext = reply.optString("ext", "");
                    ui.post(new Runnable() {
                        @Override public void run() {
                            // The activity may have been destroyed while the request ran;
                            // returning here keeps a player from being created for a dead window.
                            if (isDestroyed()) return;
                            playTitle = (replyTitle != null && replyTitle.length() > 0) ? replyTitle : playTitle;
                            if (playPathStr != null && playPathStr.length() > 0) {
                                playPath = playPathStr;
                            }
                            pendingUrl = playUrl;
                            pendingUser = dUser;
                            pendingPass = dPass;
                            // The check runs on the merged path and title from the reply, so a
                            // server path ending in ".mkv" sends playback to IJK even when the
                            // intent gave no path.
                            useIjk = needsIjkSoftDecode(playPath, playUrl, ext, playTitle);
                            tip.setText(useIjk ? "MKV 软解准备中…" : "正在缓冲…");
                            try {
                                startPlayer(playUrl, dUser, dPass, playTitle, useIjk);
                            } catch (Throwable e) {
                                failStart(e);
                            }
                        }
                    });
                } catch (final Exception e) {
                    Log.e(TAG, "prepare", e);
                    ui.post(new Runnable() { @Override public void run() { failStart(e); } });
                }
            }
        }, "renvorio-exo-boot").start();
    }

    /**
     * Shared error sink for both engines' start paths: the loading box is shown again with the
     * user-facing message, and the raw exception text goes into the speed line.
     */
    private void failStart(Throwable e) {
        Log.e(TAG, "startExo", e);
        String msg = RenvorioUiHelper.userMessage(e);
        if (tip != null) { tip.setVisibility(View.VISIBLE); tip.setText(msg); }
        if (speedTv != null) {
            String detail = (e != null && e.getMessage() != null) ? e.getMessage() : "";
            // Keeps the raw detail to 80 characters plus an ellipsis so a long stack message
            // doesn't blow up the loading box.
            if (detail.length() > 80) detail = detail.substring(0, 80) + "…";
            speedTv.setText(detail);
            speedTv.setVisibility(View.VISIBLE);
        }
        if (downloadBar != null) downloadBar.setVisibility(View.GONE);
        if (buffering != null) buffering.setVisibility(View.GONE);
        if (loadBox != null) loadBox.setVisibility(View.VISIBLE);
        Toast.makeText(RenvorioVodPlayerActivity.this, msg, Toast.LENGTH_LONG).show();
    }

    // ================= UI =================
    private void buildLoadingUi() {
        // The first content view, holding only the loading box; ensurePlayerShell later moves the
        // same loadBox into the player host, so tip, speedTv, downloadBar and buffering stay the
        // same objects throughout.
        root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        loadBox = new LinearLayout(this);
        loadBox.setOrientation(LinearLayout.VERTICAL);
        loadBox.setGravity(Gravity.CENTER_HORIZONTAL);
        loadBox.setPadding(dp(28), dp(20), dp(28), dp(20));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xB3000000);
        bg.setCornerRadius(dp(10));
        loadBox.setBackground(bg);

        tip = new TextView(this);
        tip.setTextColor(0xFFFFFFFF);
        tip.setGravity(Gravity.CENTER);
        tip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        tip.setTypeface(Typeface.DEFAULT_BOLD);

        speedTv = new TextView(this);
        speedTv.setTextColor(0xFF80CBC4);
        speedTv.setGravity(Gravity.CENTER);
        speedTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        speedTv.setPadding(0, dp(8), 0, 0);
        speedTv.setText("网速 --");

        // Horizontal bar with max 100 that receives the IJK bridge's percent; it stays hidden for
        // Exo starts.
        downloadBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        downloadBar.setMax(100);
        downloadBar.setVisibility(View.GONE);
        // Tinting the progress drawable is cosmetic, so any failure getting or filtering it is
        // ignored.
        try {
            downloadBar.getProgressDrawable().setColorFilter(
                    0xFF26A69A, PorterDuff.Mode.SRC_IN);
        } catch (Throwable ignored) { }
        LinearLayout.LayoutParams dlLp = new LinearLayout.LayoutParams(dp(240), dp(6));
        dlLp.topMargin = dp(14);

        buffering = new ProgressBar(this);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(dp(36), dp(36));
        bp.topMargin = dp(12);
        bp.gravity = Gravity.CENTER_HORIZONTAL;

        loadBox.addView(tip);
        loadBox.addView(speedTv);
        loadBox.addView(downloadBar, dlLp);
        loadBox.addView(buffering, bp);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        root.addView(loadBox, lp);
        setContentView(root);
    }

    /**
     * The title only labels the controls; the shell is built first so the surface callback can
     * already be pending when either engine starts.
     */
    private void startPlayer(String finalUrl, String dUser, String dPass, String title, boolean softDecode) {
        ensurePlayerShell(title);
        if (softDecode) {
            startIjkAsync(finalUrl, dUser, dPass);
        } else {
            startExoEngine(finalUrl, dUser, dPass);
        }
    }

    /**
     * Builds the player host in z-order from back to front: video box with the SurfaceView, a
     * full-size gesture layer, the controls overlay, the buffering spinner, the speed HUD, the
     * gesture HUD, and the loading box on top.
     */
    private void ensurePlayerShell(String title) {
        // A second call, for example when Exo falls back to IJK, keeps the existing surface and
        // views and only returns.
        if (playerUiReady) return;

        FrameLayout host = new FrameLayout(this);
        host.setBackgroundColor(0xFF000000);

        videoBox = new FrameLayout(this);
        videoBox.setBackgroundColor(0xFF000000);
        host.addView(videoBox, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        surfaceView = new SurfaceView(this);
        try {
            surfaceView.getHolder().setFormat(PixelFormat.RGBA_8888);
        } catch (Throwable ignored) { }
        // Registers this activity as the holder callback, so surface creation drives
        // pendingIjkPrepare and Exo attachment in surfaceCreated.
        surfaceView.getHolder().addCallback(this);
        FrameLayout.LayoutParams svlp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        svlp.gravity = Gravity.CENTER;
        videoBox.addView(surfaceView, svlp);
        // Every size change of the box, such as rotation or the first layout, recomputes the
        // letterboxed surface size.
        videoBox.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                                 int oldLeft, int oldTop, int oldRight, int oldBottom) {
                applyVideoLayout();
            }
        });

        // A plain view under the controls that receives touches where nothing else does; it and
        // the controls overlay share one listener so both feed handleGesture.
        View gestureLayer = new View(this);
        host.addView(gestureLayer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final View.OnTouchListener gestureTouch = new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent ev) {
                return handleGesture(ev);
            }
        };
        gestureLayer.setOnTouchListener(gestureTouch);

        addControlOverlays(host, title, gestureTouch);

        playBuffering = new ProgressBar(this);
        FrameLayout.LayoutParams pbp = new FrameLayout.LayoutParams(dp(48), dp(48));
        pbp.gravity = Gravity.CENTER;
        playBuffering.setVisibility(View.GONE);
        host.addView(playBuffering, pbp);

        speedHud = new TextView(this);
        speedHud.setTextColor(0xFFE0F7FA);
        speedHud.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        speedHud.setPadding(dp(10), dp(6), dp(10), dp(6));
        GradientDrawable hudBg = new GradientDrawable();
        hudBg.setColor(0x99000000);
        hudBg.setCornerRadius(dp(6));
        speedHud.setBackground(hudBg);
        speedHud.setVisibility(View.VISIBLE);
        FrameLayout.LayoutParams hudLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hudLp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        hudLp.topMargin = dp(56);
        host.addView(speedHud, hudLp);

        gestureHud = new TextView(this);
        gestureHud.setTextColor(0xFFFFFFFF);
        gestureHud.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        gestureHud.setTypeface(Typeface.DEFAULT_BOLD);
        gestureHud.setPadding(dp(16), dp(10), dp(16), dp(10));
        GradientDrawable gBg = new GradientDrawable();
        gBg.setColor(0xB3000000);
        gBg.setCornerRadius(dp(8));
        gestureHud.setBackground(gBg);
        gestureHud.setVisibility(View.GONE);
        FrameLayout.LayoutParams glp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        glp.gravity = Gravity.CENTER;
        host.addView(gestureHud, glp);

        // loadBox still sits inside root from buildLoadingUi, so it must be detached before it can
        // be added to host; a view can have only one parent.
        if (loadBox != null && loadBox.getParent() == null) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            host.addView(loadBox, lp);
            loadBox.setVisibility(View.VISIBLE);
        } else if (root != null) {
            // Removing from its current parent and re-adding puts loadBox above all player layers
            // in host.
            try { ((ViewGroup) loadBox.getParent()).removeView(loadBox); } catch (Throwable ignored) {}
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            host.addView(loadBox, lp);
            loadBox.setVisibility(View.VISIBLE);
        }

        // Replacing the content view drops root and its tree; only loadBox carries over into host.
        setContentView(host);
        playerUiReady = true;
    }

    /**
     * The bridge is created on a worker thread while the loading box shows progress; binding and
     * surface work then return to the UI thread.
     */
    private void startIjkAsync(final String finalUrl, final String dUser, final String dPass) {
        useIjk = true;
        if (tip != null) tip.setText("加载软解引擎…");
        if (downloadBar != null) downloadBar.setVisibility(View.VISIBLE);
        if (buffering != null) buffering.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    // 后台线程只创建 IJK，不碰 SurfaceView
                    final RenvorioVodIjkBridge bridge = RenvorioVodIjkBridge.create(RenvorioVodPlayerActivity.this,
                            new RenvorioVodPlugin.ProgressCb() {
                                @Override
                                public void onProgress(final String status, final int percent) {
                                    ui.post(new Runnable() {
                                        @Override public void run() {
                                            if (tip != null) tip.setText(status != null ? status : "准备中…");
                                            if (downloadBar != null) {
                                                downloadBar.setVisibility(View.VISIBLE);
                                                // Percent is clamped to 0..100 before it reaches the
                                                // bar; for example, -5 shows 0 and 130 shows 100.
                                                downloadBar.setProgress(Math.max(0, Math.min(100, percent)));
                                            }
                                            // Only status text containing "MB/S" updates the speed
                                            // line, taking what follows the last '·'; a status
                                            // ending in "· 2.3MB/S" becomes "网速 2.3MB/S", and one
                                            // with no '·' is shown whole.
                                            if (speedTv != null && status != null && status.contains("MB/S")) {
                                                int i = status.lastIndexOf('·');
                                                speedTv.setText(i >= 0 ? "网速 " + status.substring(i + 1).trim() : status);
                                            }
                                        }
                                    });
                                }
                            });
                    ui.post(new Runnable() {
                        @Override public void run() {
                            // If the activity died while the bridge was being created, the bridge
                            // is released here so it isn't left running without an owner.
                            if (isDestroyed()) { bridge.release(); return; }
                            try {
                                bindAndStartIjk(bridge, finalUrl, dUser, dPass);
                            } catch (Throwable e) {
                                failStart(e);
                            }
                        }
                    });
                } catch (final Exception e) {
                    Log.e(TAG, "ijk create", e);
                    ui.post(new Runnable() { @Override public void run() { failStart(e); } });
                }
            }
        }, "renvorio-ijk-boot").start();
    }

    /** 主线程：绑定 IJK 回调，surface 就绪后 setDataSource + prepareAsync */
    private void bindAndStartIjk(final RenvorioVodIjkBridge bridge, final String finalUrl,
                                 final String dUser, final String dPass) throws Exception {
        // Releases any Exo instance first so the two engines never decode at the same time, and
        // clears ijkPreparedStarted because this is a fresh prepare.
        releaseExoOnly();
        ijk = bridge;
        ijkPreparedStarted = false;
        // The same headers-plus-URL pair as the Exo path: authHeaders adds Basic auth only for a
        // non-empty user, and embedBasicAuth puts the same credentials into the URL.
        final Map<String, String> headers = authHeaders(dUser, dPass, "RenvorioApp/vod-ijk");
        final String playUrl = embedBasicAuth(finalUrl, dUser, dPass);
        ijk.setScreenOnWhilePlaying(true);
        // All bridge callbacks are re-posted to ui because they may arrive on the bridge's own
        // threads while they touch views and fields.
        ijk.bindCallbacks(new RenvorioVodIjkBridge.Callbacks() {
            @Override public void onPrepared() {
                ui.post(new Runnable() {
                    @Override public void run() {
                        hideLoadBox();
                        // The surface is attached again after prepare, since it may have been
                        // created or changed after the prepare step attached it.
                        if (ijk != null && surfaceView != null && surfaceReady) {
                            ijk.attachSurface(surfaceView.getHolder());
                        }
                        // IJK's size is read right after prepare; if it is still 0×0 the watchdog
                        // armed below retries after 2500 ms.
                        videoW = ijk != null ? ijk.getVideoWidth() : 0;
                        videoH = ijk != null ? ijk.getVideoHeight() : 0;
                        applyVideoLayout();
                        if (ijk != null) ijk.start();
                        ijkPreparedStarted = true;
                        updatePlayButton();
                        scheduleHideControls();
                        if (speedHud != null) speedHud.setVisibility(View.GONE);
                        ui.removeCallbacks(noVideoWatchdog);
                        ui.postDelayed(noVideoWatchdog, 2500);
                    }
                });
            }
            // IJK errors are shown but lead to no further fallback; the loading box comes back
            // with the what/extra codes as its text.
            @Override public void onError(final int what, final int extra) {
                ui.post(new Runnable() {
                    @Override public void run() {
                        String msg = "IJK 播放失败 (" + what + "/" + extra + ")";
                        Toast.makeText(RenvorioVodPlayerActivity.this, msg, Toast.LENGTH_LONG).show();
                        if (titleTv != null) titleTv.setText(playTitle + " · 播放失败");
                        if (speedHud != null) {
                            speedHud.setVisibility(View.VISIBLE);
                            speedHud.setText(msg);
                        }
                        if (loadBox != null) { loadBox.setVisibility(View.VISIBLE); if (tip != null) tip.setText(msg); }
                    }
                });
            }
            @Override public void onVideoSize(final int w, final int h) {
                ui.post(new Runnable() {
                    @Override public void run() {
                        videoW = w;
                        videoH = h;
                        applyVideoLayout();
                        // A real size cancels the pending no-video check; a 0×0 report leaves it
                        // armed.
                        if (w > 0 && h > 0) {
                            ui.removeCallbacks(noVideoWatchdog);
                        }
                    }
                });
            }
            // Buffering toggles both the spinner and the speed HUD, then refreshes the HUD text so
            // it reads "缓冲中 · …" at once instead of after the next tick.
            @Override public void onBuffering(final boolean buf) {
                ui.post(new Runnable() {
                    @Override public void run() {
                        if (playBuffering != null) playBuffering.setVisibility(buf ? View.VISIBLE : View.GONE);
                        if (speedHud != null) speedHud.setVisibility(buf ? View.VISIBLE : View.GONE);
                        updateSpeedHud();
                    }
                });
            }
            // For IJK the seek bar keeps userSeeking true until the engine reports completion, so
            // the tick doesn't snap the thumb back to the old position mid-seek.
            @Override public void onSeekComplete() {
                ui.post(new Runnable() { @Override public void run() { userSeeking = false; } });
            }
        });
        if (tip != null) tip.setText("正在缓冲…");
        if (speedHud != null) { speedHud.setVisibility(View.VISIBLE); speedHud.setText("网速 --"); }
        // Attaching the surface before setDataSource and prepareAsync gives the engine an output
        // target before decoding starts.
        pendingIjkPrepare = new Runnable() {
            @Override public void run() {
                pendingIjkPrepare = null;
                try {
                    if (ijk == null) return;
                    if (surfaceView != null) ijk.attachSurface(surfaceView.getHolder());
                    ijk.setDataSource(RenvorioVodPlayerActivity.this, playUrl, headers);
                    ijk.prepareAsync();
                    Log.e(TAG, "IJK soft-decode prepare mkv/10bit surfaceReady=" + surfaceReady);
                } catch (Throwable e) {
                    failStart(e);
                }
            }
        };
        // With the surface already up, prepare runs now; otherwise surfaceCreated runs the pending
        // runnable when the holder becomes ready.
        if (surfaceReady) {
            pendingIjkPrepare.run();
        } else if (tip != null) {
            tip.setText("等待画面就绪…");
        }
    }

    /**
     * Posted 2500 ms after an engine reports it is ready and cancelled by any non-zero video size,
     * it catches streams that play audio with no picture.
     */
    private final Runnable noVideoWatchdog = new Runnable() {
        @Override public void run() { tryRecoverNoVideo(); }
    };

    /**
     * IJK gets its surface rebound and is restarted repeatedly, while Exo gets at most one switch
     * to IJK.
     */
    private void tryRecoverNoVideo() {
        if (isFinishing()) return;
        // Once a real size is known there is nothing to recover, so a late-running check after the
        // size arrived does nothing.
        if (videoW > 0 && videoH > 0) return;
        // With IJK the surface is rebound, playback started if paused, and the size re-read; if it
        // is still zero the check reposts itself every 4000 ms until a size arrives or the
        // activity is finishing.
        if (ijk != null) {
            Log.e(TAG, "no-video watchdog: rebind IJK surface pos=" + ijk.getCurrentPosition());
            if (surfaceView != null && surfaceReady) {
                ijk.attachSurface(surfaceView.getHolder());
            }
            try {
                if (!ijk.isPlaying()) ijk.start();
            } catch (Throwable ignored) { }
            videoW = ijk.getVideoWidth();
            videoH = ijk.getVideoHeight();
            applyVideoLayout();
            if (videoW <= 0 || videoH <= 0) {
                if (speedHud != null) {
                    speedHud.setVisibility(View.VISIBLE);
                    speedHud.setText("无画面·软解中（4K/HDR 较慢）");
                }
                ui.postDelayed(noVideoWatchdog, 4000);
            }
            return;
        }
        // Exo gets a single switch to IJK, sharing triedIjkFallback with onPlayerError so an error
        // and a missing picture together still fall back only once.
        if (player != null && !triedIjkFallback && pendingUrl != null) {
            Log.e(TAG, "no-video watchdog: Exo audio-only → IJK");
            triedIjkFallback = true;
            Toast.makeText(this, "无画面，改用软解…", Toast.LENGTH_SHORT).show();
            releaseExoOnly();
            if (tip != null) tip.setText("无画面，切换软解…");
            if (loadBox != null) loadBox.setVisibility(View.VISIBLE);
            startIjkAsync(pendingUrl, pendingUser, pendingPass);
        }
    }

    /**
     * Builds a fresh ExoPlayer whose HTTP source reports every transfer through speedMeter, then
     * prepares with playWhenReady so playback starts without a tap.
     */
    private void startExoEngine(final String finalUrl, final String dUser, final String dPass) {
        useIjk = false;
        final Map<String, String> headers = authHeaders(dUser, dPass, "RenvorioApp/vod-exo");
        final String playUrl = embedBasicAuth(finalUrl, dUser, dPass);

        bandwidthMeter = new DefaultBandwidthMeter.Builder(this).build();
        // Wraps the bandwidth meter as its transfer listener, so the meter still gets every
        // callback while the wrapper computes a short-window speed.
        speedMeter = new InstantSpeedMeter(bandwidthMeter);

        // Redirects between http and https are followed; the connect timeout is 20 s and the read
        // timeout 30 s, and the headers from authHeaders go on every request.
        DefaultHttpDataSource.Factory dsFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent("RenvorioApp/vod-exo")
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(20000)
                .setReadTimeoutMs(30000)
                .setDefaultRequestProperties(headers)
                .setTransferListener(speedMeter);
        // 开启恒定码率 seek
        DefaultExtractorsFactory extractors = new DefaultExtractorsFactory()
                .setConstantBitrateSeekingEnabled(true);
        // The extractors factory enables constant-bitrate seeking, which lets Exo seek in streams
        // that carry no seek index.
        DefaultMediaSourceFactory msf = new DefaultMediaSourceFactory(dsFactory, extractors);
        // 影视流缓冲参数；出错时在 onPlayerError 切 IJK
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                        2500,
                        30000,
                        1500,
                        2000)
                .build();
        // The load control's arguments are in media3 order: minimum buffer 2.5 s, maximum 30 s,
        // 1.5 s buffered before first playback and 2 s after a rebuffer.
        player = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(msf)
                .setBandwidthMeter(bandwidthMeter)
                .setLoadControl(loadControl)
                .build();
        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                boolean buffering = state == Player.STATE_BUFFERING;
                if (playBuffering != null) {
                    playBuffering.setVisibility(buffering ? View.VISIBLE : View.GONE);
                }
                // The speed HUD shows while buffering or idle and hides during READY and ENDED.
                if (speedHud != null) {
                    speedHud.setVisibility(buffering || state == Player.STATE_IDLE
                            ? View.VISIBLE : View.GONE);
                }
                // READY hides the loading box, starts the control auto-hide and arms the no-video
                // check 2500 ms out; repeated READY events re-arm it rather than stacking copies.
                if (state == Player.STATE_READY) {
                    hideLoadBox();
                    scheduleHideControls();
                    updatePlayButton();
                    ui.removeCallbacks(noVideoWatchdog);
                    ui.postDelayed(noVideoWatchdog, 2500);
                } else if (state == Player.STATE_ENDED) {
                    updatePlayButton();
                }
                updateSpeedHud();
            }
            @Override public void onIsPlayingChanged(boolean playing) {
                updatePlayButton();
                if (playing) scheduleHideControls();
            }
            // Exo reports storage size plus a pixel ratio; the width is scaled so applyVideoLayout
            // uses display proportions.
            @Override public void onVideoSizeChanged(VideoSize size) {
                if (size == null) return;
                videoW = size.width;
                videoH = size.height;
                // Example: 720×576 with a ratio of 1.4222 gives round(720 × 1.4222) = 1024, so the
                // layout uses 1024×576; ratios at or below 0.01 are ignored.
                if (size.pixelWidthHeightRatio > 0.01f
                        && size.pixelWidthHeightRatio != 1f) {
                    videoW = Math.round(videoW * size.pixelWidthHeightRatio);
                }
                applyVideoLayout();
                if (videoW > 0 && videoH > 0) {
                    ui.removeCallbacks(noVideoWatchdog);
                }
            }
            @Override public void onPlayerError(PlaybackException e) {
                Log.e(TAG, "exo error code=" + e.errorCode, e);
                // 硬解失败 → 自动改用 IJK 软解
                if (!triedIjkFallback && pendingUrl != null) {
                    // Marked before switching so a second error from the released player, or the
                    // watchdog, can't start another fallback.
                    triedIjkFallback = true;
                    Toast.makeText(RenvorioVodPlayerActivity.this,
                            "硬解失败，改用软解…", Toast.LENGTH_SHORT).show();
                    releaseExoOnly();
                    if (tip != null) tip.setText("硬解失败，切换软解…");
                    if (loadBox != null) loadBox.setVisibility(View.VISIBLE);
                    startIjkAsync(pendingUrl, pendingUser, pendingPass);
                    return;
                }
                // Reached once a fallback has been used or when no pendingUrl exists; the error is
                // shown in a toast, the title and the speed HUD, and no retry follows.
                final String msg = friendlyExoError(e);
                Toast.makeText(RenvorioVodPlayerActivity.this, msg, Toast.LENGTH_LONG).show();
                if (titleTv != null) titleTv.setText(playTitle + " · 播放失败");
                if (speedHud != null) {
                    speedHud.setVisibility(View.VISIBLE);
                    speedHud.setText(msg);
                }
            }
        });
        // Attaches only if the surface already exists; otherwise surfaceCreated attaches it later.
        if (surfaceReady && surfaceView != null) {
            player.setVideoSurfaceView(surfaceView);
        }
        MediaItem.Builder mib = new MediaItem.Builder().setUri(Uri.parse(playUrl));
        String mime = guessMime(playUrl, playPath);
        // A MIME type is set only for WebM, MP4 and MPEG-TS guesses; Matroska and unknown types
        // leave container detection to the extractors.
        if (mime != null && !MimeTypes.VIDEO_MATROSKA.equals(mime)) {
            mib.setMimeType(mime);
        }
        player.setMediaItem(mib.build());
        player.prepare();
        player.setPlayWhenReady(true);
        if (speedHud != null) { speedHud.setVisibility(View.VISIBLE); speedHud.setText("网速 --"); }
        Log.e(TAG, "ExoPlayer prepare mime=" + mime);
    }

    /**
     * Adds a Basic Authorization header only when user is non-empty, encoding "user:pass" as UTF-8
     * Base64 without line breaks; a null pass becomes empty, and the User-Agent is set whenever ua
     * is non-null.
     */
    private Map<String, String> authHeaders(String user, String pass, String ua) {
        Map<String, String> h = new HashMap<String, String>();
        if (user != null && user.length() > 0) {
            String cred = user + ":" + (pass != null ? pass : "");
            h.put("Authorization", "Basic " + Base64.encodeToString(
                    cred.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP));
        }
        if (ua != null) h.put("User-Agent", ua);
        return h;
    }

    /**
     * Hides the loading box together with its bar and spinner; called when an engine reports it is
     * ready to play.
     */
    private void hideLoadBox() {
        if (loadBox != null) loadBox.setVisibility(View.GONE);
        if (downloadBar != null) downloadBar.setVisibility(View.GONE);
        if (buffering != null) buffering.setVisibility(View.GONE);
    }

    /** MKV / 10bit / HDR 等优先 IJK 软解 */
    private static boolean needsIjkSoftDecode(String path, String url, String ext, String title) {
        // All four inputs are lowercased with Locale.US, and the extension loses its dots, so
        // ".MKV" becomes "mkv".
        String e = ext != null ? ext.toLowerCase(Locale.US).replace(".", "") : "";
        String pp = path != null ? path.toLowerCase(Locale.US) : "";
        String uu = url != null ? url.toLowerCase(Locale.US) : "";
        String tt = title != null ? title.toLowerCase(Locale.US) : "";
        // 路径、地址、扩展名、标题任一命中即走 IJK
        String blob = pp + " " + uu + " " + e + " " + tt;
        // The four parts are joined with spaces, so endsWith("mkv") tests the end of the title and
        // " hdr" matches "hdr" at the start of any part or after a space within it; for example,
        // the title "Film HDR" matches.
        if (blob.contains(".mkv") || blob.endsWith("mkv") || "mkv".equals(e)
                || blob.contains("video/x-matroska") || blob.contains("matroska")) {
            return true;
        }
        // 10-bit
        if (blob.contains("10bpp") || blob.contains("10bit") || blob.contains("10-bit")
                || blob.contains("hi10") || blob.contains("high10") || blob.contains("yuv420p10")) {
            // Any 10-bit marker in the name, such as "hi10" or "yuv420p10", sends playback to IJK.
            return true;
        }
        // Remux / Dolby Vision / HDR
        if (blob.contains("remux") || blob.contains(".dv.") || blob.contains("dolby")
                || blob.contains("hdr10") || blob.contains(" hdr")) {
            // Remux, Dolby Vision or HDR markers also go to IJK; a name with none of the markers
            // in these three groups goes to Exo.
            return true;
        }
        return false;
    }

    // ================= 画面适应比例（等比，不拉伸） =================
    private void applyVideoLayout() {
        // Sizes the SurfaceView to fit the container without distortion, centred, so any spare
        // room shows the black video box as bars.
        if (surfaceView == null || videoBox == null) return;
        int cw = videoBox.getWidth();
        int ch = videoBox.getHeight();
        // Before the first layout the box is 0×0; the layout listener calls again once real sizes
        // exist.
        if (cw <= 0 || ch <= 0) return;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
        if (lp == null) lp = new FrameLayout.LayoutParams(cw, ch);
        // Until a video size is known, the surface fills the box so the engine has a full-size
        // target.
        if (videoW <= 0 || videoH <= 0) {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.gravity = Gravity.CENTER;
            surfaceView.setLayoutParams(lp);
            return;
        }
        // Fits by comparing aspects: a wider video fills the width, otherwise it fills the height.
        // Example: 1920×1080 in a 2400×1080 box gives 1.778 < 2.222, so h = 1080 and w =
        // round(1080 × 1.778) = 1920.
        float videoAspect = videoW / (float) videoH;
        float containerAspect = cw / (float) ch;
        int w;
        int h;
        // Example for the width branch: 1920×800 (2.4) in a 1920×1080 box (1.778) gives w = 1920
        // and h = round(1920 / 2.4) = 800; Math.max keeps either side at least 1 pixel.
        if (videoAspect > containerAspect) {
            w = cw;
            h = Math.max(1, Math.round(cw / videoAspect));
        } else {
            h = ch;
            w = Math.max(1, Math.round(ch * videoAspect));
        }
        // Params already in place are left alone: setting them asks for a layout, whose listener
        // calls this again, on every frame.
        if (lp.width == w && lp.height == h && lp.gravity == Gravity.CENTER) return;
        // Reusing the existing params object keeps any other params the view already holds; only
        // size and gravity change.
        lp.width = w;
        lp.height = h;
        lp.gravity = Gravity.CENTER;
        surfaceView.setLayoutParams(lp);
    }

    // ================= 手势：亮度 / 音量 =================
    private boolean handleGesture(MotionEvent ev) {
        // Handles every touch on the gesture layer and controls overlay: tap toggles controls, and
        // vertical swipes adjust brightness (left half) or volume (right half).
        if (ev == null) return false;
        int action = ev.getActionMasked();
        float x = ev.getX();
        float y = ev.getY();
        // The box size scales swipe distance; falling back to display size and then to 1 keeps the
        // delta division below from dividing by zero.
        int w = videoBox != null ? videoBox.getWidth() : getResources().getDisplayMetrics().widthPixels;
        int h = videoBox != null ? videoBox.getHeight() : getResources().getDisplayMetrics().heightPixels;
        if (w <= 0) w = 1;
        if (h <= 0) h = 1;

        // Every field the gesture uses is reset on DOWN, and returning true here claims the whole
        // touch sequence so MOVE and UP reach this handler.
        if (action == MotionEvent.ACTION_DOWN) {
            gestureStartX = x;
            gestureStartY = y;
            gestureActive = false;
            gestureMode = GESTURE_NONE;
            gestureStartBrightness = -1f;
            gestureStartVolume = -1;
            return true;
        }
        // dy is positive for an upward swipe, so moving up raises brightness or volume.
        if (action == MotionEvent.ACTION_MOVE) {
            float dy = gestureStartY - y;
            float dx = x - gestureStartX;
            if (!gestureActive) {
                // Moves within dp(12) of the start on both axes are treated as part of a tap and
                // change nothing.
                if (Math.abs(dy) < dp(12) && Math.abs(dx) < dp(12)) return true;
                // A mainly horizontal drag never activates a gesture, so on release it counts as a
                // tap.
                if (Math.abs(dy) < Math.abs(dx)) return true;
                gestureActive = true;
                // The half is decided by where the finger went down, not where it is now, so a
                // swipe that drifts across the middle keeps its mode.
                gestureMode = gestureStartX < w / 2f ? GESTURE_BRIGHTNESS : GESTURE_VOLUME;
                if (gestureMode == GESTURE_BRIGHTNESS) {
                    WindowManager.LayoutParams wlp = getWindow().getAttributes();
                    // A negative screenBrightness means the window follows the system setting; the
                    // gesture then starts from 0.5.
                    gestureStartBrightness = wlp.screenBrightness < 0 ? 0.5f : wlp.screenBrightness;
                } else if (audioManager != null) {
                    gestureStartVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                }
                // The controls are kept from auto-hiding while the swipe is in progress.
                ui.removeCallbacks(hideControls);
            }
            // Delta is the fraction of box height travelled: on a 1080 px box, a 270 px upward
            // swipe gives 0.25, moving brightness from 0.5 to 0.75.
            float delta = dy / h;
            if (gestureMode == GESTURE_BRIGHTNESS) {
                // Brightness is clamped to 0.01..1 so the screen is never driven fully dark by the
                // gesture.
                float b = gestureStartBrightness + delta;
                if (b < 0.01f) b = 0.01f;
                if (b > 1f) b = 1f;
                WindowManager.LayoutParams wlp = getWindow().getAttributes();
                wlp.screenBrightness = b;
                getWindow().setAttributes(wlp);
                showGestureHud("亮度 " + Math.round(b * 100) + "%");
            } else if (gestureMode == GESTURE_VOLUME && audioManager != null) {
                int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // Volume moves by the same fraction of the stream maximum: delta 0.25 with a
                // maximum of 15 adds round(3.75) = 4 steps, clamped to 0..max, with no system
                // volume UI (flags 0).
                int v = gestureStartVolume + Math.round(delta * max);
                if (v < 0) v = 0;
                if (v > max) v = max;
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, v, 0);
                int pct = max > 0 ? Math.round(v * 100f / max) : 0;
                showGestureHud("音量 " + pct + "%");
            }
            return true;
        }
        // A release without an active gesture is a tap and toggles controls; after a swipe the HUD
        // lingers 600 ms before hiding.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (!gestureActive) {
                toggleControls();
            } else {
                // After a swipe the controls stay as they were, and the HUD disappears 600 ms
                // later unless another move shows it first.
                ui.postDelayed(hideGestureHud, 600);
            }
            gestureActive = false;
            gestureMode = GESTURE_NONE;
            return true;
        }
        return false;
    }

    /**
     * Showing the HUD cancels a pending hide, so a new swipe started within 600 ms of the last one
     * keeps the HUD up.
     */
    private void showGestureHud(String text) {
        if (gestureHud == null) return;
        gestureHud.setText(text);
        gestureHud.setVisibility(View.VISIBLE);
        ui.removeCallbacks(hideGestureHud);
    }

    /**
     * Posted with a 600 ms delay after a swipe ends; showGestureHud removes it when a new swipe
     * begins.
     */
    private final Runnable hideGestureHud = new Runnable() {
        @Override public void run() {
            if (gestureHud != null) gestureHud.setVisibility(View.GONE);
        }
    };

    // ================= 网速 =================
    /** 当前下载速度 B/s（IJK 优先；其次 Exo 瞬时速率；最后带宽估算） */
    private long currentBytesPerSec() {
        // IJK's own TCP speed is used first when a bridge exists, and it only counts if positive.
        if (ijk != null) {
            try {
                long tcp = ijk.getTcpSpeed();
                if (tcp > 0) return tcp;
            } catch (Throwable ignored) { }
        }
        // For Exo the 200 ms window speed is next; it stays at its last value after transfers end,
        // so the HUD may show the speed of the last read.
        if (speedMeter != null) {
            try {
                long inst = speedMeter.getBytesPerSec();
                if (inst > 0) return inst;
            } catch (Throwable ignored) { }
        }
        if (bandwidthMeter != null) {
            try {
                long est = bandwidthMeter.getBitrateEstimate();
                // The meter estimates in bits per second, so dividing by 8 gives bytes: 8,000,000
                // becomes 1,000,000 B/s.
                if (est > 0 && est != -1L) return est / 8L;
            } catch (Throwable ignored) { }
        }
        // Zero means no source had a positive value; formatSpeed shows it as "--".
        return 0L;
    }

    /** 1.2MB/S、800KB/S、900B/S */
    static String formatSpeed(long bytesPerSec) {
        // Units are powers of 1024: 15,728,640 B/s gives "15MB/S" (no decimal from 10 MB up),
        // 1,258,291 gives "1.2MB/S", 819,200 gives "800KB/S", and 900 gives "900B/S".
        if (bytesPerSec <= 0) return "--";
        double mb = bytesPerSec / (1024.0 * 1024.0);
        if (mb >= 1.0) {
            if (mb >= 10) return String.format(Locale.US, "%.0fMB/S", mb);
            return String.format(Locale.US, "%.1fMB/S", mb);
        }
        double kb = bytesPerSec / 1024.0;
        if (kb >= 1.0) return String.format(Locale.US, "%.0fKB/S", kb);
        return bytesPerSec + "B/S";
    }

    /**
     * Formats sizes with the same 1024 base: 2,147,483,648 gives "2.00GB", 157,286,400 gives
     * "150MB", 5,242,880 gives "5.0MB", 10,240 gives "10KB", and zero or negative gives an empty
     * string.
     */
    static String formatFileSize(long bytes) {
        if (bytes <= 0) return "";
        double gb = bytes / (1024.0 * 1024.0 * 1024.0);
        if (gb >= 1.0) return String.format(Locale.US, "%.2fGB", gb);
        double mb = bytes / (1024.0 * 1024.0);
        if (mb >= 1.0) {
            if (mb >= 100) return String.format(Locale.US, "%.0fMB", mb);
            return String.format(Locale.US, "%.1fMB", mb);
        }
        double kb = bytes / 1024.0;
        return String.format(Locale.US, "%.0fKB", kb);
    }

    /**
     * Called every 200 ms by tickProgress and on IJK buffering changes; it only rewrites text and
     * leaves visibility to the engine callbacks, apart from showing speedTv.
     */
    private void updateSpeedHud() {
        String speedText = formatSpeed(currentBytesPerSec());
        // The speed line in the loading box is refreshed only while that box is visible, so an
        // error written there stays once the box is hidden.
        if (speedTv != null && loadBox != null && loadBox.getVisibility() == View.VISIBLE) {
            speedTv.setText("网速 " + speedText);
            speedTv.setVisibility(View.VISIBLE);
        }
        // A hidden HUD isn't written to, so the engine callbacks alone decide whether speed is on
        // screen.
        if (speedHud == null || speedHud.getVisibility() != View.VISIBLE) return;
        // Buffering counts if Exo reports it or the spinner is up; the spinner covers IJK, which
        // has no state to query here.
        boolean buffering = (player != null && player.getPlaybackState() == Player.STATE_BUFFERING)
                || (playBuffering != null && playBuffering.getVisibility() == View.VISIBLE);
        speedHud.setText((buffering ? "缓冲中 · " : "网速 ") + speedText);
    }

    // ================= 辅助 =================
    private static String guessMime(String url, String pathHint) {
        // The path hint wins over the URL, so a local proxy URL with no extension still gets a
        // type from the server path.
        String s = (pathHint != null && pathHint.length() > 0) ? pathHint : url;
        if (s == null) return null;
        s = s.toLowerCase(Locale.US);
        int q = s.indexOf('?');
        // The query string is stripped so "a.mp4?t=1" still ends in ".mp4"; a '?' at index 0 is
        // left in place.
        if (q > 0) s = s.substring(0, q);
        // ".mkv." also catches split or part names such as "x.mkv.001"; Matroska is returned but
        // startExoEngine doesn't set it as the item type.
        if (s.endsWith(".mkv") || s.contains(".mkv.")) return MimeTypes.VIDEO_MATROSKA;
        if (s.endsWith(".webm")) return MimeTypes.VIDEO_WEBM;
        if (s.endsWith(".mp4") || s.endsWith(".m4v")) return MimeTypes.VIDEO_MP4;
        if (s.endsWith(".ts") || s.endsWith(".m2ts")) return MimeTypes.VIDEO_MP2T;
        // Null means no known extension; the extractors then detect the container from the data.
        return null;
    }

    private void addControlOverlays(FrameLayout host, String title, View.OnTouchListener gestureTouch) {
        controls = buildControls(title);
        host.addView(controls, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // 覆盖层不拦点击，触摸交给手势处理
        controls.setClickable(false);
        controls.setFocusable(false);
        // The overlay passes touches on its empty areas to the same gesture handler; the clickable
        // top and bottom bars and the play button take touches on themselves, so taps there don't
        // toggle controls.
        controls.setOnTouchListener(gestureTouch);
    }

    // ================= 控制层 =================
    private View buildControls(String title) {
        // Builds the controls: a top bar with back and title, a centred play/pause button, and a
        // bottom bar with time text and seek bar, each over a gradient.
        FrameLayout overlay = new FrameLayout(this);
        overlay.setClickable(false);

        // 顶栏：返回 + 标题
        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(8), dp(10), dp(16), dp(10));
        // Being clickable, the bar absorbs touches so a tap on it doesn't reach the gesture
        // handler and hide the controls.
        top.setClickable(true);
        GradientDrawable topBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xCC000000, 0x00000000});
        top.setBackground(topBg);
        ImageButton back = new ImageButton(this);
        back.setImageResource(android.R.drawable.ic_menu_revert);
        back.setBackgroundColor(0x00000000);
        back.setColorFilter(0xFFFFFFFF);
        // Back only finishes; onDestroy then releases the engines and clears the posted callbacks.
        back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
        top.addView(back, new LinearLayout.LayoutParams(dp(40), dp(40)));
        // Kept as a field so the Exo and IJK error paths can append "播放失败" to the title.
        titleTv = new TextView(this);
        titleTv.setText(title != null ? title : "播放");
        titleTv.setTextColor(0xFFFFFFFF);
        titleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        titleTv.setTypeface(Typeface.DEFAULT_BOLD);
        titleTv.setSingleLine(true);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        tlp.leftMargin = dp(4);
        top.addView(titleTv, tlp);
        FrameLayout.LayoutParams topLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        topLp.gravity = Gravity.TOP;
        overlay.addView(top, topLp);

        // 中央播放/暂停
        playBtn = new ImageButton(this);
        // The button starts with the pause icon because playback starts automatically;
        // updatePlayButton corrects it from real state.
        playBtn.setImageResource(android.R.drawable.ic_media_pause);
        playBtn.setBackgroundColor(0x00000000);
        playBtn.setColorFilter(0xFFFFFFFF);
        playBtn.setClickable(true);
        // A tap toggles playback and shows controls again, which restarts the 3.5 s auto-hide.
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                togglePlayPause();
                showControls();
            }
        });
        FrameLayout.LayoutParams ppLp = new FrameLayout.LayoutParams(dp(64), dp(64));
        ppLp.gravity = Gravity.CENTER;
        overlay.addView(playBtn, ppLp);

        // 底栏：进度
        LinearLayout bottom = new LinearLayout(this);
        bottom.setOrientation(LinearLayout.VERTICAL);
        bottom.setPadding(dp(16), dp(8), dp(16), dp(12));
        // Clickable like the top bar, so touches on the progress area stay with the seek bar
        // instead of toggling controls.
        bottom.setClickable(true);
        GradientDrawable botBg = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{0xCC000000, 0x00000000});
        bottom.setBackground(botBg);

        timeTv = new TextView(this);
        timeTv.setTextColor(0xFFFFFFFF);
        timeTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        timeTv.setText("00:00 / 00:00");
        bottom.addView(timeTv);

        seekBar = new SeekBar(this);
        // The seek bar uses a fixed 0..1000 scale, giving a resolution of 0.1% of the duration
        // whatever the length.
        seekBar.setMax(1000);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // While dragging, only the time text follows the thumb; the engine seeks once, on
            // release.
            @Override public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                if (!fromUser) return;
                long dur = getDurMs();
                if (dur <= 0 || timeTv == null) return;
                // Example: a 600,000 ms duration at progress 250 gives 150,000 ms, shown as "02:30
                // / 10:00".
                long pos = dur * progress / 1000;
                timeTv.setText(formatTime(pos) + " / " + formatTime(dur));
            }
            // Dragging stops the tick from moving the thumb and stops the controls hiding under
            // the finger.
            @Override public void onStartTrackingTouch(SeekBar sb) {
                userSeeking = true;
                ui.removeCallbacks(hideControls);
            }
            // On release the thumb position is mapped to milliseconds with the same scale; with no
            // known duration nothing seeks and the flag clears at once.
            @Override public void onStopTrackingTouch(SeekBar sb) {
                long dur = getDurMs();
                if (dur > 0) {
                    long pos = dur * sb.getProgress() / 1000;
                    seekToMs(pos);
                } else {
                    userSeeking = false;
                }
                // Exo has no completion callback wired here, so its flag clears straight away; IJK
                // keeps it set until onSeekComplete.
                if (ijk == null) userSeeking = false;
                scheduleHideControls();
            }
        });
        LinearLayout.LayoutParams seekLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        seekLp.topMargin = dp(4);
        bottom.addView(seekBar, seekLp);

        FrameLayout.LayoutParams botLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        botLp.gravity = Gravity.BOTTOM;
        overlay.addView(bottom, botLp);

        return overlay;
    }

    // ================= 进度 / 控制层 =================
    private final Runnable tickProgress = new Runnable() {
        // Each tick refreshes speed text, then, unless the user is dragging, mirrors engine
        // position into the seek bar and time text before reposting itself.
        @Override public void run() {
            updateSpeedHud();
            if (playerUiReady && !userSeeking) {
                long pos = getPosMs();
                long dur = getDurMs();
                // A negative duration is treated as unknown; the time text then reads "… / 00:00"
                // and the seek bar isn't moved.
                if (dur < 0) dur = 0;
                if (seekBar != null && dur > 0) {
                    seekBar.setMax(1000);
                    // Example: position 150,000 ms of 600,000 ms gives 250 on the 0..1000 bar; the
                    // product is computed in long, so long files don't overflow.
                    seekBar.setProgress((int) (1000 * pos / dur));
                }
                if (timeTv != null) {
                    timeTv.setText(formatTime(pos) + " / " + formatTime(dur));
                }
            }
            // Reposting from inside run keeps the tick going for the activity's life; onDestroy
            // removes it.
            ui.postDelayed(this, 200);
        }
    };

    private final Runnable hideControls = new Runnable() {
        @Override public void run() {
            // Controls hide only while something is playing, so a paused video keeps them on
            // screen.
            if (controls != null && isPlayingNow()) {
                controls.setVisibility(View.GONE);
                controlsVisible = false;
            }
        }
    };

    /**
     * Picks the pause icon while playing and play otherwise, from whichever engine is live.
     */
    private void updatePlayButton() {
        if (playBtn == null) return;
        playBtn.setImageResource(isPlayingNow()
                ? android.R.drawable.ic_media_pause
                : android.R.drawable.ic_media_play);
    }

    /**
     * With IJK bound, its state decides even if a player object lingered; with neither engine,
     * nothing is playing.
     */
    private boolean isPlayingNow() {
        if (ijk != null) return ijk.isPlaying();
        return player != null && player.isPlaying();
    }

    /**
     * Position in milliseconds, or 0 when no engine exists.
     */
    private long getPosMs() {
        if (ijk != null) return ijk.getCurrentPosition();
        return player != null ? player.getCurrentPosition() : 0;
    }

    /**
     * Exo reports C.TIME_UNSET until the duration is known, which becomes 0 here so callers treat
     * it as unknown.
     */
    private long getDurMs() {
        if (ijk != null) return ijk.getDuration();
        long d = player != null ? player.getDuration() : 0;
        if (d == C.TIME_UNSET) return 0;
        return d;
    }

    /**
     * With no engine the seek is dropped.
     */
    private void seekToMs(long ms) {
        if (ijk != null) ijk.seekTo(ms);
        else if (player != null) player.seekTo(ms);
    }

    /**
     * Switches between pause and start on whichever engine is live and refreshes the icon right
     * away, without waiting for the engine's callback.
     */
    private void togglePlayPause() {
        if (ijk != null) {
            if (ijk.isPlaying()) ijk.pause(); else ijk.start();
            updatePlayButton();
            return;
        }
        if (player == null) return;
        if (player.isPlaying()) player.pause();
        else player.play();
        updatePlayButton();
    }

    /**
     * A tap on visible controls hides them and cancels the pending auto-hide; on hidden controls
     * it shows them and starts a new 3.5 s timer.
     */
    private void toggleControls() {
        if (controls == null) return;
        if (controlsVisible) {
            controls.setVisibility(View.GONE);
            controlsVisible = false;
            ui.removeCallbacks(hideControls);
        } else {
            showControls();
        }
    }

    /**
     * Every explicit show restarts the 3.5 s hide timer.
     */
    private void showControls() {
        if (controls == null) return;
        controls.setVisibility(View.VISIBLE);
        controlsVisible = true;
        scheduleHideControls();
    }

    /**
     * Removing before posting keeps exactly one pending hide, so repeated calls push the deadline
     * back rather than queueing several hides.
     */
    private void scheduleHideControls() {
        ui.removeCallbacks(hideControls);
        ui.postDelayed(hideControls, 3500);
    }

    /** Exo 错误码转提示文案 */
    private static String friendlyExoError(PlaybackException e) {
        // Maps the media3 network, HTTP status, decoder and container error codes to short
        // messages; any other code falls through to the exception text.
        if (e == null) return "播放失败";
        int code = e.errorCode;
        // 常见 media3 错误码
        if (code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                || code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT) {
            return "网络失败，请重试";
        }
        if (code == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS) {
            return "鉴权或地址无效（HTTP 错误）";
        }
        if (code == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED
                || code == PlaybackException.ERROR_CODE_DECODING_FAILED
                || code == PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED) {
            return "不支持的视频编码/格式";
        }
        if (code == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED
                || code == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED) {
            return "不支持的封装格式（如损坏的 MKV）";
        }
        // Otherwise the message is cut to 60 characters plus an ellipsis, and with no message the
        // numeric code is shown.
        String m = e.getMessage();
        if (m != null && m.length() > 0) {
            return "播放失败：" + (m.length() > 60 ? m.substring(0, 60) + "…" : m);
        }
        return "播放失败（" + code + "）";
    }

    /** 把 user:pass 嵌进 URL（已带 @ 则不改） */
    private static String embedBasicAuth(String url, String user, String pass) {
        // Returns the URL unchanged when there is no user, no "://", or a failure of any kind, so
        // callers always get a usable string.
        if (url == null || url.length() == 0 || user == null || user.length() == 0) return url;
        try {
            int scheme = url.indexOf("://");
            if (scheme < 0) return url;
            int hostStart = scheme + 3;
            String rest = url.substring(hostStart);
            // An '@' anywhere after the scheme counts as credentials already present, including
            // one in the path or query.
            if (rest.indexOf('@') >= 0) return url; // 已带 @
            // URLEncoder turns spaces into '+', which in this part of a URL would be read as a
            // literal plus, so it becomes "%20": user "a b" gives "a%20b", and pass "p+q" gives
            // "p%2Bq".
            String u = URLEncoder.encode(user, "UTF-8").replace("+", "%20");
            String p = URLEncoder.encode(pass != null ? pass : "", "UTF-8").replace("+", "%20");
            return url.substring(0, hostStart) + u + ":" + p + "@" + rest;
        } catch (Throwable ignored) {
            return url;
        }
    }

    /**
     * Formats milliseconds as m:s or h:m:s with negative or unset values shown as zero: 65,000
     * gives "01:05" and 3,725,000 gives "1:02:05".
     */
    private static String formatTime(long ms) {
        if (ms < 0 || ms == C.TIME_UNSET) ms = 0;
        long sec = ms / 1000;
        long h = sec / 3600;
        long m = (sec % 3600) / 60;
        long s = sec % 60;
        if (h > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.US, "%02d:%02d", m, s);
    }

    // ================= Surface / 生命周期 =================
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Marking the surface ready comes first because the pending IJK prepare and later watchdog
        // rebinds both check this flag.
        surfaceReady = true;
        if (holder != null) {
            try {
                holder.setFormat(PixelFormat.RGBA_8888);
            } catch (Throwable ignored) { }
        }
        // surface 就绪后再执行挂起的 IJK 准备
        if (pendingIjkPrepare != null) {
            // When a pending IJK prepare was waiting for the surface it attaches the surface
            // itself, so the other branches are skipped.
            pendingIjkPrepare.run();
            return;
        }
        // A recreated surface, for example after returning from the background, is handed back to
        // whichever engine is live.
        if (ijk != null) {
            ijk.attachSurface(holder);
            // IJK is resumed only if it had already been started after prepare, so an engine still
            // preparing isn't started early.
            if (ijkPreparedStarted) {
                try { if (!ijk.isPlaying()) ijk.start(); } catch (Throwable ignored) { }
            }
        } else if (player != null && surfaceView != null) {
            player.setVideoSurfaceView(surfaceView);
        }
    }

    /**
     * A size or format change rebinds IJK to the holder; Exo tracks the SurfaceView itself and
     * needs nothing here.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (ijk != null && holder != null && width > 0 && height > 0) {
            ijk.attachSurface(holder);
        }
    }

    /**
     * Both engines drop the surface before it is torn down, and surfaceReady turns false so later
     * calls won't attach a dead holder.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        if (ijk != null) {
            try { ijk.attachSurface(null); } catch (Throwable ignored) { }
        }
        if (player != null) {
            player.clearVideoSurface();
        }
    }

    /**
     * Pausing in onPause stops decoding when the activity leaves the foreground.
     */
    @Override protected void onPause() {
        super.onPause();
        if (ijk != null) ijk.pause();
        else if (player != null) player.pause();
    }

    @Override protected void onResume() {
        super.onResume();
        // 后台进入/返回不自动续播
    }

    /**
     * All self-reposting and delayed runnables are removed before release so none runs against
     * released engines or a dead window.
     */
    @Override protected void onDestroy() {
        ui.removeCallbacks(tickProgress);
        ui.removeCallbacks(hideControls);
        ui.removeCallbacks(hideGestureHud);
        ui.removeCallbacks(noVideoWatchdog);
        // Dropping the pending prepare keeps a late surfaceCreated from calling setDataSource on a
        // released bridge.
        pendingIjkPrepare = null;
        releasePlayer();
        super.onDestroy();
    }

    /**
     * Release happens before the activity finishes; onDestroy calls releasePlayer again, which
     * does nothing since both fields are null by then.
     */
    @Override public void onBackPressed() { releasePlayer(); super.onBackPressed(); }

    /** 只释放 Exo，不碰 ijk */
    private void releaseExoOnly() {
        // A failure during release is only logged; the field is nulled whatever happens so later
        // checks treat Exo as gone.
        try {
            if (player != null) player.release();
        } catch (Throwable e) {
            Log.w(TAG, "release exo: " + e.getMessage());
        }
        player = null;
    }

    /**
     * Releases Exo, then IJK, each guarded so a failure in one doesn't leave the other running.
     */
    private void releasePlayer() {
        releaseExoOnly();
        try {
            if (ijk != null) ijk.release();
        } catch (Throwable e) {
            Log.w(TAG, "release ijk: " + e.getMessage());
        }
        ijk = null;
    }

    /**
     * Converts dp to pixels with the display density: at density 2.75, dp(12) = 33 px.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    /**
     * 瞬时速率：TransferListener 按 200ms 窗口算。
     */
    private static final class InstantSpeedMeter implements TransferListener {
        /**
         * The wrapped listener, here the bandwidth meter, receives every callback first so its
         * estimate stays intact.
         */
        private final TransferListener next;
        /**
         * windowStartMs and windowBytes are touched only inside transfer callbacks.
         */
        private long windowStartMs;
        private long windowBytes;
        /**
         * Written by the transfer callbacks and read by the UI thread through getBytesPerSec;
         * volatile makes each new value visible there.
         */
        private volatile long bytesPerSec;

        InstantSpeedMeter(TransferListener next) {
            this.next = next;
        }

        long getBytesPerSec() { return bytesPerSec; }

        @Override public void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork) {
            if (next != null) next.onTransferInitializing(source, dataSpec, isNetwork);
        }

        /**
         * Each new transfer opens a fresh window, so a pause between requests doesn't lower the
         * first rate of the next one.
         */
        @Override public void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) {
            if (next != null) next.onTransferStart(source, dataSpec, isNetwork);
            windowStartMs = SystemClock.elapsedRealtime();
            windowBytes = 0;
        }

        /**
         * Bytes add up until at least 200 ms have passed, then the rate is taken and the window
         * restarts. Example: 300,000 bytes over 250 ms gives 300,000 × 1000 / 250 = 1,200,000 B/s.
         */
        @Override public void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytesTransferred) {
            if (next != null) next.onBytesTransferred(source, dataSpec, isNetwork, bytesTransferred);
            long now = SystemClock.elapsedRealtime();
            // A window that never started, such as bytes arriving before onTransferStart, starts
            // at the first byte's time.
            if (windowStartMs <= 0) windowStartMs = now;
            windowBytes += Math.max(0, bytesTransferred);
            long elapsed = now - windowStartMs;
            if (elapsed >= 200) {
                bytesPerSec = windowBytes * 1000L / Math.max(1, elapsed);
                windowStartMs = now;
                windowBytes = 0;
            }
        }

        /**
         * A short final window still counts: if 50,000 bytes arrived in 100 ms when the transfer
         * ended, the rate becomes 500,000 B/s.
         */
        @Override public void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {
            if (next != null) next.onTransferEnd(source, dataSpec, isNetwork);
            long now = SystemClock.elapsedRealtime();
            long elapsed = now - windowStartMs;
            // An empty or zero-length final window keeps the previous rate rather than reporting
            // zero.
            if (elapsed > 0 && windowBytes > 0) {
                bytesPerSec = windowBytes * 1000L / elapsed;
            }
        }
    }
}
