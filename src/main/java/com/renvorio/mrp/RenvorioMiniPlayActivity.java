/*
 * Runs one web game full screen in a WebView and overlays a draggable edge tab whose menu switches
 * orientation or exits. The orientation mode is saved per game id. Portrait and landscape lock the
 * activity and reload the page. Auto mode lets the page decide: injected scripts wrap its
 * orientation-lock calls and probe meta tags and canvas shapes, then report through a JavaScript
 * bridge. Every orientation or size change runs the same steps: reapply immersive flags, relayout
 * the WebView and reinject the fill-screen script, then resnap the tab to its remembered side.
 * State shared across these paths is orientMode, fabOnRight and menuOpen.
 */
package com.renvorio.mrp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class RenvorioMiniPlayActivity extends Activity {

    /**
     * These intent extras are read once in onCreate. A missing or empty URL finishes the activity
     * immediately, while a missing game id only turns off saving of the orientation choice.
     */
    public static final String EXTRA_URL = "renvorio_mini_url";
    public static final String EXTRA_GAME_ID = "renvorio_mini_game_id";
    public static final String EXTRA_TITLE = "renvorio_mini_title";

    /**
     * Name of the SharedPreferences file. Keys are game ids and values are the mode ints below.
     */
    private static final String PREF_ORIENT = "renvorio_mini_orient";
    // 0 = 跟随游戏页 / 1 = 竖屏 / 2 = 横屏
    private static final int ORIENT_AUTO = 0;
    private static final int ORIENT_PORTRAIT = 1;
    private static final int ORIENT_LANDSCAPE = 2;

    /**
     * Read by the bridge callback and the probe as well as the menu. Page requests only take
     * effect while this is ORIENT_AUTO.
     */
    private int orientMode = ORIENT_AUTO;
    private String gameId = "";
    /**
     * Kept so the restart items reload the entry URL even after the page has navigated elsewhere.
     */
    private String playUrl = "";

    private FrameLayout root;
    private WebView web;
    private TextView fab;
    private LinearLayout menuPanel;
    private View dismissOverlay; // 菜单展开时全屏透明层，点外面收起
    /**
     * True only between toggleMenu opening the panel and the next closeMenu.
     */
    private boolean menuOpen;
    // FAB 吸附边：true=右侧，false=左侧
    private boolean fabOnRight = true;

    // 上次 root 尺寸用于检测旋转
    private int lastRootW, lastRootH;
    /**
     * A single shared instance lets scheduleResnapFab cancel it before reposting, so only one
     * burst of resnaps is ever pending.
     */
    private final Runnable resnapFabRunnable = new Runnable() {
        @Override
        public void run() {
            resnapFabAfterRotate();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 确保 WebView 已就绪
        try {
            // Called before super.onCreate and before any WebView is constructed. It tries the
            // application context first and retries with the activity if that throws.
            RenvorioWebViewSafe.prepareForProcess(getApplicationContext());
        } catch (Throwable ignored) {
            try { RenvorioWebViewSafe.prepareForProcess(this); } catch (Throwable ignored2) {}
        }
        super.onCreate(savedInstanceState);
        // Must precede setContentView, which happens further down this method.
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        gameId = getIntent() != null ? getIntent().getStringExtra(EXTRA_GAME_ID) : null;
        if (gameId == null) gameId = "";
        // The saved lock is applied before any content exists, so the first layout already uses
        // the chosen orientation.
        orientMode = loadOrientPref();
        applyOrientLock();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        try {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } catch (Throwable ignored) {}
        // Android P+ 让全屏铺开刘海屏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                getWindow().setAttributes(lp);
            } catch (Throwable ignored) {}
        }
        String url = getIntent() != null ? getIntent().getStringExtra(EXTRA_URL) : null;
        String title = getIntent() != null ? getIntent().getStringExtra(EXTRA_TITLE) : null;
        // The early return leaves root and web null. Later methods check for null, and onDestroy
        // skips its WebView teardown.
        if (url == null || url.length() == 0) {
            Toast.makeText(this, "无效游戏地址", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        playUrl = url;
        setTitle(title == null || title.length() == 0 ? "小游戏" : title);

        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        web = new WebView(this);
        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setDatabaseEnabled(true);
        ws.setMediaPlaybackRequiresUserGesture(false);
        ws.setAllowFileAccess(true);
        ws.setAllowContentAccess(true);
        ws.setLoadWithOverviewMode(true);
        ws.setUseWideViewPort(true);
        // Wrapped in try so a failure here does not abort WebView setup.
        try { ws.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW); } catch (Throwable ignored) {}
        try {
            ws.setSupportZoom(false);
            ws.setBuiltInZoomControls(false);
            ws.setDisplayZoomControls(false);
        } catch (Throwable ignored) {}
        try { web.setLayerType(View.LAYER_TYPE_HARDWARE, null); } catch (Throwable ignored) {}
        web.setBackgroundColor(Color.BLACK);
        // 游戏脚本请求横竖屏时，通过桥交回系统真正旋转
        web.addJavascriptInterface(new OrientBridge(), "RenvorioOrient");
        web.setWebChromeClient(new WebChromeClient());
        web.setWebViewClient(new WebViewClient() {
            // Runs on every page load, including restarts. A new document loses its hook flag, so
            // the bridge wrapping, fill-screen styles and probe burst are all redone.
            @Override public void onPageFinished(WebView view, String u) {
                injectFillScreen(view);
                injectOrientBridge(view);
                scheduleOrientProbe();
            }
        });
        root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        buildFloatMenu();

        setContentView(root);
        // 监听 root 尺寸变化（旋转、键盘等）→ 把 FAB 重新吸附到最近边
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                if (root == null) return;
                int w = root.getWidth(), h = root.getHeight();
                if (w <= 0 || h <= 0) return;
                if (w == lastRootW && h == lastRootH) return;
                lastRootW = w; lastRootH = h;
                resnapFabAfterRotate();
            }
        });
        // Immersive flags are set before the load so the page first lays out without system bars.
        applyImmersive();

        web.loadUrl(url);
    }

    // ===== 浮动面板（Float）：吸附屏幕一边，竖向标签，左右吸附，点开展开上下功能 =====
    private void buildFloatMenu() {
        // Converted to pixels once. At density 3, these become 108x132 px with an 18 px drag slop.
        final int FAB_W = dp(36);
        final int FAB_H = dp(44);
        final int DRAG_SLOP = dp(6);

        // 入口标签：竖向长方形
        fab = new TextView(this);
        fab.setText("☰");
        fab.setTextColor(Color.WHITE);
        fab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        fab.setGravity(Gravity.CENTER);
        fab.setTypeface(Typeface.DEFAULT_BOLD);
        fab.setPadding(dp(8), dp(10), dp(8), dp(10));
        applyFabSideStyle(true);

        // 入口吸附屏幕右边（fabX = 内容宽 - FAB_W），布局完成后在 post 里更新位置
        final FrameLayout.LayoutParams fabLp = new FrameLayout.LayoutParams(FAB_W, FAB_H);
        fabLp.gravity = Gravity.TOP | Gravity.START;
        fabLp.leftMargin = 0;
        fabLp.topMargin = 0;
        root.addView(fab, fabLp);
        root.post(new Runnable() {
            @Override
            public void run() {
                int[] c = contentSize();
                fabLp.leftMargin = Math.max(0, c[0] - FAB_W);
                fabLp.topMargin = Math.max(0, (c[1] - FAB_H) / 2);
                fabOnRight = true;
                fab.setLayoutParams(fabLp);
                applyFabSideStyle(true);
                positionMenuNearFab();
            }
        });

        // Slots 0–1 hold the last raw pointer position and slots 2–3 the touch-down position.
        // Arrays let the anonymous listener mutate them.
        final float[] touch = new float[4];
        final boolean[] moved = new boolean[1];
        final boolean[] wasOpen = new boolean[1];
        fab.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent e) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) fab.getLayoutParams();
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        touch[0] = e.getRawX(); touch[1] = e.getRawY();
                        touch[2] = e.getRawX(); touch[3] = e.getRawY();
                        moved[0] = false;
                        // The open state is recorded before closeMenu. A tap on the tab while the
                        // menu is open therefore only closes it instead of reopening it on
                        // release.
                        wasOpen[0] = menuOpen;
                        closeMenu();
                        fab.bringToFront();
                        return true;
                    case MotionEvent.ACTION_MOVE: {
                        // The delta is measured from the previous event so margins accumulate step
                        // by step. moved latches true once the distance from touch-down exceeds
                        // the slop on either axis.
                        float dx = e.getRawX() - touch[0];
                        float dy = e.getRawY() - touch[1];
                        touch[0] = e.getRawX(); touch[1] = e.getRawY();
                        if (Math.abs(e.getRawX() - touch[2]) > DRAG_SLOP
                                || Math.abs(e.getRawY() - touch[3]) > DRAG_SLOP) moved[0] = true;
                        int[] c = contentSize();
                        lp.gravity = Gravity.TOP | Gravity.START;
                        // Margins are clamped so the whole tab stays inside the content area.
                        lp.leftMargin += (int) dx;
                        lp.topMargin += (int) dy;
                        if (lp.leftMargin < 0) lp.leftMargin = 0;
                        if (lp.topMargin < 0) lp.topMargin = 0;
                        int maxX = Math.max(0, c[0] - lp.width);
                        int maxY = Math.max(0, c[1] - lp.height);
                        if (lp.leftMargin > maxX) lp.leftMargin = maxX;
                        if (lp.topMargin > maxY) lp.topMargin = maxY;
                        fab.setLayoutParams(lp);
                        return true;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        int[] c = contentSize();
                        // The side is chosen by the tab centre against half the width. For width
                        // 1080, left 400 and tab width 108, the centre is 454, which is below 540,
                        // so the tab snaps left.
                        int cx = lp.leftMargin + lp.width / 2;
                        fabOnRight = cx >= c[0] / 2;
                        // 松手后吸附到最近的左右边
                        lp.gravity = Gravity.TOP | Gravity.START;
                        lp.leftMargin = fabOnRight ? Math.max(0, c[0] - lp.width) : 0;
                        int maxY = Math.max(0, c[1] - lp.height);
                        if (lp.topMargin < 0) lp.topMargin = 0;
                        if (lp.topMargin > maxY) lp.topMargin = maxY;
                        fab.setLayoutParams(lp);
                        applyFabSideStyle(fabOnRight);
                        positionMenuNearFab();
                        // The menu opens only on a genuine tap: ACTION_UP, no drag, and the menu
                        // was closed at touch-down. CANCEL still snaps the tab but never opens the
                        // menu.
                        if (!moved[0] && !wasOpen[0] && e.getActionMasked() == MotionEvent.ACTION_UP) toggleMenu();
                        return true;
                    }
                }
                return false;
            }
        });

        // 展开菜单：紧挨入口，竖向 = 上下排列（整齐统一、不伸到屏幕外）
        menuPanel = new LinearLayout(this);
        menuPanel.setOrientation(LinearLayout.VERTICAL);
        menuPanel.setVisibility(View.GONE);
        menuPanel.setPadding(dp(10), dp(8), dp(10), dp(8));
        applyMenuSideStyle(true);
        // 四项：跟随游戏 / 竖屏重启 / 横屏重启 / 退出游戏
        menuPanel.addView(menuBtn("跟随游戏", new View.OnClickListener() {
            @Override public void onClick(View v) { setOrientAuto(); closeMenu(); }
        }));
        menuPanel.addView(menuBtn("竖屏重启", new View.OnClickListener() {
            @Override public void onClick(View v) { setPortraitRestart(); closeMenu(); }
        }));
        menuPanel.addView(menuBtn("横屏重启", new View.OnClickListener() {
            @Override public void onClick(View v) { setLandscapeRestart(); closeMenu(); }
        }));
        menuPanel.addView(menuBtn("退出游戏", new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        }));

        FrameLayout.LayoutParams menuLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        menuLp.gravity = Gravity.TOP | Gravity.START;
        root.addView(menuPanel, menuLp);

        // 用一个全屏透明层：菜单展开时显示，点它 → 收起菜单。
        dismissOverlay = new View(this);
        dismissOverlay.setBackgroundColor(Color.TRANSPARENT);
        dismissOverlay.setVisibility(View.GONE);
        dismissOverlay.setClickable(true);
        dismissOverlay.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { closeMenu(); }
        });
        // Inserted at index 1, just above the WebView. The stack becomes web, overlay, tab, menu,
        // so the overlay blocks game touches but stays under the controls.
        root.addView(dismissOverlay, 1, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    // 入口标签样式：贴右侧时左侧圆角，贴左侧时右侧圆角
    private void applyFabSideStyle(boolean right) {
        if (fab == null) return;
        // Radii pairs run top-left, top-right, bottom-right, bottom-left. The right-side style
        // rounds only the left corners, so the square edge meets the screen edge.
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xB3000000);
        float r = dp(10);
        if (right) {
            // 贴右侧：左上/左下圆角，直角贴右边
            bg.setCornerRadii(new float[]{r, r, 0, 0, 0, 0, r, r});
        } else {
            // 贴左侧：右上/右下圆角，直角贴左边
            bg.setCornerRadii(new float[]{0, 0, r, r, r, r, 0, 0});
        }
        fab.setBackground(bg);
    }

    // 菜单面板样式：紧挨入口。靠右侧→圆角朝左侧，靠左侧→圆角朝右侧
    private void applyMenuSideStyle(boolean right) {
        if (menuPanel == null) return;
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xE6121212);
        float r = dp(12);
        if (right) {
            // Same corner layout as the tab, so the panel's rounded side faces away from the
            // screen edge the tab is on.
            bg.setCornerRadii(new float[]{r, r, 0, 0, 0, 0, r, r});
        } else {
            bg.setCornerRadii(new float[]{0, 0, r, r, r, r, 0, 0});
        }
        menuPanel.setBackground(bg);
    }

    // 把菜单定位到 FAB 旁
    private void positionMenuNearFab() {
        if (fab == null || menuPanel == null) return;
        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) fab.getLayoutParams();
        FrameLayout.LayoutParams mlp = (FrameLayout.LayoutParams) menuPanel.getLayoutParams();
        mlp.gravity = Gravity.TOP | Gravity.START;
        applyMenuSideStyle(fabOnRight);
        // 测量后定位：菜单紧挨入口，在 fab 旁边展开
        menuPanel.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int mw = menuPanel.getMeasuredWidth(), mh = menuPanel.getMeasuredHeight();
        int gap = dp(4);
        if (fabOnRight) {
            // fab 贴右边 → 菜单在 fab 左侧
            mlp.leftMargin = Math.max(0, flp.leftMargin - mw - gap);
        } else {
            // fab 贴左边 → 菜单在 fab 右侧
            mlp.leftMargin = flp.leftMargin + flp.width + gap;
        }
        mlp.topMargin = flp.topMargin;
        int[] cs = contentSize();
        // If the panel would extend past the bottom, it is shifted up to end at the bottom, but
        // never above 0.
        if (mlp.topMargin + mh > cs[1]) mlp.topMargin = Math.max(0, cs[1] - mh);
        menuPanel.setLayoutParams(mlp);
    }

    private TextView menuBtn(String text, View.OnClickListener l) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextColor(Color.WHITE);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        t.setPadding(dp(12), dp(10), dp(12), dp(10));
        t.setOnClickListener(l);
        return t;
    }

    /**
     * When opening, the menu is positioned first. Then overlay, panel and tab are brought to front
     * in that order, leaving the tab topmost and the panel above the overlay.
     */
    private void toggleMenu() { if (menuOpen) closeMenu(); else { menuOpen = true; positionMenuNearFab(); if (dismissOverlay != null) { dismissOverlay.setVisibility(View.VISIBLE); dismissOverlay.bringToFront(); } if (menuPanel != null) { menuPanel.setVisibility(View.VISIBLE); menuPanel.bringToFront(); } if (fab != null) fab.bringToFront(); } }
    /**
     * Idempotent, so it is safe to call on every touch-down of the tab.
     */
    private void closeMenu() { menuOpen = false; if (menuPanel != null) menuPanel.setVisibility(View.GONE); if (dismissOverlay != null) dismissOverlay.setVisibility(View.GONE); }

    /**
     * Auto mode unlocks without reloading. The probe burst instead lets the running page request
     * its orientation again.
     */
    private void setOrientAuto() {
        orientMode = ORIENT_AUTO; saveOrientPref(orientMode); applyOrientLock();
        applyImmersive(); relayoutWeb();
        scheduleOrientProbe(); scheduleResnapFab();
    }

    /**
     * The page is reloaded so the game starts fresh under the new orientation.
     */
    private void setPortraitRestart() {
        orientMode = ORIENT_PORTRAIT; saveOrientPref(orientMode); applyOrientLock();
        applyImmersive(); relayoutWeb(); scheduleResnapFab(); reloadGamePage();
    }

    private void setLandscapeRestart() {
        orientMode = ORIENT_LANDSCAPE; saveOrientPref(orientMode); applyOrientLock();
        applyImmersive(); relayoutWeb(); scheduleResnapFab(); reloadGamePage();
    }

    private void applyOrientLock() {
        if (orientMode == ORIENT_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (orientMode == ORIENT_LANDSCAPE) {
            // Sensor landscape allows both landscape directions, while the portrait lock is a
            // single fixed orientation.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * Falls back to the WebView's current URL when playUrl is empty. The load is posted so it runs
     * after the current orientation change and menu handling finish.
     */
    private void reloadGamePage() {
        if (web == null) return;
        String u = playUrl;
        if (u == null || u.length() == 0) {
            try { u = web.getUrl(); } catch (Throwable ignored) {}
        }
        if (u == null || u.length() == 0) return;
        final String load = u;
        web.post(new Runnable() { @Override public void run() {
            try { web.loadUrl(load); } catch (Throwable ignored) {}
        }});
    }

    private int loadOrientPref() {
        // Without a game id there is no key, so the mode is always auto.
        if (gameId == null || gameId.length() == 0) return ORIENT_AUTO;
        try {
            SharedPreferences sp = getSharedPreferences(PREF_ORIENT, Context.MODE_PRIVATE);
            int v = sp.getInt(gameId, ORIENT_AUTO);
            // Any stored value other than 1 or 2 is treated as auto.
            if (v == ORIENT_PORTRAIT || v == ORIENT_LANDSCAPE) return v;
        } catch (Throwable ignored) {}
        return ORIENT_AUTO;
    }

    private void saveOrientPref(int mode) {
        if (gameId == null || gameId.length() == 0) return;
        try {
            // apply() writes asynchronously, so the call does not block the UI thread.
            getSharedPreferences(PREF_ORIENT, Context.MODE_PRIVATE).edit()
                    .putInt(gameId, mode).apply();
        } catch (Throwable ignored) {}
    }

    // 游戏脚本请求横竖屏时真正改系统旋转（仅「跟随游戏」模式生效）
    private void applyGameOrient(String lockStr) {
        // Checked here on the calling thread and again on the UI thread, because the mode or
        // finishing state can change in between.
        if (orientMode != ORIENT_AUTO || isFinishing() || lockStr == null) return;
        final int want;
        // Matching is by substring, with "land" tested first. "landscape-primary" maps to sensor
        // landscape, "portrait-primary" to portrait, and "any", "unlock" or "auto" to unspecified.
        // A value such as "natural" matches nothing and is ignored.
        String s = lockStr.toLowerCase();
        if (s.contains("land")) want = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        else if (s.contains("port")) want = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        else if (s.contains("any") || s.contains("unlock") || s.contains("auto"))
            want = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        else return;
        runOnUiThread(new Runnable() { @Override public void run() {
            if (orientMode != ORIENT_AUTO || isFinishing()) return;
            try {
                // Repeated probe reports of the same orientation are skipped, avoiding redundant
                // relayouts and resnaps.
                if (getRequestedOrientation() != want) {
                    setRequestedOrientation(want);
                    applyImmersive();
                    relayoutWeb();
                    scheduleResnapFab();
                }
            } catch (Throwable ignored) {}
        }});
    }

    /**
     * Resets the WebView to match parent and forces layout. The posted 100 ms reinjection lets the
     * page's resize event see the new size.
     */
    private void relayoutWeb() {
        if (web == null) return;
        try {
            ViewGroup.LayoutParams wlp = web.getLayoutParams();
            if (wlp != null) {
                wlp.width = ViewGroup.LayoutParams.MATCH_PARENT; wlp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                web.setLayoutParams(wlp);
            }
            web.requestLayout();
            web.invalidate();
        } catch (Throwable ignored) {}
        if (root != null) root.postDelayed(new Runnable() {
            @Override public void run() {
                if (web != null) { injectFillScreen(web); injectOrientBridge(web); }
            }
        }, 100);
    }

    /**
     * Cancels pending probes, then probes at 400, 1200 and 2800 ms to catch games that create
     * their canvas late. Each probe does nothing unless the mode is still auto.
     */
    private void scheduleOrientProbe() {
        if (root == null) return;
        root.removeCallbacks(detectOrientRunnable);
        root.postDelayed(detectOrientRunnable, 400);
        root.postDelayed(detectOrientRunnable, 1200);
        root.postDelayed(detectOrientRunnable, 2800);
    }

    /**
     * Resnaps now and again at 80, 200 and 450 ms, because root's size can settle over several
     * frames after a rotation.
     */
    private void scheduleResnapFab() {
        if (root == null) return;
        root.removeCallbacks(resnapFabRunnable);
        root.post(resnapFabRunnable);
        root.postDelayed(resnapFabRunnable, 80);
        root.postDelayed(resnapFabRunnable, 200);
        root.postDelayed(resnapFabRunnable, 450);
    }

    // 旋转/配置变化后把 FAB 重新吸附到原来那一边
    private void resnapFabAfterRotate() {
        if (fab == null || root == null) return;
        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) fab.getLayoutParams();
        if (flp == null) return;
        int[] c = contentSize();
        // Uses the layout size, then the measured view size, then the default dp size, so width
        // and height are always positive.
        int fw = flp.width > 0 ? flp.width : fab.getWidth();
        int fh = flp.height > 0 ? flp.height : fab.getHeight();
        if (fw <= 0) fw = dp(36);
        if (fh <= 0) fh = dp(44);
        flp.width = fw; flp.height = fh;
        flp.gravity = Gravity.TOP | Gravity.START;
        // Keeps the remembered side and re-anchors x to the new content width.
        flp.leftMargin = fabOnRight ? Math.max(0, c[0] - fw) : 0;
        int maxY = Math.max(0, c[1] - fh);
        // A top margin past the new limit moves to the middle of the range. For height 1080 with a
        // 132 px tab, maxY is 948, so an old top of 1500 becomes 474. Margins already in range are
        // unchanged.
        if (flp.topMargin > maxY) flp.topMargin = maxY / 2;
        if (flp.topMargin < 0) flp.topMargin = 0;
        if (flp.topMargin > maxY) flp.topMargin = maxY;
        fab.setLayoutParams(flp);
        applyFabSideStyle(fabOnRight);
        fab.bringToFront();
        fab.setVisibility(View.VISIBLE);
        positionMenuNearFab();
        if (menuPanel != null && menuOpen) menuPanel.bringToFront();
    }

    // 用 root 尺寸，取不到时退回屏幕尺寸
    private int[] contentSize() {
        // Before the first layout, or when root is null, the size is zero, so display metrics are
        // used instead.
        int w = root != null ? root.getWidth() : 0;
        int h = root != null ? root.getHeight() : 0;
        if (w <= 0 || h <= 0) {
            w = getResources().getDisplayMetrics().widthPixels;
            h = getResources().getDisplayMetrics().heightPixels;
        }
        return new int[]{w, h};
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Runs only when the activity handles the change itself instead of being recreated, and
        // repeats the same relayout and resnap steps.
        super.onConfigurationChanged(newConfig);
        applyImmersive();
        relayoutWeb();
        scheduleResnapFab();
    }

    // 游戏请求横竖屏；lock(portrait/landscape/any/auto/unlock)
    private final class OrientBridge {
        /**
         * Bridge methods run on a WebView background thread, which is why applyGameOrient switches
         * to the UI thread. unlock is passed as "auto", which maps to unspecified.
         */
        @JavascriptInterface public void lock(String o) { applyGameOrient(o); }
        @JavascriptInterface public void unlock() { applyGameOrient("auto"); }
    }

    /**
     * A shared instance so scheduleOrientProbe and onDestroy can cancel pending probes by
     * reference.
     */
    private final Runnable detectOrientRunnable = new Runnable() {
        @Override public void run() {
            if (web != null && orientMode == ORIENT_AUTO) injectOrientProbe(web);
        }
    };

    private void injectOrientBridge(WebView v) {
        if (v == null) return;
        try {
            // The window flag stops repeated injections on the same document from wrapping twice.
            // Each known lock API is wrapped to report its argument through L and then call the
            // original. A failing screen.orientation.lock is turned into a resolved promise.
            evalJs(v,
                    "(function(){try{if(window.__renvorioOrientHooked)return;window.__renvorioOrientHooked=1;"
                    + "function L(o){try{if(window.RenvorioOrient&&RenvorioOrient.lock)RenvorioOrient.lock(String(o||''));}catch(e){}}"
                    + "try{if(screen&&screen.orientation&&screen.orientation.lock){"
                    + "var _lk=screen.orientation.lock.bind(screen.orientation);"
                    + "screen.orientation.lock=function(o){L(o);try{return _lk(o);}catch(e){return Promise.resolve();}};"
                    + "}}catch(e){}"
                    + "try{if(screen&&screen.lockOrientation){"
                    + "var _lo=screen.lockOrientation.bind(screen);"
                    + "screen.lockOrientation=function(o){L(o);return _lo(o);};"
                    + "}}catch(e){}"
                    + "try{if(screen&&screen.mozLockOrientation){"
                    + "var _mz=screen.mozLockOrientation.bind(screen);"
                    + "screen.mozLockOrientation=function(o){L(o);return _mz(o);};"
                    + "}}catch(e){}"
                    + "try{var w=window;if(w.plus&&w.plus.screen&&w.plus.screen.lockOrientation){"
                    + "var _pl=w.plus.screen.lockOrientation.bind(w.plus.screen);"
                    + "w.plus.screen.lockOrientation=function(o){L(o);return _pl(o);};"
                    + "}}catch(e){}"
                    + "}catch(e){}})();");
        } catch (Throwable ignored) {}
    }

    // 探测 meta 声明或 canvas/容器比例推断横竖屏
    private void injectOrientProbe(WebView v) {
        if (v == null || orientMode != ORIENT_AUTO) return;
        try {
            // Order of checks: an orientation meta tag wins. Then the first matching canvas counts
            // if one side exceeds the other by more than 1.12x, then a known container by 1.2x.
            // Near-square shapes report nothing. For a 1280x720 canvas, 1280 > 806.4, so it
            // reports landscape.
            evalJs(v,
                    "(function(){try{"
                    + "function L(o){try{if(window.RenvorioOrient&&RenvorioOrient.lock)RenvorioOrient.lock(String(o||''));}catch(e){}}"
                    + "var meta=document.querySelector('meta[name=screen-orientation],meta[name=x5-orientation],meta[name=orientation]');"
                    + "if(meta&&meta.content){L(meta.content);return;}"
                    + "var c=document.querySelector('canvas')||document.querySelector('#GameCanvas')||document.querySelector('#canvas')||document.querySelector('.game-canvas');"
                    + "if(c){var w=c.width||c.clientWidth||0,h=c.height||c.clientHeight||0;"
                    + "if(w>0&&h>0){if(w>h*1.12){L('landscape');return;}if(h>w*1.12){L('portrait');return;}}}"
                    + "var g=document.querySelector('#GameDiv,#Cocos2dGameContainer,#unity-canvas,body > div');"
                    + "if(g){var gw=g.clientWidth||0,gh=g.clientHeight||0;"
                    + "if(gw>0&&gh>0){if(gw>gh*1.2){L('landscape');return;}if(gh>gw*1.2){L('portrait');return;}}}"
                    + "}catch(e){}})();");
        } catch (Throwable ignored) {}
    }

    private void injectFillScreen(WebView v) {
        if (v == null) return;
        try {
            // Forces a non-scalable viewport covering cutouts and 100% sizes with hidden overflow
            // on the root, body and known game containers. It then fires resize so the engine
            // recomputes its canvas.
            evalJs(v,
                    "(function(){try{"
                    + "var m=document.querySelector('meta[name=viewport]');"
                    + "if(!m){m=document.createElement('meta');m.name='viewport';document.head.appendChild(m);}"
                    + "m.content='width=device-width,initial-scale=1,maximum-scale=1,user-scalable=no,viewport-fit=cover';"
                    + "document.documentElement.style.width='100%';document.documentElement.style.height='100%';"
                    + "document.documentElement.style.margin='0';document.documentElement.style.padding='0';"
                    + "document.documentElement.style.overflow='hidden';"
                    + "if(document.body){document.body.style.width='100%';document.body.style.height='100%';"
                    + "document.body.style.margin='0';document.body.style.padding='0';document.body.style.overflow='hidden';}"
                    + "var ids=['GameDiv','Cocos2dGameContainer','Cocos3dGameContainer','unity-container','game','app'];"
                    + "for(var i=0;i<ids.length;i++){var el=document.getElementById(ids[i]);if(el){el.style.width='100%';el.style.height='100%';el.style.margin='0';}}"
                    + "window.dispatchEvent(new Event('resize'));"
                    + "}catch(e){}})();");
        } catch (Throwable ignored) {}
    }

    private void evalJs(WebView v, String js) {
        if (v == null || js == null) return;
        try {
            // A null callback means the script's result is discarded.
            v.evaluateJavascript(js, null);
        } catch (Throwable ignored) {}
    }

    private void applyImmersive() {
        try {
            View decor = getWindow().getDecorView();
            // Sticky immersive flags are cleared when system bars reappear, so they are reapplied
            // on focus, resume and configuration changes.
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } catch (Throwable ignored) {}
    }

    private int dp(int v) {
        // Rounded to the nearest pixel. At density 2.75, 36 becomes 99.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Restores hidden bars after focus returns, such as when a dialog or the notification
        // shade closes.
        if (hasFocus) applyImmersive();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses this WebView's page processing while the activity is in the background. onResume
        // reverses it.
        try { if (web != null) web.onPause(); } catch (Throwable ignored) {}
    }

    @Override
    protected void onResume() {
        super.onResume();
        applyImmersive();
        try { if (web != null) web.onResume(); } catch (Throwable ignored) {}
    }

    @Override
    public void onBackPressed() {
        // Back closes an open menu first. Only a second press exits.
        if (menuOpen) { closeMenu(); return; }
        // 原生返回键：直接退出游戏
        finish();
    }

    @Override
    protected void onDestroy() {
        try {
            if (root != null) {
                // Pending resnap and probe runnables are removed before the WebView is torn down.
                root.removeCallbacks(resnapFabRunnable);
                root.removeCallbacks(detectOrientRunnable);
            }
            if (web != null) {
                try { web.stopLoading(); } catch (Throwable ignored) {}
                // Loading a blank page stops the game's scripts. The clients are then cleared and
                // the view detached so that destroy runs on an unattached view.
                try { web.loadUrl("about:blank"); } catch (Throwable ignored) {}
                try { web.clearHistory(); } catch (Throwable ignored) {}
                web.setWebChromeClient(null);
                web.setWebViewClient(null);
                if (web.getParent() instanceof ViewGroup) {
                    ((ViewGroup) web.getParent()).removeView(web);
                }
                web.destroy();
                web = null;
            }
        } catch (Throwable ignored) {
        }
        super.onDestroy();
    }
}
