/*
 * Adds a draggable floating capsule button to game activities of two host kinds: j2me, whose class
 * name contains MicroActivity, and mrp, whose class name contains EmulatorActivity. The button
 * opens a dialog menu. installLifecycle registers one app-wide callback; on each resume of a host
 * it calls attach, which posts tryAttach to the main thread, and tryAttach builds the button with
 * buildAndAdd. Delayed forceReattach calls then remove the button and build it again. The button's
 * side and vertical offset live in a private preferences file that the snap, clamp and touch code
 * all share. sBtn, sHost and the ATTACHING flag track the one current button. Menu actions reach
 * the game engines only through reflection on class and field names, write j2me profile and shader
 * files, or hand off to the hall activity when leaving.
 */
package com.renvorio.mrp;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicBoolean;

public final class RenvorioFloatMenuHelper {

    public static final String VERSION = "1073";

    /**
     * View id given to the button container. It is also reused as the decor-view tag key that
     * marks an installed back guard. Every method here finds the button with findViewById(BTN_ID).
     */
    private static final int BTN_ID = 1279613002;
    /**
     * Preferences file for the button position. KEY_Y stores the top margin in pixels, and
     * KEY_RIGHT stores whether the button docks to the right edge (default true).
     */
    private static final String PREF  = "renvorio_float_btn6";
    private static final String KEY_Y     = "y";
    private static final String KEY_RIGHT = "right";

    /**
     * Set while tryAttach is building a button, so overlapping attaches back off. tryAttach clears
     * it on its build paths, and forceReattach and returnToHall reset it directly.
     */
    private static final AtomicBoolean ATTACHING = new AtomicBoolean(false);
    /**
     * Makes installLifecycle register its callback only once per process. It is reset to false
     * only when registration throws.
     */
    private static final AtomicBoolean LIFECYCLE_INSTALLED = new AtomicBoolean(false);

    /**
     * The last button built or confirmed by tryAttach, and the activity it was attached to. They
     * are weak references, so a finished activity and its views can still be collected.
     * purgeOrphans compares them with the current activity to remove leftovers.
     */
    private static WeakReference<View>     sBtn;
    private static WeakReference<Activity> sHost;

    private RenvorioFloatMenuHelper() {}

    // ---- 宿主识别 ----
    /** j2me 宿主：类名含 MicroActivity */
    public static boolean isJarHost(android.app.Activity a) {
        // Matching is a substring test on the runtime class name, so any class whose name contains
        // MicroActivity counts. A null activity yields false.
        if (a == null) return false;
        String cn = a.getClass().getName();
        return cn != null && cn.contains("MicroActivity");
    }

    public static boolean isMrpHost(android.app.Activity a) {
        // Same substring rule as isJarHost, but for EmulatorActivity. Callers that branch on host
        // kind test isJarHost first.
        if (a == null) return false;
        String cn = a.getClass().getName();
        return cn != null && cn.contains("EmulatorActivity");
    }

    /** 入口钩子用：Ralnorio=EmulatorActivity，j2me=MicroActivity */
    public static boolean isGameHost(android.app.Activity a) {
        return isJarHost(a) || isMrpHost(a);
    }

    // ─── 横屏时 handle 固定右上角 / 手机保持中部 ─────────
    /** 横屏：立即 handle 定位到右上角，并延迟补几次（等 decor 尺寸稳定） */
    public static void snapTopRight(final android.app.Activity activity){
        // The immediate snap may run before the decor view is laid out, in which case screenSize
        // falls back to display sizes. Five retries therefore follow, from 80 to 1200 ms. Each
        // retry rechecks the orientation and does nothing if the device is no longer landscape.
        snapTopRightNow(activity);
        scheduleLandSnapRetries(activity, true);
    }

    /** 竖屏：把 handle 归回右侧中部 */
    public static void snapMidRight(final android.app.Activity activity){
        // The retries here run with land=false, so each one snaps only while the activity is still
        // portrait.
        snapMidRightNow(activity);
        scheduleLandSnapRetries(activity, false);
    }

    /**
     * Saves the top-right position to preferences before touching the view, so a button built
     * later also starts there. Example at density 2 on a 1080-pixel-wide decor with the collapsed
     * 56-pixel width: margin 8, leftMargin = max(8, 1080-56-8) = 1016, topMargin 8. Gravity is
     * forced to START|TOP because the margins are absolute offsets from the top-left corner.
     */
    private static void snapTopRightNow(android.app.Activity activity){
        if(activity==null) return;
        try{
            android.content.res.Resources res=activity.getResources();
            float density=res.getDisplayMetrics().density;
            final int margin=(int)(4*density);
            int[] ss=screenSize(activity);
            int screenW=ss[0];
            android.content.SharedPreferences sp=activity.getSharedPreferences(PREF,Context.MODE_PRIVATE);
            sp.edit().putBoolean(KEY_RIGHT,true).putInt(KEY_Y,margin).apply();
            android.view.View btn=activity.findViewById(BTN_ID);
            if(btn==null) return;
            android.view.ViewGroup.LayoutParams lp=btn.getLayoutParams();
            if(!(lp instanceof android.widget.FrameLayout.LayoutParams)) return;
            android.widget.FrameLayout.LayoutParams flp=(android.widget.FrameLayout.LayoutParams)lp;
            // Uses an explicit layout width first, then the measured width, then the collapsed 28
            // dp size when neither is known yet.
            int w=(flp.width>0)?flp.width:btn.getWidth();
            if(w<=0) w=(int)(28*density);
            flp.gravity=Gravity.START|Gravity.TOP;
            flp.leftMargin=Math.max(margin, screenW-w-margin);
            flp.topMargin=margin;
            btn.setLayoutParams(flp);
            btn.bringToFront();
        }catch(Throwable ignored){}
    }

    /**
     * Centers the button vertically on the right edge. Example at density 2 with an unmeasured
     * button (56x72) on a 1080x1920 decor: ty = max(8, (1920-72)/2) = 924, and leftMargin =
     * 1080-56-8 = 1016. Unlike snapTopRightNow, the position is saved even when no button exists
     * yet.
     */
    private static void snapMidRightNow(android.app.Activity activity){
        if(activity==null) return;
        try{
            android.content.res.Resources res=activity.getResources();
            float density=res.getDisplayMetrics().density;
            final int margin=(int)(4*density);
            int[] ss=screenSize(activity);
            int screenW=ss[0];
            int screenH=ss[1];
            View btn=activity.findViewById(BTN_ID);
            int w=(int)(28*density);
            int h=(int)(36*density);
            if(btn!=null){
                android.view.ViewGroup.LayoutParams lp=btn.getLayoutParams();
                if(lp!=null){
                    if(lp.width>0) w=lp.width; else if(btn.getWidth()>0) w=btn.getWidth();
                    if(lp.height>0) h=lp.height; else if(btn.getHeight()>0) h=btn.getHeight();
                }
            }
            // Math.max keeps the button below the top margin when the screen is shorter than the
            // button.
            int ty=Math.max(margin,(screenH-h)/2);
            activity.getSharedPreferences(PREF,Context.MODE_PRIVATE).edit().putBoolean(KEY_RIGHT,true).putInt(KEY_Y,ty).apply();
            if(btn==null||!(btn.getLayoutParams() instanceof android.widget.FrameLayout.LayoutParams)) return;
            android.widget.FrameLayout.LayoutParams flp=(android.widget.FrameLayout.LayoutParams)btn.getLayoutParams();
            flp.gravity=Gravity.START|Gravity.TOP;
            flp.leftMargin=Math.max(margin, screenW-w-margin);
            flp.topMargin=ty;
            btn.setLayoutParams(flp);
            btn.bringToFront();
        }catch(Throwable ignored){}
    }

    /**
     * Posts one runnable per delay. They hold the activity and are never cancelled, so each one
     * checks isFinishing and isDestroyed itself. If snapTopRight and snapMidRight are called close
     * together, both sets stay pending, but the orientation test means only the matching set acts.
     */
    private static void scheduleLandSnapRetries(final android.app.Activity activity, final boolean land){
        if(activity==null) return;
        android.os.Handler h=new android.os.Handler(android.os.Looper.getMainLooper());
        long[] delays={80,200,450,800,1200};
        for(final long d:delays){
            h.postDelayed(new Runnable(){
                public void run(){
                    try{
                        if(activity.isFinishing()) return;
                        if(activity.isDestroyed()) return;
                        boolean isLand=RenvorioPadStore.isLandscape(activity);
                        if(land){
                            if(isLand) snapTopRightNow(activity);
                        }else{
                            if(!isLand) snapMidRightNow(activity);
                        }
                    }catch(Throwable ignored){}
                }
            }, d);
        }
    }

