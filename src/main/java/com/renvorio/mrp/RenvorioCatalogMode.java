/*
 * Keeps the selected resource catalog mode in private preferences and derives mode-dependent
 * labels, hints and download filtering from it. get maps any stored value to one of five
 * constants, falling back to mrp, and the isX, label and hint methods all read through it, so each
 * call reads preferences again. set writes the mode. syncDownloadedTab then walks the activity's
 * content view to relabel the downloaded tab and search hints, runs vod-specific refreshes, and
 * for the mrp, jar and fc modes starts a background thread that fills in missing download
 * metadata.
 */
package com.renvorio.mrp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

/** 资源目录模式：mrp 冒泡资源 | jar JAR 资源 | fc 红白机 | vod 影视 | mini 小游戏 */
public final class RenvorioCatalogMode {

    private static final String PREF = "renvorio_catalog_mode_v1";
    private static final String KEY = "mode";
    public static final String MODE_MRP = "mrp";
    public static final String MODE_JAR = "jar";
    public static final String MODE_FC = "fc";
    public static final String MODE_VOD = "vod";
    public static final String MODE_MINI = "mini";

    private RenvorioCatalogMode() {}

    public static String get(Context ctx) {
        try {
            // A missing key yields mrp, and any read error also ends at mrp below.
            String m = prefs(ctx).getString(KEY, MODE_MRP);
            if (MODE_JAR.equals(m)) return MODE_JAR;
            if (MODE_FC.equals(m)) return MODE_FC;
            if (MODE_VOD.equals(m)) return MODE_VOD;
            if (MODE_MINI.equals(m)) return MODE_MINI;
        } catch (Throwable ignore) {}
        return MODE_MRP;
    }

    public static boolean isJar(Context ctx) {
        return MODE_JAR.equals(get(ctx));
    }

    public static boolean isFc(Context ctx) {
        return MODE_FC.equals(get(ctx));
    }

    public static boolean isMrp(Context ctx) {
        return MODE_MRP.equals(get(ctx));
    }

    public static boolean isVod(Context ctx) {
        return MODE_VOD.equals(get(ctx));
    }

    public static boolean isMini(Context ctx) {
        return MODE_MINI.equals(get(ctx));
    }

    /**
     * Decides whether a downloaded file belongs to the current catalog, with the file extension
     * taking precedence over the given kind.
     */
    public static boolean matchesDownloadKind(Context ctx, String kind, String fileName) {
        // No file matches in vod or mini mode.
        if (isVod(ctx) || isMini(ctx)) return false;
        String k = kind == null ? "" : kind.trim();
        String fn = fileName == null ? "" : fileName.toLowerCase();
        // The lowercased name decides first: "Game.NES" with kind "mrp" becomes fc. Another
        // extension keeps the trimmed kind, or mrp if that is blank. An empty name keeps the kind
        // as given.
        if (fn.length() != 0) {
            if (fn.endsWith(".jar")) {
                k = "jar";
            } else if (fn.endsWith(".nes") || fn.endsWith(".fds") || fn.endsWith(".unf")
                || fn.endsWith(".unif")) {
                k = "fc";
            } else if (k.length() == 0) {
                k = "mrp";
            }
        }
        if (k.length() == 0) k = "mrp";
        String m = get(ctx);
        if (MODE_JAR.equals(m)) return "jar".equals(k);
        if (MODE_FC.equals(m)) return "fc".equals(k);
        // Reached in mrp mode, so a file whose kind is jar or fc, or any other non-mrp kind such
        // as "x.txt" with kind "zip", does not match.
        return "mrp".equals(k);
    }

    /**
     * A null or unknown mode is stored as mrp. apply() updates the in-memory preferences at once,
     * so get() right after sees the new mode. Switching to mini also binds RenvorioMiniApi, and its
     * errors are ignored.
     */
    public static void set(Context ctx, String mode) {
        String m = MODE_MRP;
        if (MODE_JAR.equals(mode)) m = MODE_JAR;
        else if (MODE_FC.equals(mode)) m = MODE_FC;
        else if (MODE_VOD.equals(mode)) m = MODE_VOD;
        else if (MODE_MINI.equals(mode)) m = MODE_MINI;
        prefs(ctx).edit().putString(KEY, m).apply();
        if (MODE_MINI.equals(m) && ctx != null) {
            try { RenvorioMiniApi.bind(ctx); } catch (Throwable ignore) {}
        }
    }

    /**
     * Only flips between mrp and jar: from fc, vod or mini it goes to jar.
     */
    public static String toggle(Context ctx) {
        String next = isJar(ctx) ? MODE_MRP : MODE_JAR;
        set(ctx, next);
        return next;
    }

    public static String label(Context ctx) {
        String m = get(ctx);
        if (MODE_JAR.equals(m)) return "JAR";
        if (MODE_FC.equals(m)) return "FC";
        if (MODE_VOD.equals(m)) return "影视";
        if (MODE_MINI.equals(m)) return "小游戏";
        return "MRP";
    }

    public static String switchToastMsg(String mode) {
        if (MODE_JAR.equals(mode)) return "已切换到 JAR 资源";
        if (MODE_FC.equals(mode)) return "已切换到 FC 游戏";
        if (MODE_VOD.equals(mode)) return "已切换到影视";
        if (MODE_MINI.equals(mode)) return "已切换到小游戏";
        return "已切换到 MRP 资源";
    }

    /**
     * This text is fixed. RenvorioCatalogBubbleHelper finds the resource button by this exact string.
     */
    public static String switchButtonLabel(Context ctx) {
        return "资源";
    }

    public static String brandTitle(Context ctx) {
        return "乐匣-" + label(ctx);
    }

    /**
     * vod gives 历史, mini gives 最近, jar gives 已安装, and any other mode gives 已下载.
     */
    public static String downloadedTabLabel(Context ctx) {
        if (isVod(ctx)) return "历史";
        if (isMini(ctx)) return "最近";
        return isJar(ctx) ? "已安装" : "已下载";
    }

    public static String downloadedLoadingTitle(Context ctx) {
        if (isVod(ctx)) return "加载观看历史…";
        if (isMini(ctx)) return "加载最近玩过…";
        return isJar(ctx) ? "加载已安装…" : "加载已下载…";
    }

    public static String searchHint(Context ctx) {
        if (isVod(ctx)) return "搜索资源";
        if (isMini(ctx)) return "搜索小游戏";
        return "搜索游戏";
    }

    /**
     * The labels come from the currently stored mode, so call this after set. An error while
     * relabeling views still lets the filter button and refresh steps run.
     */
    public static void syncDownloadedTab(Activity activity) {
        if (activity == null) return;
        try {
            String tab = downloadedTabLabel(activity);
            String search = searchHint(activity);
            View root = activity.findViewById(android.R.id.content);
            syncTabButtons(root, tab);
            syncSearchHint(root, search);
        } catch (Throwable ignore) {}
        try {
            RenvorioVodCastUi.syncFilterButton(activity);
        } catch (Throwable ignore) {}
        if (isVod(activity)) {
            try {
                RenvorioVodListUi.onHallResume(activity);
            } catch (Throwable ignore) {}
            return;
        }
        if (isMini(activity)) return;
        // The background thread gets the application context rather than the activity, and its
        // errors are dropped.
        final Context app = activity.getApplicationContext();
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    RenvorioDlIndex.enrichMissingMeta(app);
                } catch (Throwable ignore) {}
            }
        }, "renvorio-meta-enrich").start();
    }

    /**
     * Text is trimmed and matched against every tab label this class produces, plus 片单, exactly or
     * by prefix, so relabeling works whichever mode was active before. Every matching TextView in
     * the tree is changed, not just the first.
     */
    private static void syncTabButtons(View root, String tab) {
        if (root == null || tab == null) return;
        if (root instanceof TextView) {
            TextView tv = (TextView) root;
            CharSequence t = tv.getText();
            if (t != null) {
                String s = t.toString().trim();
                if ("已下载".equals(s) || "已安装".equals(s) || "片单".equals(s) || "历史".equals(s) || "最近".equals(s)
                    || s.startsWith("已下") || s.startsWith("已安") || s.startsWith("历史") || s.startsWith("最近")) {
                    tv.setText(tab);
                }
            }
        }
        if (root instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) root;
            for (int i = 0; i < vg.getChildCount(); i++) {
                syncTabButtons(vg.getChildAt(i), tab);
            }
        }
    }

    private static void syncSearchHint(View root, String hint) {
        if (root == null || hint == null) return;
        if (root instanceof EditText) {
            EditText et = (EditText) root;
            CharSequence cur = et.getHint();
            String s = cur == null ? "" : cur.toString();
            // Any hint beginning with 搜索 is replaced, which already covers the three exact values.
            if ("搜索游戏".equals(s) || "搜索资源".equals(s) || "搜索小游戏".equals(s) || s.startsWith("搜索")) {
                et.setHint(hint);
            }
        }
        if (root instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) root;
            for (int i = 0; i < vg.getChildCount(); i++) {
                syncSearchHint(vg.getChildAt(i), hint);
            }
        }
    }

    /**
     * ctx must not be null; get swallows the resulting exception and returns mrp, while set lets
     * it propagate.
     */
    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREF, Activity.MODE_PRIVATE);
    }
}