    // ─── 返回键拦截（仅 Jar 宿主） ────────────────────
    /** 包一层 Window.Callback，把 Back/Menu 键事件吞掉，其余回调转发给原 Callback */
    public static void installJarBackGuard(final android.app.Activity activity) {
        // Only j2me hosts are wrapped. Replacing the window callback with a dynamic proxy lets
        // every Window.Callback method pass through to the original while key dispatch is
        // intercepted.
        if (!isJarHost(activity)) return;
        try {
            final Window w = activity.getWindow();
            if (w == null) return;
            View decor = w.getDecorView();
            // The decor tag, set at the end of a successful install, stops the proxy from being
            // wrapped in another proxy on every resume.
            if (decor.getTag(BTN_ID) != null) return; // 已装
            final Window.Callback original = w.getCallback();
            Window.Callback proxy = (Window.Callback) Proxy.newProxyInstance(
                    Window.Callback.class.getClassLoader(),
                    new Class<?>[]{Window.Callback.class},
                    new InvocationHandler() {
                        @Override public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            String name = method.getName();
                            // Both key-down and key-up events of Back and Menu are consumed;
                            // returning TRUE means handled. Neither the activity nor the original
                            // callback sees them.
                            if ("dispatchKeyEvent".equals(name) && args != null && args.length == 1 && args[0] instanceof KeyEvent) {
                                KeyEvent ev = (KeyEvent) args[0];
                                int kc = ev.getKeyCode();
                                if (kc == KeyEvent.KEYCODE_BACK || kc == KeyEvent.KEYCODE_MENU) {
                                    return Boolean.TRUE;
                                }
                            }
                            // 菜单相关回调照常转发给原 Callback
                            // With no original callback, boolean methods report false (not
                            // handled) and all others return null, which void methods ignore.
                            if (original == null) {
                                return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                            }
                            // Unwrapping InvocationTargetException rethrows the original
                            // callback's own exception, so the window sees the same exception it
                            // would get without the proxy.
                            try {
                                return method.invoke(original, args);
                            } catch (java.lang.reflect.InvocationTargetException ite) {
                                Throwable t = ite.getCause();
                                if (t != null) throw t;
                                throw ite;
                            }
                        }
                    });
            // The tag is written only after setCallback succeeds. If anything throws, the guard is
            // not marked and the next resume tries again.
            w.setCallback(proxy);
            decor.setTag(BTN_ID, "renvorio_back_guard");
        } catch (Throwable t) {
            android.util.Log.w("RenvorioFloat", "backGuard: " + t.getMessage());
        }
    }

    // ---- Activity 生命周期钩子：只装一次 ----
    public static void installLifecycle(Context appCtx) {
        // Accepts any context and resolves the Application from it. compareAndSet means concurrent
        // or repeated calls register only one callback.
        if (appCtx == null) return;
        if (!LIFECYCLE_INSTALLED.compareAndSet(false, true)) return;
        try {
            // A non-Application context is narrowed through getApplicationContext. If that is not
            // an Application, the cast throws, the catch below clears the flag, and a later call
            // may try again.
            final Application app = (appCtx instanceof Application)
                    ? (Application) appCtx
                    : (Application) appCtx.getApplicationContext();
            if (app == null) return;
            app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override public void onActivityCreated(android.app.Activity a, Bundle b) {}
                @Override public void onActivityStarted(android.app.Activity a) {}
                // Runs for every activity in the app but acts only on the two host kinds. The
                // immediate attach is followed by delayed forceReattach calls that rebuild the
                // button on top of the decor: j2me gets two (180 and 600 ms), mrp gets three (120,
                // 400 and 900 ms).
                @Override public void onActivityResumed(final android.app.Activity activity) {
                    if (isJarHost(activity)) {
                        // The back guard goes in before the button on every j2me resume; the decor
                        // tag check inside makes repeat calls do nothing.
                        installJarBackGuard(activity);
                        attach(activity);
                        // bringToFront runs synchronously, while attach only posts its work. So
                        // this call acts on a button left from an earlier attach, if any; the new
                        // button is handled by the delayed reattaches.
                        bringToFront(activity);
                        scheduleReattach(activity, 180);
                        scheduleReattach(activity, 600);
                    } else if (isMrpHost(activity)) {
                        attach(activity);
                        bringToFront(activity);
                        scheduleReattach(activity, 120);
                        scheduleReattach(activity, 400);
                        scheduleReattach(activity, 900);
                    }
                    // ★ 游戏进入时：若已是横屏，立即沉浸 + 把圈定到右上角，并延迟再补两次。
                    if (isGameHost(activity) && com.renvorio.mrp.RenvorioPadStore.isLandscape(activity)) {
                        try {
                            com.renvorio.mrp.RenvorioPadHelper.applyFullscreen(activity);
                        } catch (Throwable ignored) {}
                        snapTopRight(activity);
                        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(new Runnable(){
                            public void run(){
                                try{
                                    com.renvorio.mrp.RenvorioPadHelper.applyFullscreen(activity);
                                    snapTopRightNow(activity);
                                }catch(Throwable ignored){}
                            }
                        }, 120);
                        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(new Runnable(){
                            public void run(){
                                try{
                                    com.renvorio.mrp.RenvorioPadHelper.applyFullscreen(activity);
                                    snapTopRightNow(activity);
                                }catch(Throwable ignored){}
                            }
                        }, 450);
                    }
                }
                @Override public void onActivityPaused(android.app.Activity a) {}
                @Override public void onActivityStopped(android.app.Activity a) {}
                @Override public void onActivitySaveInstanceState(android.app.Activity a, Bundle b) {}
                @Override public void onActivityDestroyed(android.app.Activity a) {}
            });
            android.util.Log.i("RenvorioFloat", "lifecycle installed");
        } catch (Throwable t) {
            // Clearing the flag lets a later call try registration again.
            LIFECYCLE_INSTALLED.set(false);
            android.util.Log.e("RenvorioFloat", "installLifecycle", t);
        }
    }

    /**
     * Always posts instead of calling tryAttach directly, so it can be called from any thread. The
     * work runs after the current main-thread message, such as the resume that triggered it.
     */
    public static void attach(final android.app.Activity activity) {
        if (activity == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() { tryAttach(activity, 0); }
        });
    }

    // —— 按钮是否还属于该 activity（id 命中或还挂在 decor 下）——
    private static boolean belongsTo(android.app.Activity activity, View btn) {
        // A button counts as owned if findViewById returns exactly it, or if its parent chain
        // reaches this activity's decor view. A detached button (null parent) or one inside
        // another window returns false.
        if (activity == null || btn == null) return false;
        if (activity.findViewById(BTN_ID) == btn) {
            return true;
        }
        // 否则沿父链查找 decor
        View decor = (activity.getWindow() != null) ? activity.getWindow().getDecorView() : null;
        View v = btn;
        while (v != null) {
            if (v == decor) return true;
            android.view.ViewParent p = v.getParent();
            v = (p instanceof View) ? (View) p : null;
        }
        return false;
    }

    /** 确保挂在该 activity 且可见，并把自己抬到视图层级最上（覆盖 EmulatorView） */
    public static void bringToFront(android.app.Activity activity) {
        // Does nothing when the activity has no button; it never creates one. In landscape the
        // saved top-right spot overrides the user's drag position. In portrait, clampBtn only
        // pulls an out-of-range button back.
        if (activity == null) return;
        try {
            View btn = activity.findViewById(BTN_ID);
            if (btn == null) return;
            // 横屏优先归位右上角；竖屏再夹到有效触摸区
            if (RenvorioPadStore.isLandscape(activity)) {
                snapTopRightNow(activity);
            } else {
                clampBtn(activity, btn);
            }
            btn.setVisibility(View.VISIBLE);
            btn.bringToFront();
            // 抬高 Z 序
            btn.setElevation(activity.getResources().getDisplayMetrics().density * 24);
            btn.setTranslationZ(activity.getResources().getDisplayMetrics().density * 24);
        } catch (Throwable ignored) {}
    }

    /** 强制重新 attach（忽略"同 activity 已挂"） */
    public static void forceReattach(final android.app.Activity activity) {
        // Removes the current button, if it has a ViewGroup parent, and builds a fresh one on top
        // of the decor. Resetting ATTACHING lets the rebuild go ahead even if the flag was left
        // set.
        if (activity == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                try {
                    if (activity.isFinishing()) return;
                    if (activity.isDestroyed()) return;
                    // 先清：移除可能已脱离的旧按钮
                    View old = activity.findViewById(BTN_ID);
                    if (old != null && old.getParent() instanceof ViewGroup) {
                        ((ViewGroup) old.getParent()).removeView(old);
                    }
                    sBtn = null;   // 清引用
                    ATTACHING.set(false);  // 放行重 attach
                    // With the old button gone, tryAttach finds none and moves on to purgeOrphans
                    // and buildAndAdd.
                    tryAttach(activity, 0);
                    bringToFront(activity);
                } catch (Throwable t) {
                    android.util.Log.e("RenvorioFloat", "forceReattach", t);
                }
            }
        });
    }

    /** 延迟重 attach */
    public static void scheduleReattach(final android.app.Activity activity, final long delay) {
        // Negative delays count as 0. The posted runnable calls forceReattach, which posts again,
        // so the real work runs one main-loop message after the delay.
        if (activity == null) return;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                try { forceReattach(activity); } catch (Throwable ignored) {}
            }
        }, delay < 0 ? 0 : delay);
    }

    // —— 拿当前屏幕宽高（decor 优先，横竖屏都稳）——
    public static int[] screenSize(android.app.Activity a) {
        // 优先用 decor view 的实际测量尺寸，横竖屏永远自适应
        try {
            // Tries three sources in order: the decor view's laid-out size (0 before first
            // layout), the default display size, then the resource display metrics. It returns
            // {0,0} only when every source throws.
            android.view.View decor = (a.getWindow() != null) ? a.getWindow().getDecorView() : null;
            if (decor != null) {
                int w = decor.getWidth();
                int h = decor.getHeight();
                if (w > 0 && h > 0) return new int[]{w, h};
            }
        } catch (Throwable ignored) {}
        // fallback：只有 decor 未就绪时才用 WindowManager
        try {
            Display d = a.getWindowManager().getDefaultDisplay();
            Point p = new Point();
            d.getSize(p);
            if (p.x > 0 && p.y > 0) return new int[]{p.x, p.y};
        } catch (Throwable ignored) {}
        // 兜底：getResources().getDisplayMetrics
        try {
            return new int[]{a.getResources().getDisplayMetrics().widthPixels,
                    a.getResources().getDisplayMetrics().heightPixels};
        } catch (Throwable ignored) {}
        return new int[]{0, 0};
    }

    /**
     * Leaves a valid position alone and fixes only out-of-range values. Example at density 2 on
     * 1080x1920, with a 56x72 button and KEY_RIGHT true: leftMargin 2000 exceeds 1080-56-8 = 1016,
     * so it becomes 1016; topMargin 1900 exceeds 1920-72-8 = 1840, so it becomes 1840. In portrait
     * the final top margin is written back as KEY_Y.
     */
    public static void clampBtn(android.app.Activity activity, View btn) {
        try {
            if (RenvorioPadStore.isLandscape(activity)) {
                // 横屏：右上角
                snapTopRightNow(activity);
                return;
            }
            android.view.ViewGroup.LayoutParams lp0 = btn.getLayoutParams();
            if (!(lp0 instanceof android.widget.FrameLayout.LayoutParams)) return;
            android.widget.FrameLayout.LayoutParams lp = (android.widget.FrameLayout.LayoutParams) lp0;
            android.content.res.Resources res = activity.getResources();
            float density = res.getDisplayMetrics().density;
            final int margin = (int)(4 * density);
            int[] ss = screenSize(activity);
            int screenW = ss[0];
            int screenH = ss[1];
            int w = (lp.width > 0) ? lp.width : btn.getWidth();
            int h = (lp.height > 0) ? lp.height : btn.getHeight();
            if (w <= 0) w = (int)(28 * density);
            if (h <= 0) h = (int)(36 * density);
            android.content.SharedPreferences sp = activity.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            boolean placeRight = sp.getBoolean(KEY_RIGHT, true);
            // 只有越界或未初始化时才夹边，不强行吸附
            if (lp.leftMargin < margin || lp.leftMargin > screenW - w - margin) {
                lp.leftMargin = placeRight ? Math.max(margin, screenW - w - margin) : margin;
            }
            if (lp.topMargin < margin) lp.topMargin = margin;
            // If the screen is shorter than the button plus two margins, ty is negative, and the
            // top margin falls back to margin.
            int ty = screenH - h - margin;
            if (lp.topMargin > ty) lp.topMargin = Math.max(margin, ty);
            btn.setLayoutParams(lp);
            // 持久化 y
            sp.edit().putInt(KEY_Y, lp.topMargin).apply();
        } catch (Throwable ignored) {}
    }

    /**
     * Main-thread step that either confirms an existing button or builds a new one. attempt counts
     * retries so that both retry paths eventually stop.
     */
    public static void tryAttach(final android.app.Activity activity, final int attempt) {
        try {
            if (activity.isFinishing()) return;
            if (activity.isDestroyed()) return;
            // 有且未脱离：直接确认可见并抬到最前，不强抢
            View now = activity.findViewById(BTN_ID);
            // An existing button that is still owned is kept, not rebuilt, which preserves its
            // position and listeners. Only its clamp, visibility and the weak references are
            // refreshed.
            if (now != null && now.getParent() != null && belongsTo(activity, now)) {
                clampBtn(activity, now);
                now.setVisibility(View.VISIBLE);
                now.bringToFront();
                sBtn = new WeakReference<View>(now);
                sHost = new WeakReference<android.app.Activity>(activity);
                return;
            }
            // If another attach holds the flag, this retries every 200 ms up to attempt 6. The
            // retry clears the flag itself before trying, so a holder that never released it
            // cannot block attaching for good.
            if (!ATTACHING.compareAndSet(false, true)) {
                if (attempt < 6) {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        public void run() { ATTACHING.set(false); tryAttach(activity, attempt + 1); }
                    }, 200);
                }
                return;
            }
            try {
                // Leftovers from earlier activities are removed first, so two views with the same
                // id are not left in the decor.
                purgeOrphans(activity);
                View btn = buildAndAdd(activity);
                // Up to attempt 8, a null result is retried after 350 ms. The flag is released
                // first so the retry can take it.
                if (btn == null && attempt < 8) {
                    ATTACHING.set(false);
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        public void run() { tryAttach(activity, attempt + 1); }
                    }, 350);
                    return;
                }
                if (btn != null) {
                    sBtn = new WeakReference<View>(btn);
                    sHost = new WeakReference<android.app.Activity>(activity);
                }
                // The pad helper is attached on this path whether or not a button was built,
                // including a null result on the final attempt.
                try { RenvorioPadHelper.attach(activity); } catch (Throwable ignored) {}
            } finally {
                ATTACHING.set(false);
            }
        } catch (Throwable t) {
            ATTACHING.set(false);
            android.util.Log.e("RenvorioFloat", "attach", t);
        }
    }

    // —— 清一切非当前 activity 的残留 ——
    private static void purgeOrphans(android.app.Activity activity) {
        // First removes every direct decor child carrying BTN_ID, scanning backward so removals do
        // not shift indexes still to be visited. Then it drops the remembered button if it is no
        // longer owned by this activity or was recorded for another one. Finally it forgets a
        // remembered host that is not this activity.
        try {
            android.view.ViewGroup decor = (android.view.ViewGroup) activity.getWindow().getDecorView();
            for (int i = decor.getChildCount() - 1; i >= 0; i--) {
                View c = decor.getChildAt(i);
                if (c != null && c.getId() == BTN_ID) {
                    decor.removeViewAt(i);
                }
            }
        } catch (Throwable ignored) {}
        View prev = (sBtn != null) ? sBtn.get() : null;
        android.app.Activity prevHost = (sHost != null) ? sHost.get() : null;
        // Both branches remove the button the same way. The second branch covers a button that
        // belongsTo accepts but whose recorded host is a different activity.
        if (prev != null && !belongsTo(activity, prev)) {
            try {
                ViewGroup p = (ViewGroup) prev.getParent();
                if (p != null) p.removeView(prev);
            } catch (Throwable ignored) {}
            sBtn = null;
        } else if (prev != null && prevHost != activity) {
            // 同 id 但不同 activity 的残留
            try {
                ViewGroup p = (ViewGroup) prev.getParent();
                if (p != null) p.removeView(prev);
            } catch (Throwable ignored) {}
            sBtn = null;
        }
        if (prevHost != null && prevHost != activity) {
            sHost = null;
        }
    }

    // ---- 毛玻璃渐变背景 ----
    public static GradientDrawable makeBg(float density, boolean pressed, boolean small) {
        // Returns a new drawable on every call, so each state change swaps in a fresh background
        // instead of changing a shared one. The corner radius is 14 dp collapsed and 20 dp
        // otherwise. The stroke is at least 1 pixel: 1.2 dp gives 1 px at density 1 and 3 px at
        // density 3.
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        // 整胶囊近似圆/胶囊形
        float r = small ? 14 * density : 20 * density;
        bg.setCornerRadius(r);
        if (pressed) {
            bg.setColors(new int[]{ 0xFF1565C0, 0xFF0D47A1 });
        } else {
            // 半透明毛玻璃（左上→右下渐变）
            bg.setColors(new int[]{ 0xF029B6F6, 0xE01579B7 });
        }
        bg.setOrientation(GradientDrawable.Orientation.TL_BR);
        // 浅色描边像玻璃边
        bg.setStroke(Math.max(1, (int)(1.2f * density)), 0x66FFFFFF);
        return bg;
    }

    /**
     * Builds the capsule view, places it from saved preferences, wires drag and tap handling, and
     * adds it straight to the window's decor view with FrameLayout params. Captured one-element
     * arrays (placeRight, dragging, p) act as mutable state for the anonymous listeners and
     * runnables.
     */
    private static View buildAndAdd(final android.app.Activity activity) {
        android.content.res.Resources res = activity.getResources();
        float density = res.getDisplayMetrics().density;
        final int margin = (int)(4 * density);
        // Initial placement uses display metrics rather than the decor size. The two posted
        // clampBtn calls at the end then correct it against screenSize.
        int sw = res.getDisplayMetrics().widthPixels;
        int sh = res.getDisplayMetrics().heightPixels;
        android.content.SharedPreferences sp = activity.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        final boolean[] placeRight = { sp.getBoolean(KEY_RIGHT, true) };

        // The expanded size, 86x40 dp, shows the icon plus text; the collapsed size, 28x36 dp,
        // shows only the icon. At density 2 these are 172x80 and 56x72 pixels.
        final int pressedW = (int)(86 * density);
        final int pressedH = (int)(40 * density);
        final int smallW   = (int)(28 * density);
        final int smallH   = (int)(36 * density);

        // 用纯代码构建「胶囊」：一个 LinearLayout 容器
        final LinearLayout container = new LinearLayout(activity);
        container.setId(BTN_ID);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.CENTER);
        container.setClickable(true);
        container.setFocusable(true);
        container.setElevation(16 * density);
        container.setTranslationZ(16 * density);

        // 左侧图标：用文字字符
        final TextView iconTv = new TextView(activity);
        iconTv.setText("乐"); // 乐 图标
        iconTv.setTextColor(Color.WHITE);
        iconTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        iconTv.setGravity(Gravity.CENTER);
        iconTv.setTypeface(Typeface.DEFAULT_BOLD);

        // 右侧文字区：菜单 + v版本号（竖排）
        final LinearLayout textWrap = new LinearLayout(activity);
        textWrap.setOrientation(LinearLayout.VERTICAL);
        textWrap.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        final TextView menuTv = new TextView(activity);
        menuTv.setText("菜单");
        menuTv.setTextColor(Color.WHITE);
        menuTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        menuTv.setTypeface(Typeface.DEFAULT_BOLD);
        menuTv.setIncludeFontPadding(false);
        final TextView verTv = new TextView(activity);
        verTv.setText("v1072");
        verTv.setTextColor(0xCCFFFFFF);
        verTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
        verTv.setIncludeFontPadding(false);
        textWrap.addView(menuTv);
        textWrap.addView(verTv);

        container.addView(iconTv);
        container.addView(textWrap);

        final FrameLayout.LayoutParams lp =
                new FrameLayout.LayoutParams(smallW, smallH);
        lp.gravity = Gravity.START | Gravity.TOP;
        // 恢复位置：横屏时强制右上；竖屏时跟随记忆或默认右侧
        boolean landInit = false;
        try { landInit = RenvorioPadStore.isLandscape(activity); } catch (Throwable ignored) {}
        // In landscape the button always starts top-right and the saved state is overwritten. In
        // portrait the saved KEY_Y is used, defaulting to 30% of the screen height (576 on a
        // 1920-pixel screen), with no clamp here.
        if (landInit) {
            placeRight[0] = true;
            lp.topMargin = margin;
            lp.leftMargin = Math.max(margin, sw - smallW - margin);
            sp.edit().putBoolean(KEY_RIGHT, true).putInt(KEY_Y, margin).apply();
        } else {
            lp.topMargin = sp.getInt(KEY_Y, Math.max(margin, (int)(sh * 0.3f)));
            // The portrait right-edge value is not limited here; the clampBtn calls posted at the
            // end pull any out-of-range value back.
            lp.leftMargin = placeRight[0] ? sw - smallW - margin : margin;
        }

        final Handler handler = new Handler(Looper.getMainLooper());
        // Shrinks the capsule to icon size and re-docks it to the remembered side using the
        // current decor width. The parent check turns a queued collapse into a no-op once the
        // button has been removed, for example by forceReattach.
        final Runnable collapse = new Runnable() { public void run() {
            if (container.getParent() == null) return;
            textWrap.setVisibility(View.GONE);
            // 收起：图标居中显示，显得干净
            iconTv.setPadding(0,0,0,0);
            container.setPadding((int)(4*density), (int)(4*density), (int)(4*density), (int)(4*density));
            container.setBackground(makeBg(density, false, true));
            lp.width = smallW; lp.height = smallH;
            int screenW = screenSize(activity)[0];
            lp.leftMargin = placeRight[0] ? Math.max(margin, screenW - smallW - margin) : margin;
            container.setLayoutParams(lp);
        }};
        // Mirror of collapse with the larger size. Docking to the right recomputes leftMargin, so
        // the capsule grows leftwards and stays on screen.
        final Runnable expand = new Runnable() { public void run() {
            if (container.getParent() == null) return;
            textWrap.setVisibility(View.VISIBLE);
            iconTv.setPadding(0,0,(int)(5*density),0);
            container.setPadding((int)(10*density), (int)(6*density), (int)(10*density), (int)(6*density));
            container.setBackground(makeBg(density, false, false));
            lp.width = pressedW; lp.height = pressedH;
            int screenW = screenSize(activity)[0];
            lp.leftMargin = placeRight[0] ? Math.max(margin, screenW - pressedW - margin) : margin;
            container.setLayoutParams(lp);
        }};

        textWrap.setVisibility(View.GONE);
        // 初始毛玻璃样式
        container.setPadding(margin, margin, margin, margin);
        container.setBackground(makeBg(density, false, true));

        // p[0..1] hold the last raw touch position, used for incremental moves; p[2..3] hold the
        // down position, used for the drag-slop test. Raw coordinates are used because the view
        // itself moves under the finger.
        final float[] p = new float[4];
        final boolean[] dragging = new boolean[]{false};
        // Moving more than 6 dp (12 px at density 2) on either axis from the down point makes the
        // gesture a drag and suppresses the tap.
        final int dragSlop = (int)(6 * density);

        View.OnTouchListener touch = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN: {
                        // Cancels a pending collapse, so a quick second touch keeps the capsule
                        // expanded.
                        handler.removeCallbacks(collapse);
                        p[0] = e.getRawX(); p[1] = e.getRawY();
                        p[2] = e.getRawX(); p[3] = e.getRawY();
                        dragging[0] = false;
                        expand.run();
                        container.setBackground(makeBg(density, true, false)); // pressed 色
                        container.bringToFront();
                        return true;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        // Deltas are taken from the previous event, not the down point, so each
                        // move adds only the new motion to the margins.
                        float dx = e.getRawX() - p[0], dy = e.getRawY() - p[1];
                        p[0] = e.getRawX(); p[1] = e.getRawY();
                        // 判定位移是否超过 slop
                        if (Math.abs(e.getRawX() - p[2]) > dragSlop
                         || Math.abs(e.getRawY() - p[3]) > dragSlop) {
                            dragging[0] = true;
                        }
                        int[] ss = screenSize(activity);
                        int sw = ss[0], sh = ss[1];
                        lp.leftMargin += (int)dx;
                        lp.topMargin += (int)dy;
                        // Clamping uses lp.width and lp.height, which hold the expanded size while
                        // the capsule is held. Example: on a 1080-wide screen with width 172 and
                        // margin 8, leftMargin is capped at 900.
                        if (lp.topMargin < margin) lp.topMargin = margin;
                        if (lp.topMargin > sh - lp.height - margin) lp.topMargin = Math.max(margin, sh - lp.height - margin);
                        if (lp.leftMargin < margin) lp.leftMargin = margin;
                        if (lp.leftMargin > sw - lp.width - margin) lp.leftMargin = Math.max(margin, sw - lp.width - margin);
                        container.setLayoutParams(lp);
                        return true;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        int[] ss = screenSize(activity);
                        // Docks to whichever half of the screen holds the capsule's center.
                        // Example: leftMargin 400 and width 172 on a 1080-wide screen put the
                        // center at 486, which is below 540, so the capsule docks left and the
                        // next collapse sets leftMargin to margin.
                        placeRight[0] = (lp.leftMargin + lp.width / 2f) >= ss[0] / 2f;
                        container.setBackground(makeBg(density, false, false));
                        // Position and side are saved on every release, tap or drag, so later
                        // builds and clampBtn start from them.
                        sp.edit().putInt(KEY_Y, lp.topMargin).putBoolean(KEY_RIGHT, placeRight[0]).apply();
                        handler.postDelayed(collapse, 180);
                        // 没拖动 → 当成点击，进入菜单
                        if (!dragging[0] && e.getActionMasked() == MotionEvent.ACTION_UP) {
                            expand.run();
                            openMenu(activity);
                            handler.postDelayed(collapse, 1200);
                        }
                        return true;
                    }
                }
                return false;
            }
        };
        container.setOnTouchListener(touch);

        ((ViewGroup)activity.getWindow().getDecorView()).addView(container, lp);
        // 添加后立刻 bringToFront 一次，保证尽快抬到最上（不用等下方 post）
        container.bringToFront();
        // 贴边归位：加一次 post + 再一次延时确认
        handler.post(new Runnable() { public void run() { clampBtn(activity, container); } });
        // A second clamp, 400 ms after the first, uses the decor size at that later time. Both
        // calls write the final portrait top margin back to KEY_Y.
        handler.postDelayed(new Runnable() { public void run() { clampBtn(activity, container); } }, 400);
        return container;
    }

    // ---------------- 菜单入口 ----------------
    public static void openMenu(android.app.Activity activity) {
        // Any exception while building the menu is logged and shown as a short toast rather than
        // thrown into the touch handler.
        try { showRetroMenu(activity); }
        catch (Throwable t) {
            android.util.Log.e("RenvorioFloat", "menu", t);
            android.widget.Toast.makeText(activity, "打开菜单失败", android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    // 统一外壳：渐变标题栏 + 内容
    private static Dialog buildShell(final android.app.Activity activity, String title, View content) {
        // Wraps the content in a rounded gradient frame with a title bar and sizes the dialog
        // window. Width is min(screen width - 48 dp, 300 dp): at density 2 on a 720-pixel screen,
        // min(624, 600) = 600. The transparent window background lets the rounded corners show.
        android.content.res.Resources res = activity.getResources();
        float density = res.getDisplayMetrics().density;
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable outer = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFF0A3A66, 0xFF002244});
        outer.setCornerRadius(10 * density);
        outer.setStroke((int)(2 * density), 0xFF4FC3F7);
        root.setBackground(outer);

        // 渐变标题栏
        TextView t = new TextView(activity);
        t.setText(title);
        t.setTextColor(Color.WHITE);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, (int)(12 * density), 0, (int)(10 * density));
        GradientDrawable titleBg = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFF1E88E5, 0xFF0D47A1});
        t.setBackground(titleBg);
        root.addView(t);

        // 内容
        root.addView(content);

        dialog.setContentView(root);
        Window w = dialog.getWindow();
        if (w != null) {
            w.setBackgroundDrawableResource(android.R.color.transparent);
            int targetW = Math.min(res.getDisplayMetrics().widthPixels - (int) (48 * density),
                    (int) (300 * density));
            w.setLayout(targetW, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        return dialog;
    }

    /**
     * The scroll area is fixed at 360 dp high whatever the item count. The dialog is created
     * before the rows because each row needs it in order to dismiss it before running its action.
     */
    private static void showRetroMenu(final android.app.Activity activity) {
        android.content.res.Resources res = activity.getResources();
        float density = res.getDisplayMetrics().density;

        ScrollView sv = new ScrollView(activity);
        LinearLayout scrollWrap = new LinearLayout(activity);
        scrollWrap.setOrientation(LinearLayout.VERTICAL);
        sv.addView(scrollWrap);
        sv.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, (int)(360 * density)));

        Dialog dialog = buildShell(activity, "乐匣菜单", sv);

        // The return row sits outside the item table, so it comes first in both host menus.
        scrollWrap.addView(menuRow(activity, dialog, "← 返回大厅", true, new Runnable() {
            public void run() { returnToHall(activity); }
        }));
        scrollWrap.addView(divider(activity, density));

        // Jar hosts get a shorter list. Zoom, toolbox and speed are offered to Ralnorio only, and
        // runMenuAction also ignores them for jar hosts.
        final boolean jarHost = isJarHost(activity);
        // Each entry is {label, action key}. runMenuAction dispatches on the key, so labels can
        // differ between hosts while keys stay the same.
        String[][] items;
        // The landscape row's wording is fixed when the menu opens; reopening after a toggle shows
        // the other wording.
        final boolean land = RenvorioPadStore.isLandscape(activity);
        if (jarHost) {
            // j2me 宿主菜单
            items = new String[][]{
                {"切换键盘", "padSwitch"},
                {land ? "切换竖屏游玩" : "横屏游玩", "padLand"},
                {"键盘透明", "padOpacity"},
                {"画面滤镜", "viewFilter"},
                {"屏幕与其他设置", "emuSet"},
                {"画面保存", "viewSave"},
                {"强制关闭", "forceExit"},
                {"退出运行", "exitRun"},
            };
        } else {
            items = new String[][]{
                {"切换键盘", "padSwitch"},
                {land ? "切换竖屏游玩" : "横屏游玩", "padLand"},
                {"键盘透明", "padOpacity"},
                {"画面滤镜", "viewFilter"},
                {"运行设置", "emuSet"},
                {"画面保存", "viewSave"},
                {"强制关闭", "forceExit"},
                {"画面缩放", "viewZoom"},
                {"工具宝箱", "toolBox"},
                {"运行调速", "setSpeed"},
                {"退出运行", "exitRun"},
            };
        }
        for (int i = 0; i < items.length; i++) {
            final String action = items[i][1];
            // Exit and keypad rows use the highlight style; the flag changes only colors, not
            // behavior.
            boolean highlight = "forceExit".equals(action) || "exitRun".equals(action)
                || "padSwitch".equals(action) || "padLand".equals(action);
            scrollWrap.addView(menuRow(activity, dialog, items[i][0], highlight, new Runnable() {
                public void run() { runMenuAction(activity, action); }
            }));
            if (i < items.length - 1) scrollWrap.addView(divider(activity, density));
        }

        // 关闭菜单后再次确保沉浸 + 圈
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
            // When the dialog closes in landscape, fullscreen and the top-right snap are redone at
            // 0, 80 and 320 ms. A close in portrait does nothing here.
            public void onDismiss(DialogInterface d){
                if (com.renvorio.mrp.RenvorioPadStore.isLandscape(activity)) {
                    try { com.renvorio.mrp.RenvorioPadHelper.applyFullscreen(activity); } catch (Throwable ignored) {}
                    snapTopRight(activity);
                    new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(new Runnable(){
                        public void run(){ try{ com.renvorio.mrp.RenvorioPadHelper.applyFullscreen(activity); snapTopRightNow(activity); }catch(Throwable ignored){} }
                    }, 80);
                    new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(new Runnable(){
                        public void run(){ try{ com.renvorio.mrp.RenvorioPadHelper.applyFullscreen(activity); snapTopRightNow(activity); }catch(Throwable ignored){} }
                    }, 320);
                }
            }
        });
        dialog.show();
    }

    /**
     * Height is max(1, (int)density) pixels: 1 at density 1.5, 3 at density 3.
     */
    private static View divider(android.app.Activity activity, float density) {
        View v = new View(activity);
        v.setBackgroundColor(0x334FC3F7);
        v.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, (int)density)));
        return v;
    }

    /**
     * Every row dismisses its dialog before running its action, so an action that opens another
     * dialog replaces the current one. A null action makes the row a plain close button, as in
     * showTipSub and showSeekSub.
     */
    private static View menuRow(final android.app.Activity activity, final Dialog dialog,
                                String label, boolean danger, final Runnable action) {
        android.content.res.Resources res = activity.getResources();
        float density = res.getDisplayMetrics().density;
        TextView tv = new TextView(activity);
        tv.setText(label);
        tv.setTextColor(danger ? 0xFFFFF59D : Color.WHITE);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        tv.setTypeface(danger ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        tv.setPadding((int)(18*density), (int)(14*density), (int)(18*density), (int)(14*density));
        if(danger){
            tv.setBackgroundColor(0x332196F3);
        }
        tv.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                try { dialog.dismiss(); } catch (Throwable ignored) {}
                if (action != null) action.run();
            }
        });
        return tv;
    }

    /**
     * Leaves the game. It takes the HotSwap return gate (or ignores repeated taps), drops this
     * class's button references, stops host audio and starts the hall activity. The game activity
     * is then ended on a timer for j2me, or through RenvorioMrpShutdown for mrp.
     */
    public static void returnToHall(final android.app.Activity activity) {
        final boolean jarHost = isJarHost(activity);
        // ★ 先开「返回大厅」保护闸
        // ★ 防抖：短时间内多次点「返回大厅」只处理第一次，后面直接忽略
        try {
            // A debounced repeat returns before any side effect, so only the first tap launches
            // the hall.
            if (RenvorioHotSwap.shouldDebounceReturn()) return;
            if (jarHost) RenvorioHotSwap.beginReturnToHallSoft();
            else         RenvorioHotSwap.beginReturnToHall();
        } catch (Throwable ignored) {
            // If beginning the gate throws, the gate's enabled flag is set directly instead.
            try { RenvorioHotSwap.enabled = true; } catch (Throwable ig2) {}
        }
        // 清掉 float menu 自己的悬浮层（释放窗口/视图引用）
        try { purgeOrphans(activity); ATTACHING.set(false); sBtn = null; sHost = null; } catch (Throwable ignored) {}
        // Audio stops before the hall starts. The j2me path also restores the application's
        // resources, and does so again 1200 ms later.
        if (jarHost) {
            // j2me：立即停声 + 恢复应用资源
            try { RenvorioJarAudio.stopAll(activity); } catch (Throwable ignored) {}
            try {
                android.app.Application app = activity.getApplication();
                if (app != null) RenvorioJ2mePlugin.restoreAppResources(app);
            } catch (Throwable ignored) {}
        } else {
            // Ralnorio：先停声
            try { RenvorioMrpAudio.stopAll(activity); } catch (Throwable ignored) {}
        }
        // 拉起大厅
        boolean launched = false;
        try {
            Intent i = new Intent();
            i.setClassName(activity, "com.renvorio.mrp.RenvorioHallActivity");
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            activity.startActivity(i);
            launched = true;
        } catch (Throwable ignored) {}
        // If the hall could not be started, the game stays open and the gate is cleared, so the
        // user can try again.
        if (!launched) {
            Toast.makeText(activity, "无法返回大厅", Toast.LENGTH_SHORT).show();
            try { RenvorioHotSwap.clearAll(); } catch (Throwable ignored) {}
            return;
        }
        // 无切换过渡
        try { activity.overridePendingTransition(0, 0); } catch (Throwable ignored) {}
        final Handler h = new Handler(Looper.getMainLooper());
        // The j2me exit is timed. At 180 ms it stops audio and finishes the activity. At 1200 ms
        // it stops audio again, restores resources and clears the gate. Each step is guarded
        // separately, so one failure does not stop the rest.
        if (jarHost) {
            // 补刀 A（180ms）：停声并关闭游戏
            h.postDelayed(new Runnable(){public void run(){
                try { RenvorioJarAudio.stopAll(activity); } catch (Throwable ignored) {}
                try { if (!activity.isFinishing()) activity.finish(); } catch (Throwable ignored) {}
            }}, 180);
            // 补刀 B（1200ms）：再停声、恢复资源并清保护闸
            h.postDelayed(new Runnable(){public void run(){
                try { RenvorioJarAudio.stopAll(activity); } catch (Throwable ignored) {}
                try {
                    android.app.Application app = activity.getApplication();
                    if (app != null) RenvorioJ2mePlugin.restoreAppResources(app);
                } catch (Throwable ignored) {}
                try { RenvorioHotSwap.clearAll(); } catch (Throwable ignored) {}
            }}, 1200);
        } else {
            // ★ mrp 退场交给 RenvorioMrpShutdown；失败时直接 finish 并延迟清保护闸
            try {
                // If the mrp handoff throws, the activity finishes at once and the gate is cleared
                // 1.5 s later instead.
                RenvorioMrpShutdown.afterHallStarted(activity);
            } catch (Throwable t) {
                android.util.Log.e("RenvorioFloat", "MrpShutdown", t);
                try { if (!activity.isFinishing()) activity.finish(); } catch (Throwable ignored) {}
                h.postDelayed(new Runnable(){public void run(){
                    try { RenvorioHotSwap.clearAll(); } catch (Throwable ignored) {}
                }}, 1500);
            }
        }
    }

    /**
     * mrp 退场：等大厅页真正 onResume 后再 finish 游戏。
     * 监听所有 Activity 的 onResume，命中 RenvorioHallActivity 后排一次稍延退场（让大厅先画第一帧）。
     */
    private static void finishEmuAfterHallResumed(final android.app.Activity emuActivity,
                                                   final Handler h) {
        // Finishes the mrp activity 280 ms after the hall activity resumes, with a 2000 ms
        // timeout. Any setup failure falls back to finishing after 450 ms. The done flag makes the
        // resume path and the timeout exclusive; both run on the main thread, and each unregisters
        // the callback.
        if (emuActivity == null) return;
        final android.app.Application app;
        try {
            app = emuActivity.getApplication();
        } catch (Throwable ig) {
            h.postDelayed(new Runnable(){public void run(){
                try { if (!emuActivity.isFinishing()) emuActivity.finish(); } catch (Throwable ig2) {}
            }}, 450);
            return;
        }
        if (app == null) {
            h.postDelayed(new Runnable(){public void run(){
                try { if (!emuActivity.isFinishing()) emuActivity.finish(); } catch (Throwable ig2) {}
            }}, 450);
            return;
        }
        final boolean[] done = {false};
        // The callback must unregister itself, so it is stored in a one-element array that its own
        // body can read.
        final Application.ActivityLifecycleCallbacks[] holder =
                new Application.ActivityLifecycleCallbacks[1];
        holder[0] = new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(android.app.Activity a, Bundle b) {}
            @Override public void onActivityStarted(android.app.Activity a) {}
            @Override public void onActivityResumed(android.app.Activity a) {
                if (done[0] || a == null) return;
                String cn = a.getClass().getName();
                // Matching is a substring test on the class name; the first matching resume wins
                // because done is set right away.
                if (cn == null || cn.indexOf("RenvorioHallActivity") < 0) return;
                done[0] = true;
                try { app.unregisterActivityLifecycleCallbacks(holder[0]); } catch (Throwable ig) {}
                h.postDelayed(new Runnable(){public void run(){
                    try { RenvorioMrpAudio.stopAll(emuActivity); } catch (Throwable ig) {}
                    try { if (!emuActivity.isFinishing()) emuActivity.finish(); } catch (Throwable ig) {}
                }}, 280);
            }
            @Override public void onActivityPaused(android.app.Activity a) {}
            @Override public void onActivityStopped(android.app.Activity a) {}
            @Override public void onActivitySaveInstanceState(android.app.Activity a, Bundle b) {}
            // When the game activity is destroyed while the callback is registered, the return
            // gate ends and HotSwap state is cleared 400 ms later.
            @Override public void onActivityDestroyed(android.app.Activity a) {
                try {
                    if (a == emuActivity) {
                        RenvorioHotSwap.endReturnToHall();
                        // 延迟再 clear
                        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(
                            new Runnable(){public void run(){ try { RenvorioHotSwap.clearAll(); }
                                catch (Throwable ignored) {} }}, 400);
                    }
                } catch (Throwable ignored) {}
            }
        };
        try { app.registerActivityLifecycleCallbacks(holder[0]); }
        catch (Throwable ig) {
            h.postDelayed(new Runnable(){public void run(){
                try { if (!emuActivity.isFinishing()) emuActivity.finish(); } catch (Throwable ig2) {}
            }}, 450);
            return;
        }
        // 保险：超时强制退场
        h.postDelayed(new Runnable(){public void run(){
            // Timeout path: if the hall has not resumed within 2 s, unregister the callback and
            // finish anyway.
            if (done[0]) return;   // 已走掉
            done[0] = true;
            try { app.unregisterActivityLifecycleCallbacks(holder[0]); } catch (Throwable ig) {}
            try { if (!emuActivity.isFinishing()) emuActivity.finish(); } catch (Throwable ig) {}
        }}, 2000);
    }

    /**
     * Dispatches on the action key; unknown keys do nothing. padLayout and switchKey are aliases
     * of padSwitch, and padHide toggles pad visibility. Any exception is logged and shown as a
     * toast naming the key.
     */
    public static void runMenuAction(android.app.Activity activity, String action) {
        try {
            final boolean jarHost = isJarHost(activity);
            if ("padSwitch".equals(action) || "padLayout".equals(action) || "switchKey".equals(action)) {
                RenvorioPadHelper.showPickLayout(activity);
            } else if ("padHide".equals(action)) {
                RenvorioPadHelper.togglePadVisible(activity);
            } else if ("padLand".equals(action)) {
                RenvorioPadHelper.toggleLandscape(activity);
            } else if ("padOpacity".equals(action)) {
                RenvorioPadHelper.showOpacity(activity);
            } else if ("viewFilter".equals(action)) {
                if (jarHost) showJarFilterSub(activity);
                else         showFilterSub(activity);
            } else if ("emuSet".equals(action)) {
                if (jarHost) { openJarConfig(activity); }
                else {
                    try {
                        Intent in = new Intent();
                        in.setClassName(activity, "com.ralnorio.app.EmuPreferenceActivity");
                        activity.startActivity(in);
                    } catch (Throwable t) { android.util.Log.e("RenvorioFloat","emuSet",t); Toast.makeText(activity, "无法打开运行设置", Toast.LENGTH_SHORT).show(); }
                }
            } else if ("viewSave".equals(action)) {
                if (jarHost) {
                    saveJarScreenshot(activity);
                } else {
                    // The Ralnorio screenshot goes through reflection. If no emulator or screen is
                    // found, nothing happens.
                    Object emulator = getField(activity, "emulator");
                    if (emulator != null) {
                        Object screen = emulator.getClass().getMethod("getScreen").invoke(emulator);
                        if (screen != null) screen.getClass().getMethod("screenShot", Context.class).invoke(screen, activity);
                    }
                }
            } else if ("forceExit".equals(action)) {
                try {
                    // Before the process is killed, the mrp preferences singleton's otherSave is
                    // invoked if it exists. Its failure is ignored so the exit still happens.
                    Class<?> prefCls = Class.forName("com.ralnorio.core.Prefer");
                    prefCls.getMethod("otherSave").invoke(prefCls.getMethod("getInstance").invoke(null));
                } catch (Throwable ignored) {}
                // finishAffinity followed by killProcess ends every activity in the task and then
                // the process itself, hall included.
                activity.finishAffinity();
                android.os.Process.killProcess(android.os.Process.myPid());
            } else if ("viewZoom".equals(action)) {
                if (jarHost) showJarZoomSub(activity);
                else         showZoomSub(activity);
            } else if ("toolBox".equals(action)) {
                if (!jarHost) showToolBoxSub(activity);
            } else if ("setSpeed".equals(action)) {
                if (!jarHost) {
                    // The speed slider requires the static flag Prefer.isUseSpeedTimer. If the
                    // flag is false or unreadable, a tip dialog explains how to enable it instead.
                    boolean ok = false;
                    try { ok = Class.forName("com.ralnorio.core.Prefer").getField("isUseSpeedTimer").getBoolean(null); } catch (Throwable ignored) {}
                    if (!ok) showTipSub(activity, "提示", "您未开启设置中的游戏调速选项，\n请开启游戏调速选项后再来尝试。");
                    else showSpeedSub(activity);
                }
            } else if ("exitRun".equals(action)) {
                returnToHall(activity);
            }
        } catch (Throwable t) {
            android.util.Log.e("RenvorioFloat", "action " + action, t);
            Toast.makeText(activity, "操作失败: " + action, Toast.LENGTH_SHORT).show();
        }
    }

    // ===== j2me 专属菜单 action =====
    // 运行设置：配置文件 / 屏幕与其他设置
    private static void openJarRunSettings(android.app.Activity a){
        // Two-row submenu: the profile list and the screen and font settings.
        float density = a.getResources().getDisplayMetrics().density;
        LinearLayout wrap = new LinearLayout(a);
        wrap.setOrientation(LinearLayout.VERTICAL);
        ScrollView sv = new ScrollView(a); sv.addView(wrap);
        final Dialog dlg = buildShell(a, "运行设置", sv);
        wrap.addView(menuRow(a, dlg, "配置文件", true, new Runnable(){public void run(){ openJarProfiles(a); }}));
        wrap.addView(divider(a, density));
        wrap.addView(menuRow(a, dlg, "屏幕与其他设置", false, new Runnable(){public void run(){ openJarConfig(a); }}));
        dlg.show();
    }
    /**
     * Starts the j2me engine's profiles activity by class name; a failure is logged and shown as a
     * toast.
     */
    public static void openJarProfiles(android.app.Activity a){
        try{
            Intent in=new Intent();
            in.setClassName(a,"ru.playsoftware.j2meloader.config.ProfilesActivity");
            a.startActivity(in);
        }catch(Throwable t){
            android.util.Log.e("RenvorioFloat","ProfilesActivity",t);
            Toast.makeText(a,"无法打开配置文件",Toast.LENGTH_SHORT).show();
        }
    }

    /** 解析 j2me 当前游戏资源目录（优先返回「含 converted.dex 的应用根目录」）。*/
    private static String resolveJarAppDirPath(android.app.Activity a){
        // Finds the current j2me game's directory. It tries the launch intent's data URI first:
        // the path part, or the whole string when there is no scheme. If that is empty, it reads
        // the activity's private appPath field. A string starting with file: is reduced to its
        // path. The result is moved to the nearest ancestor holding converted.dex, else kept if it
        // is a directory, else returned as raw text.
        String raw = null;
        try{
            if(a.getIntent()!=null){
                android.net.Uri u = a.getIntent().getData();
                if(u!=null){
                    String sch = u.getScheme();
                    if(sch==null||sch.length()==0) raw = u.toString();
                    else if("file".equalsIgnoreCase(sch)) raw = u.getPath();
                    else {
                        raw = u.getPath();
                        if(raw==null||raw.length()==0) raw = u.toString();
                    }
                }
            }
        }catch(Throwable ignored){}
        if(raw==null||raw.length()==0){
            try{
                java.lang.reflect.Field f = a.getClass().getDeclaredField("appPath");
                f.setAccessible(true);
                Object v = f.get(a);
                if(v!=null) raw = String.valueOf(v);
            }catch(Throwable ignored){}
        }
        if(raw==null) return null;
        raw = raw.trim();
        if(raw.length()==0) return null;
        if(raw.startsWith("file:")) {
            try{
                android.net.Uri pu = android.net.Uri.parse(raw);
                String p = pu.getPath();
                if(p!=null && p.length()>0) raw = p;
            }catch(Throwable ignored){}
        }
        // 关键：如果 raw 指向 .jar、.dex、或某一层子目录，向上搜索直到找到含 converted.dex 的根目录
        try{
            java.io.File f0 = new java.io.File(raw);
            java.io.File root = findConvertedAppDir(f0);
            if(root!=null) return root.getAbsolutePath();
            // fallback：如果路径本身是目录，直接返回
            if(f0.isDirectory()) return f0.getAbsolutePath();
        }catch(Throwable ignored){}
        return raw;
    }

    /** 从任意起点向上搜索 5 层，找到含 converted.dex 的目录就返回。*/
    private static java.io.File findConvertedAppDir(java.io.File start){
        // Checks the start and up to four ancestors. Example: starting at /s/apps/Game/res/a.jar
        // it checks a.jar, then res, then Game, and returns Game if it holds converted.dex. A
        // start file named converted.dex returns its parent.
        java.io.File cur = start;
        for(int i=0;i<5 && cur!=null;i++, cur=cur.getParentFile()){
            if(cur.isDirectory() && new java.io.File(cur,"converted.dex").isFile()) return cur;
            if(cur.isFile() && "converted.dex".equals(cur.getName())) return cur.getParentFile();
        }
        return null;
    }

    /** 从「游戏资源目录」推导游戏配置目录：
     *  new File(appDir.getParentFile().getParentFile(), "configs/" + appDir.getName())。*/
    private static java.io.File jarConfigDir(android.app.Activity a){
        // The config folder sits two levels above the game directory, under configs. Example:
        // /s/apps/Game gives /s/configs/Game, created if missing. Returns null when the resolved
        // path is not an existing directory or lacks two ancestors.
        String p = resolveJarAppDirPath(a);
        if(p==null || p.length()==0) return null;
        java.io.File f = new java.io.File(p);
        if(!f.isDirectory()) return null;
        java.io.File parent = f.getParentFile();
        if(parent==null) return null;
        java.io.File root = parent.getParentFile();
        if(root==null) return null;
        java.io.File dir = new java.io.File(root, "configs/" + f.getName());
        if(!dir.exists()) dir.mkdirs();
        return dir;
    }

    /** 通过反射加载游戏配置，不存在则新建并保存。*/
    private static Object loadJarProfile(android.app.Activity a) throws Exception{
        // A null from loadConfig means no saved profile. A fresh ProfileModel for the folder is
        // created and saved at once, so later edits have a file to update.
        java.io.File dir = jarConfigDir(a);
        if(dir==null) throw new IllegalStateException("no config dir");
        Class<?> mgr = Class.forName("ru.playsoftware.j2meloader.config.ProfilesManager");
        Object m = mgr.getMethod("loadConfig", java.io.File.class).invoke(null, dir);
        if(m==null){
            Class<?> mcls = Class.forName("ru.playsoftware.j2meloader.config.ProfileModel");
            m = mcls.getConstructor(java.io.File.class).newInstance(dir);
            mgr.getMethod("saveConfig", mcls).invoke(null, m);
        }
        return m;
    }
    /**
     * Every profile edit here goes through this method. It rethrows, so callers can show a failure
     * toast.
     */
    private static void saveJarProfile(Object m) throws Exception{
        Class<?> mgr = Class.forName("ru.playsoftware.j2meloader.config.ProfilesManager");
        Class<?> mcls = Class.forName("ru.playsoftware.j2meloader.config.ProfileModel");
        mgr.getMethod("saveConfig", mcls).invoke(null, m);
    }
    /**
     * These field helpers see only public fields (getField). On any failure they return the given
     * default or do nothing, so a missing field just keeps its defaults.
     */
    private static int getIntField(Object m, String name, int def){
        try{ return m.getClass().getField(name).getInt(m); }catch(Throwable t){ return def; }
    }
    private static void setIntField(Object m, String name, int v){
        try{ m.getClass().getField(name).setInt(m, v); }catch(Throwable ignored){}
    }
    private static void setBoolField(Object m, String name, boolean v){
        try{ m.getClass().getField(name).setBoolean(m, v); }catch(Throwable ignored){}
    }
    private static boolean getBoolField(Object m, String name, boolean def){
        try{ return m.getClass().getField(name).getBoolean(m); }catch(Throwable t){ return def; }
    }

    public static void openJarConfig(final android.app.Activity a){
        showJarScreenFontSettings(a);
    }

    /** 屏幕与其他设置 → 分辨率/字体/帧率（写入 j2me configs）+ 游戏震动 */
    private static void showJarScreenFontSettings(final android.app.Activity a){
        // Loads the game's profile once. The sub-screens receive this same model object, so a
        // change made in one is visible in the others without reloading. Unreadable fields fall
        // back to 240x320, fonts 18/22/26 and an fps limit of 0, which the summary shows as
        // unlimited.
        final Object m;
        try{ m = loadJarProfile(a); }catch(Throwable t){
            android.util.Log.e("RenvorioFloat","loadJarProfile",t);
            Toast.makeText(a,"无法读取游戏配置",Toast.LENGTH_SHORT).show();
            return;
        }
        final float density = a.getResources().getDisplayMetrics().density;
        final int pad = (int)(12*density);
        LinearLayout wrap = new LinearLayout(a);
        wrap.setOrientation(LinearLayout.VERTICAL);
        ScrollView sv = new ScrollView(a); sv.addView(wrap);
        final Dialog dlg = buildShell(a, "屏幕与其他设置", sv);
        int sw = getIntField(m, "screenWidth", 240);
        int sh = getIntField(m, "screenHeight", 320);
        int fpsLim = getIntField(m, "fpsLimit", 0);
        boolean fpsShow = getBoolField(m, "showFps", false);
        boolean vibrOn = isJarVibrationEnabled(a);
        TextView hint = new TextView(a);
        hint.setText("当前 "+sw+"x"+sh+" · 字体 "+getIntField(m,"fontSizeSmall",18)
                +"/"+getIntField(m,"fontSizeMedium",22)
                +"/"+getIntField(m,"fontSizeLarge",26)
                +" · 帧率 "+(fpsLim<=0?"不限制":fpsLim+"fps")
                +(fpsShow?" · 显示帧率":"")
                +" · 震动"+(vibrOn?"开":"关"));
        hint.setTextColor(0xFFB3E5FC);
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
        hint.setPadding(pad, pad/2, pad, pad);
        wrap.addView(hint);
        wrap.addView(menuRow(a,dlg,"屏幕分辨率 →",false,new Runnable(){public void run(){ showJarResolutionSub(a, m); }}));
        wrap.addView(divider(a, density));
        wrap.addView(menuRow(a,dlg,"字体大小 →",false,new Runnable(){public void run(){ showJarFontSub(a, m); }}));
        wrap.addView(divider(a, density));
        wrap.addView(menuRow(a,dlg,"帧率限制 →",false,new Runnable(){public void run(){ showJarFpsSub(a, m); }}));
        wrap.addView(divider(a, density));
        // The label is fixed when the dialog opens, but the action rereads showFps before flipping
        // it. The new value is saved, then pushed to the running canvas together with the current
        // fps limit.
        wrap.addView(menuRow(a,dlg,(fpsShow?"显示帧率：开（点此关闭）":"显示帧率：关（点此开启）"), fpsShow,new Runnable(){public void run(){
            boolean cur = getBoolField(m,"showFps",false);
            boolean next = !cur;
            setBoolField(m,"showFps",next);
            try{ saveJarProfile(m);
                applyJarFpsLive(getIntField(m,"fpsLimit",0), next);
                Toast.makeText(a, next?"已开启显示帧率":"已关闭显示帧率", Toast.LENGTH_SHORT).show();
            }catch(Throwable t){ Toast.makeText(a,"保存失败",Toast.LENGTH_SHORT).show(); }
        }}));
        wrap.addView(divider(a, density));
        // Vibration is stored in the engine's default preferences rather than the profile, and is
        // also applied live through ContextHolder.
        wrap.addView(menuRow(a,dlg,(vibrOn?"游戏震动：开（点此关闭）":"游戏震动：关（点此开启）"), vibrOn,new Runnable(){public void run(){
            boolean cur = isJarVibrationEnabled(a);
            boolean next = !cur;
            setJarVibrationEnabled(a, next);
            Toast.makeText(a, next?"已开启游戏震动":"已关闭游戏震动", Toast.LENGTH_SHORT).show();
        }}));
        dlg.show();
    }

    /**
     * Gets the androidx default preferences through reflection. If that class is missing or the
     * call fails, it opens the file with the default name (package name plus _preferences)
     * directly.
     */
    private static android.content.SharedPreferences jarEnginePrefs(android.content.Context ctx){
        try{
            Class<?> pm = Class.forName("androidx.preference.PreferenceManager");
            java.lang.reflect.Method gdp = pm.getMethod("getDefaultSharedPreferences", android.content.Context.class);
            Object sp = gdp.invoke(null, ctx.getApplicationContext());
            if(sp instanceof android.content.SharedPreferences) return (android.content.SharedPreferences)sp;
        }catch(Throwable ignored){}
        return ctx.getSharedPreferences(ctx.getPackageName()+"_preferences", Context.MODE_PRIVATE);
    }
    private static boolean isJarVibrationEnabled(android.content.Context ctx){
        try{
            // A missing key, or any failure, counts as vibration on.
            return jarEnginePrefs(ctx).getBoolean("pref_vibration_switch", true);
        }catch(Throwable t){ return true; }
    }
    private static void setJarVibrationEnabled(android.content.Context ctx, boolean on){
        try{
            jarEnginePrefs(ctx).edit().putBoolean("pref_vibration_switch", on).apply();
        }catch(Throwable ignored){}
        try{
            Class<?> ch = Class.forName("javax.microedition.util.ContextHolder");
            ch.getMethod("setVibration", boolean.class).invoke(null, on);
        }catch(Throwable ignored){}
    }
    /** 实时生效：调用 Canvas.setLimitFps / setShowFps。*/
    private static void applyJarFpsLive(int fpsLimit, boolean showFps){
        // Both setters are static. If the first call fails the second is skipped, and nothing is
        // reported.
        try{
            Class<?> cv = Class.forName("javax.microedition.lcdui.Canvas");
            cv.getMethod("setLimitFps", int.class).invoke(null, fpsLimit);
            cv.getMethod("setShowFps", boolean.class).invoke(null, showFps);
        }catch(Throwable ignored){}
    }

    /**
     * Height for a 360-wide virtual screen with the viewport's aspect ratio, clamped to 480..1280.
     * Example: 1080x2400 gives round(360*2400/1080) = 800. A landscape 2400x1080 gives 162, which
     * is raised to 480. Missing sizes default to 1080x1920, which gives 640.
     */
    private static int jarViewportFullHeight(android.app.Activity a){
        int[] ss = screenSize(a);
        int w = ss[0] > 0 ? ss[0] : a.getResources().getDisplayMetrics().widthPixels;
        int h = ss[1] > 0 ? ss[1] : a.getResources().getDisplayMetrics().heightPixels;
        if(w<=0) w = 1080;
        if(h<=0) h = 1920;
        int full = (int)Math.round(360.0 * h / w);
        if(full < 480) full = 480;
        if(full > 1280) full = 1280;
        return full;
    }

    private static void showJarResolutionSub(final android.app.Activity a, final Object m){
        float density = a.getResources().getDisplayMetrics().density;
        final int pad = (int)(12*density);
        LinearLayout wrap = new LinearLayout(a);
        wrap.setOrientation(LinearLayout.VERTICAL);
        ScrollView sv = new ScrollView(a); sv.addView(wrap);
        final Dialog dlg = buildShell(a, "屏幕分辨率", sv);
        int sw = getIntField(m, "screenWidth", 240);
        int sh = getIntField(m, "screenHeight", 320);
        boolean forceFull = getBoolField(m, "forceFullscreen", false);
        TextView nowTv = new TextView(a);
        nowTv.setText("当前 "+sw+"x"+sh+"（保存后请重新进入游戏）");
        nowTv.setTextColor(0xFFB3E5FC);
        nowTv.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
        nowTv.setPadding(pad, pad/2, pad, pad);
        wrap.addView(nowTv);

        final int fullH = jarViewportFullHeight(a);
        // The full-screen row counts as current only when forceFullscreen is set, the width is 360
        // and the height is within 2 pixels of fullH.
        boolean fullActive = forceFull && sw==360 && Math.abs(sh-fullH)<=2;
        wrap.addView(menuRow(a, dlg, "全屏  360×"+fullH+"（按视口比例）", fullActive, new Runnable(){public void run(){
            // Full screen also sets scale-to-fit, keep-aspect, scale type 1 and scale ratio 100 in
            // the same save.
            setIntField(m, "screenWidth", 360); setIntField(m, "screenHeight", fullH);
            setBoolField(m, "forceFullscreen", true);
            setBoolField(m, "screenScaleToFit", true);
            setBoolField(m, "screenKeepAspectRatio", true);
            setIntField(m, "screenScaleType", 1);
            setIntField(m, "screenScaleRatio", 100);
            try{ saveJarProfile(m); Toast.makeText(a,"已保存全屏 360×"+fullH+"，请重新进入游戏",Toast.LENGTH_SHORT).show(); }catch(Throwable t){ Toast.makeText(a,"保存失败",Toast.LENGTH_SHORT).show(); }
        }}));
        wrap.addView(divider(a, density));

        int[][] presets = {{128,160},{176,220},{240,320},{320,240},{360,640},{480,800},{540,960}};
        String[] names = {"128×160","176×220","240×320","320×240","360×640","480×800","540×960"};
        for(int i=0;i<presets.length;i++){
            final int w=presets[i][0], h=presets[i][1];
            // Presets are marked only when forceFullscreen is off, so a full-screen setting with a
            // preset's size does not also highlight that preset.
            boolean active = !forceFull && sw==w && sh==h;
            wrap.addView(menuRow(a, dlg, names[i], active, new Runnable(){public void run(){
                setIntField(m, "screenWidth", w); setIntField(m, "screenHeight", h);
                // A preset clears forceFullscreen but leaves the scaling fields from an earlier
                // full-screen choice as they were.
                setBoolField(m, "forceFullscreen", false);
                try{ saveJarProfile(m); Toast.makeText(a,"已保存 "+w+"x"+h+"，请重新进入游戏",Toast.LENGTH_SHORT).show(); }catch(Throwable t){ Toast.makeText(a,"保存失败",Toast.LENGTH_SHORT).show(); }
            }}));
            wrap.addView(divider(a, density));
        }
        wrap.addView(menuRow(a, dlg, "手动填写分辨率…", false, new Runnable(){public void run(){
            showJarCustomResolution(a, m);
        }}));
        dlg.show();
    }

    /**
     * The fields start at the profile's current size, and the input is validated before any field
     * is written.
     */
    private static void showJarCustomResolution(final android.app.Activity a, final Object m){
        float density = a.getResources().getDisplayMetrics().density;
        final int pad = (int)(12*density);
        LinearLayout wrap = new LinearLayout(a);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setPadding(pad,pad/2,pad,pad);
        TextView hint = new TextView(a);
        hint.setText("输入宽×高，例如 360 和 640");
        hint.setTextColor(0xFFB3E5FC);
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
        hint.setPadding(0,0,0,pad/2);
        wrap.addView(hint);
        final android.widget.EditText edW = new android.widget.EditText(a);
        edW.setHint("宽度");
        edW.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        edW.setText(String.valueOf(getIntField(m,"screenWidth",240)));
        edW.setTextColor(0xFFE1F5FE);
        edW.setHintTextColor(0xFF78909C);
        wrap.addView(edW);
        final android.widget.EditText edH = new android.widget.EditText(a);
        edH.setHint("高度");
        edH.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        edH.setText(String.valueOf(getIntField(m,"screenHeight",320)));
        edH.setTextColor(0xFFE1F5FE);
        edH.setHintTextColor(0xFF78909C);
        wrap.addView(edH);
        // buildShell runs before the save row exists because the row needs the dialog; rows added
        // to wrap afterwards still show, since wrap is already the dialog's content.
        final Dialog dlg = buildShell(a, "手动分辨率", wrap);
        wrap.addView(divider(a, density));
        wrap.addView(menuRow(a, dlg, "保存", true, new Runnable(){public void run(){
            int w,h;
            try{ w=Integer.parseInt(edW.getText().toString().trim()); h=Integer.parseInt(edH.getText().toString().trim()); }
            catch(Throwable t){ Toast.makeText(a,"请输入有效数字",Toast.LENGTH_SHORT).show(); return; }
            // Both sides must lie in 64..1920 inclusive. For example, 63 or 1921 is rejected with
            // a toast and nothing is saved.
            if(w<64||h<64||w>1920||h>1920){ Toast.makeText(a,"范围需在 64～1920",Toast.LENGTH_SHORT).show(); return; }
            setIntField(m,"screenWidth",w); setIntField(m,"screenHeight",h);
            setBoolField(m,"forceFullscreen",false);
            try{ saveJarProfile(m); Toast.makeText(a,"已保存 "+w+"x"+h+"，请重新进入游戏",Toast.LENGTH_SHORT).show(); }
            catch(Throwable t){ Toast.makeText(a,"保存失败",Toast.LENGTH_SHORT).show(); }
        }}));
        dlg.show();
    }

    /**
     * Each preset sets small, medium and large sizes together, and is marked current only when all
     * three match. The fallback 18/22/26 matches the middle preset.
     */
    private static void showJarFontSub(final android.app.Activity a, final Object m){
        float density = a.getResources().getDisplayMetrics().density;
        final int pad = (int)(12*density);
        LinearLayout wrap = new LinearLayout(a);
        wrap.setOrientation(LinearLayout.VERTICAL);
        ScrollView sv = new ScrollView(a); sv.addView(wrap);
        final Dialog dlg = buildShell(a, "字体大小", sv);
        TextView hint = new TextView(a);
        hint.setText("小/中/大（保存后请重新进入游戏）");
        hint.setTextColor(0xFFB3E5FC);
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
        hint.setPadding(pad, pad/2, pad, pad);
        wrap.addView(hint);
        int[][] presets = {{12,14,16},{16,18,22},{18,22,26},{20,24,28},{24,28,32}};
        String[] names = {"更小","小","中（默认）","大","特大"};
        final int curS = getIntField(m,"fontSizeSmall",18);
        final int curM = getIntField(m,"fontSizeMedium",22);
        final int curL = getIntField(m,"fontSizeLarge",26);
        for(int i=0;i<presets.length;i++){
            final int s=presets[i][0], mid=presets[i][1], l=presets[i][2];
            boolean active = (curS==s && curM==mid && curL==l);
            wrap.addView(menuRow(a, dlg, names[i]+"  "+s+"/"+mid+"/"+l, active, new Runnable(){public void run(){
                setIntField(m,"fontSizeSmall",s); setIntField(m,"fontSizeMedium",mid); setIntField(m,"fontSizeLarge",l);
                try{ saveJarProfile(m); Toast.makeText(a,"字体已保存，请重新进入游戏",Toast.LENGTH_SHORT).show(); }
                catch(Throwable t){ Toast.makeText(a,"保存失败",Toast.LENGTH_SHORT).show(); }
            }}));
            if(i<presets.length-1) wrap.addView(divider(a, density));
        }
        wrap.addView(divider(a, density));
        // Anti-aliasing counts as on when the profile lacks the field. The tap rereads the field
        // before flipping it.
        boolean antiAlias = getBoolField(m,"fontAA",true);
        wrap.addView(menuRow(a, dlg, (antiAlias?"字体抗锯齿：开（点此关闭）":"字体抗锯齿：关（点此开启）"), antiAlias, new Runnable(){public void run(){
            boolean cur = getBoolField(m,"fontAA",true);
            setBoolField(m,"fontAA",!cur);
            try{ saveJarProfile(m); Toast.makeText(a,(!cur)?"已开启抗锯齿":"已关闭抗锯齿",Toast.LENGTH_SHORT).show(); }
            catch(Throwable t){ Toast.makeText(a,"保存失败",Toast.LENGTH_SHORT).show(); }
        }}));
        dlg.show();
    }

    /**
     * A limit of 0 means unlimited, and a stored negative limit also marks the unlimited row. The
     * chosen limit is saved, then applied live with the current show-fps setting.
     */
    private static void showJarFpsSub(final android.app.Activity a, final Object m){
        float density = a.getResources().getDisplayMetrics().density;
        LinearLayout wrap = new LinearLayout(a);
        wrap.setOrientation(LinearLayout.VERTICAL);
        ScrollView sv = new ScrollView(a); sv.addView(wrap);
        final Dialog dlg = buildShell(a, "帧率限制", sv);
        int curFps = getIntField(m, "fpsLimit", 0);
        int[] fpsArr = {0,15,30,60};
        // 0 表示不限制
        final String[] labels = {"不限制","15 fps","30 fps","60 fps"};
        for(int i=0;i<fpsArr.length;i++){
            final int fps = fpsArr[i];
            final boolean active = (curFps==fps) || (fps==0 && curFps<=0);
            wrap.addView(menuRow(a, dlg, labels[i], active, new Runnable(){public void run(){
                setIntField(m,"fpsLimit",fps);
                try{ saveJarProfile(m);
                    applyJarFpsLive(fps, getBoolField(m,"showFps",false));
                    Toast.makeText(a,fps<=0?"已设为不限制帧率":("已限制 "+fps+" fps"),Toast.LENGTH_SHORT).show();
                }
                catch(Throwable t){ Toast.makeText(a,"保存失败",Toast.LENGTH_SHORT).show(); }
            }}));
            if(i<fpsArr.length-1) wrap.addView(divider(a, density));
        }
        dlg.show();
    }

    /**
     * Flips the requested orientation based on the current configuration. Any state other than
     * landscape, including undefined, requests landscape.
     */
    private static void toggleJarOrientation(android.app.Activity a){
        try{
            int o = a.getResources().getConfiguration().orientation;
            if(o==android.content.res.Configuration.ORIENTATION_LANDSCAPE) a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            else a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }catch(Throwable t){ Toast.makeText(a,"切换方向失败",Toast.LENGTH_SHORT).show(); }
    }

    /**
     * Draws the decor view into an ARGB bitmap and writes it as a PNG into a subfolder of the
     * public Pictures directory, named by the current time in milliseconds. A zero-size decor
     * means it is not laid out yet, so the method stops with a toast.
     */
    private static void saveJarScreenshot(android.app.Activity a){
        try{
            android.view.View v = a.getWindow()!=null ? a.getWindow().getDecorView() : null;
            if(v==null){ Toast.makeText(a,"截图失败",Toast.LENGTH_SHORT).show(); return; }
            int w=v.getWidth(), h=v.getHeight();
            if(w<=0||h<=0){ Toast.makeText(a,"画面未就绪",Toast.LENGTH_SHORT).show(); return; }
            android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(w,h,android.graphics.Bitmap.Config.ARGB_8888);
            android.graphics.Canvas c = new android.graphics.Canvas(bmp);
            v.draw(c);
            java.io.File base = new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES), "乐匣jar");
            if(!base.exists()) base.mkdirs();
            java.io.File f = new java.io.File(base, "shot_"+System.currentTimeMillis()+".png");
            java.io.FileOutputStream fos = new java.io.FileOutputStream(f);
            bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
            // The media-scan broadcast lets gallery apps see the file. Failure to send it is
            // ignored, since the file is already written.
            try{ a.sendBroadcast(new android.content.Intent(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,android.net.Uri.fromFile(f))); }catch(Throwable ignored){}
            Toast.makeText(a,"已保存: "+f.getName(),Toast.LENGTH_SHORT).show();
        }catch(Throwable t){ android.util.Log.e("RenvorioFloat","jar screenshot",t); Toast.makeText(a,"截图失败",Toast.LENGTH_SHORT).show(); }
    }

    /**
     * The row index is the mode passed to applyJarZoom, and scaleTypes maps it to the engine's
     * scale type: rows 0 and 2 both use type 1. No row is marked as current.
     */
    private static void showJarZoomSub(final android.app.Activity a){
        String[] items = {"适应窗口","铺满画面","保持比例","原始大小"};
        final int[] scaleTypes = {1,0,1,2};
        float density = a.getResources().getDisplayMetrics().density;
        LinearLayout wrap = new LinearLayout(a);
        wrap.setOrientation(LinearLayout.VERTICAL);
        ScrollView sv = new ScrollView(a); sv.addView(wrap);
        final Dialog dlg = buildShell(a, "画面缩放", sv);
        for(int i=0;i<items.length;i++){
            final int idx=i;
            wrap.addView(menuRow(a, dlg, items[i], false, new Runnable(){public void run(){ applyJarZoom(a, idx, scaleTypes[idx]); }}));
            if(i<items.length-1) wrap.addView(divider(a, density));
        }
        dlg.show();
    }
    /**
     * Modes map to profile fields as follows. Mode 0: type 1, keep aspect, fit. Mode 1: type 0, no
     * keep aspect, no fit. Mode 2: type 1, keep aspect, fit. Mode 3: type 2, keep aspect, no fit.
     * The game path is the intent URI's full string, and the config folder is derived two levels
     * up as in jarConfigDir. Any failure opens the screen settings instead.
     */
    public static void applyJarZoom(android.app.Activity a, int mode, int scaleType){
        try{
            String appPath = null;
            Uri u=a.getIntent()!=null?a.getIntent().getData():null;
            if(u!=null) appPath=u.toString();
            if(appPath==null){
                java.lang.reflect.Field f = a.getClass().getDeclaredField("appPath");
                f.setAccessible(true);
                appPath = String.valueOf(f.get(a));
            }
            java.io.File appDir = new java.io.File(appPath);
            java.io.File root = appDir.getParentFile().getParentFile();
            java.io.File configDir = new java.io.File(root, "configs/"+appDir.getName());
            if(!configDir.exists()) configDir.mkdirs();
            Class<?> mcls = Class.forName("ru.playsoftware.j2meloader.config.ProfileModel");
            // The game's saved profile is changed in place; a fresh one only when it has none yet.
            Object model = Class.forName("ru.playsoftware.j2meloader.config.ProfilesManager").getMethod("loadConfig", java.io.File.class).invoke(null, configDir);
            if(model==null) model = mcls.getConstructor(java.io.File.class).newInstance(configDir);
            // screenScaleType / screenKeepAspectRatio 以及 screenScaleToFit
            try{ mcls.getField("screenScaleType").setInt(model, scaleType); }catch(Throwable t){ try{ mcls.getMethod("setScreenScaleType", int.class).invoke(model, scaleType);}catch(Throwable ig){} }
            try{ mcls.getField("screenKeepAspectRatio").setBoolean(model, mode!=1); }catch(Throwable ignored){}
            java.lang.reflect.Field sf = null;
            try{ sf = mcls.getField("screenScaleToFit"); }catch(Throwable ignored){}
            if(sf!=null) sf.setBoolean(model, mode==0||mode==2);
            Class<?> mgr = Class.forName("ru.playsoftware.j2meloader.config.ProfilesManager");
            mgr.getMethod("saveConfig", mcls).invoke(null, model);
            Toast.makeText(a,"已保存，重新进入游戏后生效",Toast.LENGTH_SHORT).show();
        }catch(Throwable t){ android.util.Log.e("RenvorioFloat","jar zoom",t); openJarConfig(a); }
    }

    /** j2me 画面滤镜：写 renvorio_filters.ini + fsh/vsh，
     *  通过 Canvas.setShaderFilter(ShaderInfo) / setFilterBitmap 生效。 */
    private static void showJarFilterSub(final android.app.Activity a){
        // The row index is the filter mode; the current mode is read per game from the
        // renvorio_jar_filter preferences.
        final String[] names = {"关闭滤镜","视觉柔和","模糊荧屏","液晶电视","高清画面","模糊视图"};
        float density = a.getResources().getDisplayMetrics().density;
        LinearLayout wrap = new LinearLayout(a);
        wrap.setOrientation(LinearLayout.VERTICAL);
        ScrollView sv = new ScrollView(a); sv.addView(wrap);
        final Dialog dlg = buildShell(a, "画面滤镜", sv);
        int cur = readJarFilterMode(a);
        for(int i=0;i<names.length;i++){
            final int idx=i;
            wrap.addView(menuRow(a, dlg, names[i], (i==cur), new Runnable(){public void run(){ applyJarFilter(a, idx); }}));
            if(i<names.length-1) wrap.addView(divider(a, density));
        }
        dlg.show();
    }
    /**
     * Keyed by "mode:" plus the game's path string, so each game remembers its own filter. No
     * path, or any error, reads as 0 (off).
     */
    private static int readJarFilterMode(android.app.Activity a){
        try{
            SharedPreferences sp = a.getSharedPreferences("renvorio_jar_filter", Context.MODE_PRIVATE);
            String p = jarAppPath(a);
            return p==null ? 0 : sp.getInt("mode:"+p, 0);
        }catch(Throwable t){ return 0; }
    }
    /**
     * Same source order as resolveJarAppDirPath but not normalized: the URI's full string, else
     * appPath. Saving and reading both use this value in the preference key, so they must agree.
     */
    private static String jarAppPath(android.app.Activity a){
        try{
            Uri u=a.getIntent()!=null?a.getIntent().getData():null;
            if(u!=null) return u.toString();
            java.lang.reflect.Field f = a.getClass().getDeclaredField("appPath");
            f.setAccessible(true);
            Object v = f.get(a); return v==null?null:String.valueOf(v);
        }catch(Throwable ignored){ return null; }
    }
    /**
     * Writes the shader files and switches the canvas to graphics mode 1. It then sets bitmap
     * filtering and the shader for the chosen mode and saves both in the profile and the per-game
     * preference. Finally it swaps the live renderer's program. Modes 1 and 2 both use the soft
     * shader with filtering on; mode 0 clears the shader.
     */
    public static void applyJarFilter(android.app.Activity a, int mode){
        try{
            ensureJarShaders(a);
            String appPath = jarAppPath(a);
            // This check runs after the shaders are written, so a missing path still leaves the
            // shader files on disk.
            if(appPath==null||appPath.length()==0){ Toast.makeText(a,"未找到游戏路径",Toast.LENGTH_SHORT).show(); return; }
            String shadersDir = String.valueOf(Class.forName("ru.playsoftware.j2meloader.config.Config")
                    .getMethod("getShadersDir").invoke(null));
            Class<?> canvas = Class.forName("javax.microedition.lcdui.Canvas");
            // saveJarFilterToConfig stores the same graphics mode 1 in the profile.
            canvas.getMethod("setGraphicsMode", int.class, boolean.class).invoke(null, 1, false);
            Object shaderInfo = null;
            String label = "关闭滤镜";
            boolean filterBitmap = false;
            if(mode==1){
                shaderInfo = buildShaderInfo("renvorio_soft", shadersDir);
                label = "视觉柔和"; filterBitmap = true;
            } else if(mode==2){
                shaderInfo = buildShaderInfo("renvorio_soft", shadersDir);
                label = "模糊荧屏"; filterBitmap = true;
            } else if(mode==3){
                shaderInfo = buildShaderInfo("renvorio_lcd", shadersDir);
                label = "液晶电视"; filterBitmap = false;
            } else if(mode==4){
                shaderInfo = buildShaderInfo("renvorio_hd", shadersDir);
                label = "高清画面"; filterBitmap = false;
            } else if(mode==5){
                shaderInfo = buildShaderInfo("renvorio_blur", shadersDir);
                label = "模糊视图"; filterBitmap = true;
            }
            canvas.getMethod("setFilterBitmap", boolean.class).invoke(null, filterBitmap);
            Class<?> shaderCls = Class.forName("ru.playsoftware.j2meloader.config.ShaderInfo");
            canvas.getMethod("setShaderFilter", shaderCls).invoke(null, shaderInfo);
            // 写回游戏配置 ProfileModel
            saveJarFilterToConfig(appPath, filterBitmap, shaderInfo, mode);
            // 记录当前模式到 SharedPreferences，进菜单时要显示选中态
            try{
                SharedPreferences sp = a.getSharedPreferences("renvorio_jar_filter", Context.MODE_PRIVATE);
                sp.edit().putInt("mode:"+appPath, mode).apply();
            }catch(Throwable ignored){}
            // 立即刷新：在 GL 线程里把新 ShaderInfo 塞进 CanvasRenderer 并 requestRender，
            // 不用退进退出游戏即可看到效果。
            refreshJarShaderLive(a);
            Toast.makeText(a,"滤镜："+label,Toast.LENGTH_SHORT).show();
        }catch(Throwable t){
            android.util.Log.e("RenvorioFloat","jar filter",t);
            Toast.makeText(a,"滤镜设置失败",Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Creates a ShaderInfo named after the shader base, with author renvorio, then points fragment
     * and vertex at base.fsh and base.vsh in shadersDir, adding a trailing separator when one is
     * missing. Example: base renvorio_hd with dir /x/shaders gives dir /x/shaders/, fragment
     * renvorio_hd.fsh and vertex renvorio_hd.vsh.
     */
    private static Object buildShaderInfo(String frag, String shadersDir) throws Exception{
        Class<?> cls = Class.forName("ru.playsoftware.j2meloader.config.ShaderInfo");
        java.lang.reflect.Constructor<?> ctor = cls.getConstructor(String.class, String.class);
        Object info = ctor.newInstance(frag, "renvorio");
        cls.getField("fragment").set(info, frag+".fsh");
        cls.getField("vertex").set(info, frag+".vsh");
        if(!shadersDir.endsWith("/")&&!shadersDir.endsWith("\\")) shadersDir = shadersDir+"/";
        cls.getField("dir").set(info, shadersDir);
        return info;
    }
    /**
     * Loads or creates the game's profile and stores the graphics mode, bitmap filtering and
     * shader object. Each field is set on its own, and a failure is only logged, so the live
     * change still stands.
     */
    private static void saveJarFilterToConfig(String appPath, boolean filterBitmap, Object shaderInfo, int mode){
        try{
            java.io.File appDir = new java.io.File(appPath);
            java.io.File root = appDir.getParentFile().getParentFile();
            java.io.File configDir = new java.io.File(root, "configs/"+appDir.getName());
            if(!configDir.exists()) configDir.mkdirs();
            Class<?> mcls = Class.forName("ru.playsoftware.j2meloader.config.ProfileModel");
            // The game's saved profile is changed in place; a fresh one only when it has none yet.
            Object model = Class.forName("ru.playsoftware.j2meloader.config.ProfilesManager").getMethod("loadConfig", java.io.File.class).invoke(null, configDir);
            if(model==null) model = mcls.getConstructor(java.io.File.class).newInstance(configDir);
            try{ mcls.getField("graphicsMode").setInt(model, 1); }catch(Throwable ignored){}
            try{ mcls.getField("screenFilter").setBoolean(model, filterBitmap); }catch(Throwable ignored){}
            try{ mcls.getField("shader").set(model, shaderInfo); }catch(Throwable ignored){}
            Class<?> mgr = Class.forName("ru.playsoftware.j2meloader.config.ProfilesManager");
            mgr.getMethod("saveConfig", mcls).invoke(null, model);
        }catch(Throwable t){ android.util.Log.w("RenvorioFloat","saveJarFilter: "+t.getMessage()); }
    }
    /**
     * Applies the new shader without restarting the game. It finds the current displayable and
     * walks its class hierarchy for the renderer and innerView fields. Then, on the GL thread, it
     * builds a ShaderProgram from Canvas's static shaderFilter and stores it in the renderer's
     * program field. It returns quietly if there is no current displayable, renderer or GL surface
     * view.
     */
    private static void refreshJarShaderLive(android.app.Activity a){
        try{
            Class<?> ch = Class.forName("javax.microedition.util.ContextHolder");
            Object microActivity = ch.getMethod("getActivity").invoke(null);
            if(microActivity==null) return;
            Object displayable = microActivity.getClass().getMethod("getCurrent").invoke(microActivity);
            if(displayable==null) return;
            // Canvas.renderer
            Class<?> cls = displayable.getClass();
            java.lang.reflect.Field rendF = null;
            while(cls!=null && rendF==null){
                try{ rendF = cls.getDeclaredField("renderer"); }catch(Throwable ig){ cls = cls.getSuperclass(); }
            }
            if(rendF==null) return; rendF.setAccessible(true);
            final Object renderer = rendF.get(displayable);
            if(renderer==null) return;
            // Canvas.innerView (GLSurfaceView)，在 GL 线程上 queueEvent
            Class<?> viewOwnerCls = displayable.getClass();
            java.lang.reflect.Field ivF = null;
            while(viewOwnerCls!=null && ivF==null){
                try{ ivF = viewOwnerCls.getDeclaredField("innerView"); }catch(Throwable ig){ viewOwnerCls = viewOwnerCls.getSuperclass(); }
            }
            if(ivF==null) return; ivF.setAccessible(true);
            Object innerView = ivF.get(displayable);
            if(innerView==null || !(innerView instanceof android.opengl.GLSurfaceView)) return;
            final android.opengl.GLSurfaceView gv = (android.opengl.GLSurfaceView) innerView;
            // The program is built inside queueEvent because GL objects must be created on the
            // thread that owns the GL context; requestRender then draws a frame with it.
            gv.queueEvent(new Runnable(){ public void run(){
                try{
                    Class<?> can = Class.forName("javax.microedition.lcdui.Canvas");
                    java.lang.reflect.Field sfF = can.getDeclaredField("shaderFilter");
                    sfF.setAccessible(true);
                    Object info = sfF.get(null);
                    Class<?> prog = Class.forName("javax.microedition.lcdui.graphics.ShaderProgram");
                    java.lang.reflect.Constructor<?> progCtor = prog.getConstructor(Class.forName("ru.playsoftware.j2meloader.config.ShaderInfo"));
                    Object program = progCtor.newInstance(info);
                    java.lang.reflect.Field progF = renderer.getClass().getDeclaredField("program");
                    progF.setAccessible(true);
                    progF.set(renderer, program);
                }catch(Throwable t){ android.util.Log.w("RenvorioFloat","shader live: "+t.getMessage()); }
            }});
            gv.requestRender();
        }catch(Throwable t){ android.util.Log.w("RenvorioFloat","refreshJarShaderLive: "+t.getMessage()); }
    }
    /**
     * Depth-first search that returns the first GLSurfaceView in child order, or null.
     */
    private static android.opengl.GLSurfaceView findGlSurface(android.view.ViewGroup vg){
        for(int i=0;i<vg.getChildCount();i++){
            android.view.View ch = vg.getChildAt(i);
            if(ch instanceof android.opengl.GLSurfaceView) return (android.opengl.GLSurfaceView)ch;
            if(ch instanceof android.view.ViewGroup){
                android.opengl.GLSurfaceView r = findGlSurface((android.view.ViewGroup)ch);
                if(r!=null) return r;
            }
        }
        return null;
    }
    /** 确保 shaderDir 下有 renvorio_*.fsh/.vsh 与 renvorio_filters.ini（每次覆盖写入）。*/
    private static void ensureJarShaders(android.app.Activity a) throws Exception{
        // Writes four fragment shaders, one shared vertex shader and an ini index into the
        // engine's shaders directory on every call, overwriting earlier copies.
        String shadersDir = String.valueOf(Class.forName("ru.playsoftware.j2meloader.config.Config")
                .getMethod("getShadersDir").invoke(null));
        java.io.File dir = new java.io.File(shadersDir);
        if(!dir.exists()) dir.mkdirs();
        // The vertex shader passes position and texture coordinates through unchanged; all
        // filtering happens in the fragment shaders.
        final String vsh = "attribute vec4 a_position;\nattribute vec2 a_texcoord0;\nvarying vec2 v_texcoord0;\nvoid main() {\n  gl_Position = a_position;\n  v_texcoord0 = a_texcoord0;\n}\n";
        // 柔和：轻度高斯 + 暖色
        final String softFsh = "precision mediump float;\nuniform sampler2D sampler0;\nuniform vec2 u_texelDelta;\nvarying vec2 v_texcoord0;\nvoid main() {\n  vec2 d = u_texelDelta * 4.5;\n  vec4 c = texture2D(sampler0, v_texcoord0) * 0.28;\n  c += texture2D(sampler0, v_texcoord0 + vec2(d.x, 0.0)) * 0.14;\n  c += texture2D(sampler0, v_texcoord0 - vec2(d.x, 0.0)) * 0.14;\n  c += texture2D(sampler0, v_texcoord0 + vec2(0.0, d.y)) * 0.14;\n  c += texture2D(sampler0, v_texcoord0 - vec2(0.0, d.y)) * 0.14;\n  c += texture2D(sampler0, v_texcoord0 + vec2(d.x, d.y)) * 0.08;\n  c += texture2D(sampler0, v_texcoord0 + vec2(-d.x, d.y)) * 0.08;\n  c += texture2D(sampler0, v_texcoord0 + vec2(d.x, -d.y)) * 0.08;\n  c += texture2D(sampler0, v_texcoord0 + vec2(-d.x, -d.y)) * 0.08;\n  // warm soft glow\n  c.rgb = mix(c.rgb, c.rgb * vec3(1.08, 1.02, 0.95), 0.55);\n  gl_FragColor = clamp(c, 0.0, 1.0);\n}\n";
        // 液晶电视：RGB 子像素 + 扫描线 + 微暗
        final String lcdFsh = "precision mediump float;\nuniform sampler2D sampler0;\nvarying vec2 v_texcoord0;\nvoid main() {\n  vec4 c = texture2D(sampler0, v_texcoord0);\n  float line = mod(gl_FragCoord.y, 3.0);\n  if (line < 1.0) c.rgb *= vec3(1.0, 0.78, 0.78);\n  else if (line < 2.0) c.rgb *= vec3(0.78, 1.0, 0.78);\n  else c.rgb *= vec3(0.78, 0.78, 1.0);\n  float scan = 0.88 + 0.12 * sin(v_texcoord0.y * 700.0);\n  gl_FragColor = vec4(c.rgb * scan, c.a);\n}\n";
        // 高清画面：拉普拉斯锐化
        final String hdFsh = "precision mediump float;\nuniform sampler2D sampler0;\nuniform vec2 u_texelDelta;\nvarying vec2 v_texcoord0;\nvoid main() {\n  vec4 c = texture2D(sampler0, v_texcoord0);\n  vec4 n = texture2D(sampler0, v_texcoord0 + vec2(0.0, u_texelDelta.y));\n  vec4 s = texture2D(sampler0, v_texcoord0 - vec2(0.0, u_texelDelta.y));\n  vec4 e = texture2D(sampler0, v_texcoord0 + vec2(u_texelDelta.x, 0.0));\n  vec4 w = texture2D(sampler0, v_texcoord0 - vec2(u_texelDelta.x, 0.0));\n  vec4 blur = (n + s + e + w) * 0.25;\n  vec4 sharpen = c * 2.2 - blur * 1.2;\n  sharpen.rgb = mix(sharpen.rgb, sharpen.rgb * vec3(1.06, 1.04, 1.08), 0.35);\n  gl_FragColor = clamp(sharpen, 0.0, 1.0);\n}\n";
        // 模糊视图：更强高斯 + 微扫描（比模糊荧屏更糊）
        final String blurFsh = "precision mediump float;\nuniform sampler2D sampler0;\nuniform vec2 u_texelDelta;\nvarying vec2 v_texcoord0;\nvoid main() {\n  vec2 d = u_texelDelta * 5.5;\n  vec4 c = texture2D(sampler0, v_texcoord0) * 0.18;\n  c += texture2D(sampler0, v_texcoord0 + vec2(d.x, 0.0)) * 0.12;\n  c += texture2D(sampler0, v_texcoord0 - vec2(d.x, 0.0)) * 0.12;\n  c += texture2D(sampler0, v_texcoord0 + vec2(0.0, d.y)) * 0.12;\n  c += texture2D(sampler0, v_texcoord0 - vec2(0.0, d.y)) * 0.12;\n  c += texture2D(sampler0, v_texcoord0 + vec2(d.x, d.y)) * 0.09;\n  c += texture2D(sampler0, v_texcoord0 + vec2(-d.x, d.y)) * 0.09;\n  c += texture2D(sampler0, v_texcoord0 + vec2(d.x, -d.y)) * 0.09;\n  c += texture2D(sampler0, v_texcoord0 + vec2(-d.x, -d.y)) * 0.09;\n  vec2 d2 = d * 1.8;\n  c += texture2D(sampler0, v_texcoord0 + vec2(d2.x, 0.0)) * 0.05;\n  c += texture2D(sampler0, v_texcoord0 - vec2(d2.x, 0.0)) * 0.05;\n  c += texture2D(sampler0, v_texcoord0 + vec2(0.0, d2.y)) * 0.05;\n  c += texture2D(sampler0, v_texcoord0 - vec2(0.0, d2.y)) * 0.05;\n  // CRT-ish scan + dim\n  float scan = 0.78 + 0.22 * sin(v_texcoord0.y * 480.0);\n  c.rgb *= scan;\n  gl_FragColor = clamp(c, 0.0, 1.0);\n}\n";
        // Soft samples 9 points 4.5 texels apart, with weights summing to 1.16 (0.28 + 4×0.14 +
        // 4×0.08), so it also brightens before clamping. Blur samples 13 points with weights
        // summing to 1.22, then scales by a scanline factor between 0.56 and 1.0. Hd outputs
        // 2.2×center − 1.2×neighbor average. Lcd tints rows by gl_FragCoord.y mod 3 and scales by
        // 0.76 to 1.0.
        writeText(new java.io.File(dir, "renvorio_soft.vsh"), vsh);
        writeText(new java.io.File(dir, "renvorio_lcd.vsh"),  vsh);
        writeText(new java.io.File(dir, "renvorio_hd.vsh"),   vsh);
        writeText(new java.io.File(dir, "renvorio_blur.vsh"), vsh);
        writeText(new java.io.File(dir, "renvorio_soft.fsh"), softFsh);
        writeText(new java.io.File(dir, "renvorio_lcd.fsh"),  lcdFsh);
        writeText(new java.io.File(dir, "renvorio_hd.fsh"),   hdFsh);
        writeText(new java.io.File(dir, "renvorio_blur.fsh"), blurFsh);
        // Each ini section names one shader pair. The soft section carries the same display name
        // as menu row 2, while applyJarFilter uses the soft shader for both rows 1 and 2.
        String ini = "[renvorio_soft]\nName=模糊荧屏\nAuthor=renvorio\nFragment=renvorio_soft.fsh\nVertex=renvorio_soft.vsh\n\n"
            + "[renvorio_lcd]\nName=液晶电视\nAuthor=renvorio\nFragment=renvorio_lcd.fsh\nVertex=renvorio_lcd.vsh\n\n"
            + "[renvorio_hd]\nName=高清画面\nAuthor=renvorio\nFragment=renvorio_hd.fsh\nVertex=renvorio_hd.vsh\n\n"
            + "[renvorio_blur]\nName=模糊视图\nAuthor=renvorio\nFragment=renvorio_blur.fsh\nVertex=renvorio_blur.vsh\n";
        writeText(new java.io.File(dir, "renvorio_filters.ini"), ini);
    }
    /**
     * Writes the string as UTF-8 bytes, replacing any existing file.
     */
    private static void writeText(java.io.File f, String s) throws Exception{
        java.io.FileOutputStream fos = new java.io.FileOutputStream(f);
        fos.write(s.getBytes("UTF-8"));
        fos.close();
    }

    /**
     * mrp filter menu. Rows map to modes 0..4 and are applied by applyFilter.
     */
    private static void showFilterSub(final android.app.Activity a){
        String[] items = {"模糊荧屏","视觉柔和","液晶电视","高清画面","模糊视图"};
        float density = a.getResources().getDisplayMetrics().density;
        LinearLayout wrap = new LinearLayout(a);
        wrap.setOrientation(LinearLayout.VERTICAL);
        ScrollView sv = new ScrollView(a); sv.addView(wrap);
        final Dialog dlg = buildShell(a, "画面滤镜", sv);
        // The Ralnorio row index is the value of Prefer.screenFilterMode. An unreadable value counts
        // as 0.
        int cur=0; try{ cur=Class.forName("com.ralnorio.core.Prefer").getField("screenFilterMode").getInt(null);}catch(Throwable ignored){}
        for(int i=0;i<items.length;i++){
            final int idx=i;
            wrap.addView(menuRow(a, dlg, items[i], (i==cur), new Runnable(){public void run(){ applyFilter(a, idx); }}));
            if(i<items.length-1) wrap.addView(divider(a, density));
        }
        dlg.show();
    }
    /**
     * Sets the static filter mode, copies it into the activity's tmpChoice field, and flushes the
     * emulator view so it redraws with the new mode. A missing class, field or method shows a
     * failure toast.
     */
    public static void applyFilter(android.app.Activity a, int mode){
        try{
            Class<?> prefCls = Class.forName("com.ralnorio.core.Prefer");
            prefCls.getField("screenFilterMode").setInt(null, mode);
            setField(a, "tmpChoice", mode);
            Object view = getField(a, "emulatorView");
            if(view!=null) view.getClass().getMethod("flush").invoke(view);
            Toast.makeText(a, "滤镜已切换", Toast.LENGTH_SHORT).show();
        }catch(Throwable t){
            Toast.makeText(a, "滤镜设置失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rows pair labels with scale tags. The current tag comes from MrpScreen.getScaleModeTag; if
     * that call fails, cur stays empty and no row is marked.
     */
    private static void showZoomSub(final android.app.Activity a){
        String[] items = {"适应屏幕","铺满画面","原始大小","两倍放大","三倍放大"};
        String[] tags  = {"proportional","stretch","original","2x","3x"};
        float density = a.getResources().getDisplayMetrics().density;
        LinearLayout wrap = new LinearLayout(a);
        wrap.setOrientation(LinearLayout.VERTICAL);
        ScrollView sv = new ScrollView(a); sv.addView(wrap);
        final Dialog dlg = buildShell(a, "画面缩放", sv);
        String cur="";
        try{ cur=(String)Class.forName("com.ralnorio.core.MrpScreen").getMethod("getScaleModeTag").invoke(null);}catch(Throwable ignored){}
        for(int i=0;i<items.length;i++){
            final String tag=tags[i];
            wrap.addView(menuRow(a, dlg, items[i], tag.equals(cur), new Runnable(){public void run(){ applyZoom(a, tag); }}));
            if(i<items.length-1) wrap.addView(divider(a, density));
        }
        dlg.show();
    }
    /**
     * Order matters: the static mode is parsed first, then the screen recomputes its scale from
     * it, then the view redraws.
     */
    public static void applyZoom(android.app.Activity a, String modeTag){
        try{
            Class.forName("com.ralnorio.core.MrpScreen").getMethod("parseScaleMode", String.class).invoke(null, modeTag);
            Object emu = getField(a, "emulator");
            if(emu!=null){
                Object scr = emu.getClass().getMethod("getScreen").invoke(emu);
                if(scr!=null) scr.getClass().getMethod("initScale").invoke(scr);
            }
            Object view = getField(a, "emulatorView");
            if(view!=null) view.getClass().getMethod("flush").invoke(view);
            Toast.makeText(a, "缩放已切换", Toast.LENGTH_SHORT).show();
        }catch(Throwable t){
            Toast.makeText(a, "缩放设置失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The single row tries runTool(0) on the activity and falls back to openToolBox; a toast
     * appears only if both fail.
     */
    private static void showToolBoxSub(final android.app.Activity a){
        float density = a.getResources().getDisplayMetrics().density;
        LinearLayout wrap = new LinearLayout(a);
        wrap.setOrientation(LinearLayout.VERTICAL);
        final Dialog dlg = buildShell(a, "工具宝箱", wrap);
        wrap.addView(menuRow(a, dlg, "按键精灵", false, new Runnable(){public void run(){
            try{ invoke(a, "runTool", new Class[]{int.class}, new Object[]{0});}
            catch(Throwable t){ try{ invoke(a, "openToolBox"); }catch(Throwable ig){ Toast.makeText(a,"打开失败",Toast.LENGTH_SHORT).show(); } }
        }}));
        dlg.show();
    }

    /**
     * Message dialog whose only row closes it; the null action makes menuRow just dismiss.
     */
    private static void showTipSub(final android.app.Activity a, String title, String msg){
        float density = a.getResources().getDisplayMetrics().density;
        LinearLayout wrap = new LinearLayout(a);
        wrap.setOrientation(LinearLayout.VERTICAL);
        TextView tv = new TextView(a);
        tv.setText(msg);
        tv.setTextColor(0xFFE1F5FE);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tv.setPadding((int)(16*density), (int)(14*density), (int)(16*density), (int)(8*density));
        wrap.addView(tv);
        final Dialog dlg = buildShell(a, title, wrap);
        wrap.addView(menuRow(a, dlg, "知道了", true, null));
        dlg.show();
    }

    /**
     * Slider for keypadOpacity over 0..255, default 255.
     */
    private static void showOpacitySub(final android.app.Activity a){
        showSeekSub(a, "按键透明", "keypadOpacity", 255, 255);
    }
    /**
     * Slider for TimerSpeed over 0..200, default 100.
     */
    private static void showSpeedSub(final android.app.Activity a){
        showSeekSub(a, "运行调速", "TimerSpeed", 200, 100);
    }
    /**
     * Reads the static Prefer field, or the default if unreadable, and clamps it to 0..max; for
     * speed, a stored 250 shows as 200. Every change is written back at once. It is also forwarded
     * to the activity's monitorOpacity or monitorSpeed listener, if that field holds a seek-bar
     * listener, so that listener runs as if its own slider moved.
     */
    private static void showSeekSub(final android.app.Activity a, String title, final String fieldName, int max, int defv){
        float density = a.getResources().getDisplayMetrics().density;
        LinearLayout wrap = new LinearLayout(a);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setPadding((int)(16*density), (int)(12*density), (int)(16*density), (int)(8*density));
        final TextView valTv = new TextView(a);
        valTv.setTextColor(0xFFFFF59D);
        valTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        valTv.setGravity(Gravity.CENTER);
        final SeekBar bar = new SeekBar(a);
        bar.setMax(max);
        int cur = defv;
        try{ cur = Class.forName("com.ralnorio.core.Prefer").getField(fieldName).getInt(null); }catch(Throwable ignored){}
        if(cur<0) cur=0; if(cur>max) cur=max;
        bar.setProgress(cur);
        valTv.setText(String.valueOf(cur));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
                valTv.setText(String.valueOf(progress));
                // 写回 Prefer，并触发对应面板的回调以便直接生效
                try{
                    Class.forName("com.ralnorio.core.Prefer").getField(fieldName).setInt(null, progress);
                    Object listener = getField(a, "keypadOpacity".equals(fieldName)?"monitorOpacity":"monitorSpeed");
                    if(listener instanceof SeekBar.OnSeekBarChangeListener){
                        ((SeekBar.OnSeekBarChangeListener)listener).onProgressChanged(seekBar, progress, fromUser);
                    }
                }catch(Throwable ignored){}
            }
            public void onStartTrackingTouch(SeekBar s){}
            public void onStopTrackingTouch(SeekBar s){}
        });
        wrap.addView(valTv);
        wrap.addView(bar);
        final Dialog dlg = buildShell(a, title, wrap);
        wrap.addView(menuRow(a, dlg, "关闭", true, null));
        dlg.show();
    }

    // ─────────────── 反射工具 ───────────────
    private static void setField(Object target, String name, int v) throws Exception {
        // Searches declared fields from the runtime class up through its superclasses, private
        // ones included. If no class declares the name, it returns without writing or throwing.
        Class<?> c = target.getClass();
        while (c != null) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                f.setInt(target, v);
                return;
            } catch (NoSuchFieldException e) { c = c.getSuperclass(); }
        }
    }
    /**
     * Same upward search as setField. Returns null when no class declares the name, which callers
     * treat as absent.
     */
    public static Object getField(Object target, String name) throws Exception {
        Class<?> c = target.getClass();
        while (c != null) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) { c = c.getSuperclass(); }
        }
        return null;
    }
    /**
     * Overload for a method with no parameters.
     */
    public static void invoke(Activity target, String method) throws Exception {
        invoke(target, method, new Class[0], new Object[0]);
    }
    /**
     * Finds a declared method with exactly these parameter types on the class or a superclass,
     * making private ones callable. It throws NoSuchMethodException when none matches;
     * showToolBoxSub relies on that exception to try its fallback.
     */
    public static void invoke(Activity target, String method, Class<?>[] sig, Object[] args) throws Exception {
        Class<?> c = target.getClass();
        Method m = null;
        while (c != null && m == null) {
            try { m = c.getDeclaredMethod(method, sig); } catch (NoSuchMethodException e) { c = c.getSuperclass(); }
        }
        if (m == null) throw new NoSuchMethodException(method);
        m.setAccessible(true);
        m.invoke(target, args);
    }
}
