/*
 * Holds the shared dark-blue palette and applies it to activities. applyWindow colours the system
 * bars and action bar. polishContent schedules tintTree to recolour the content view tree by
 * widget type once views exist. panelBg and headerBg build matching gradient drawables. The
 * userMessage overloads reduce a Throwable or raw text to a short user-facing message: the
 * Throwable version walks the cause chain and delegates message text to the String version, and
 * launchFailToast prefixes a module name to that result.
 */
package com.renvorio.mrp;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.InflateException;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

/** 深海蓝主题染色、窗口美化、错误文案。 */
public final class RenvorioUiHelper {
    /**
     * Shared ARGB palette, which RenvorioThemeUi also reads.
     */
    public static final int C_NAVY_DEEP = 0xFF002244;
    public static final int C_NAVY = 0xFF001A33;
    public static final int C_HEADER = 0xFF0D4A8A;
    public static final int C_HEADER_TOP = 0xFF1A6BB5;
    public static final int C_CYAN = 0xFF4FC3F7;
    public static final int C_TEXT = 0xFFFFFFFF;
    public static final int C_TEXT_DIM = 0xFFB3E5FC;

    private RenvorioUiHelper() {}

    /**
     * The two try blocks are separate, so a failure while colouring the window still lets the
     * action bar be coloured.
     */
    public static void applyWindow(Activity activity) {
        if (activity == null) return;
        try {
            Window w = activity.getWindow();
            if (w == null) return;
            // Translucent status must be cleared and system-bar drawing enabled, otherwise
            // setStatusBarColor has no visible effect.
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(C_HEADER);
            w.setNavigationBarColor(C_NAVY);
            View decor = w.getDecorView();
            int flags = decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            // Clearing the light-status-bar flag keeps the status bar icons light against the dark
            // header colour.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decor.setSystemUiVisibility(flags);
            decor.setBackgroundColor(C_NAVY);
        } catch (Throwable ignored) {}
        try {
            if (activity.getActionBar() != null) {
                activity.getActionBar().setBackgroundDrawable(new ColorDrawable(C_HEADER));
            }
        } catch (Throwable ignored) {}
    }

    /** 在内容视图布局后延迟染色整棵视图树。 */
    public static void polishContent(Activity activity) {
        if (activity == null) return;
        View root = activity.findViewById(android.R.id.content);
        if (root == null) return;
        // Posting defers the walk until after the pending layout pass, so that views added during
        // setup exist; any exception during tinting is dropped.
        root.post(new Runnable() {
            public void run() {
                try {
                    tintTree(root, 0);
                } catch (Throwable ignored) {}
            }
        });
    }

    /**
     * Depth is capped at 24. EditText is tested before TextView because it is a subclass. ListView
     * and Spinner are also ViewGroups, so their children are still visited below. Only groups at
     * depth 2 or less are forced to a navy background, while deeper containers keep their own.
     */
    private static void tintTree(View v, int depth) {
        if (v == null || depth > 24) return;
        if (v instanceof ListView) {
            ListView lv = (ListView) v;
            lv.setBackgroundColor(C_NAVY);
            lv.setCacheColorHint(C_NAVY);
            lv.setDivider(new ColorDrawable(0x334FC3F7));
            lv.setDividerHeight(Math.max(1, (int) v.getResources().getDisplayMetrics().density));
            lv.setSelector(new ColorDrawable(0x331E88E5));
        } else if (v instanceof EditText) {
            EditText et = (EditText) v;
            et.setTextColor(C_TEXT);
            et.setHintTextColor(0x99B3E5FC);
            et.setBackgroundColor(0xFF0A3A66);
            int pad = (int) (8 * v.getResources().getDisplayMetrics().density);
            et.setPadding(pad, pad, pad, pad);
        } else if (v instanceof Spinner) {
            v.setBackgroundColor(0xFF0A3A66);
        } else if (v instanceof TextView) {
            TextView tv = (TextView) v;
            CharSequence t = tv.getText();
            int curColor = tv.getCurrentTextColor();
            // A colour of 0 (fully transparent) and any dark colour become white. Labels ending in
            // 设置 then become cyan, overriding that white.
            if (isDark(curColor) || curColor == 0) {
                tv.setTextColor(C_TEXT);
            }
            if (t != null) {
                String s = t.toString();
                if ("基本设置".equals(s) || "运行设置".equals(s)
                        || s.endsWith("设置")) {
                    tv.setTextColor(C_CYAN);
                }
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            if (depth <= 2) {
                try { g.setBackgroundColor(C_NAVY); } catch (Throwable ignored) {}
            }
            for (int i = 0; i < g.getChildCount(); i++) {
                tintTree(g.getChildAt(i), depth + 1);
            }
        }
    }

    /**
     * Alpha 0 counts as dark. Otherwise it uses weighted luma: for example, 0xFF333333 gives 51,
     * which is dark, while 0xFF808080 gives 128, which is not.
     */
    private static boolean isDark(int c) {
        if (((c >> 24) & 0xFF) == 0) return true;
        double lum = 0.299 * ((c >> 16) & 0xFF) + 0.587 * ((c >> 8) & 0xFF) + 0.114 * (c & 0xFF);
        return lum < 80;
    }

    public static GradientDrawable panelBg(float density) {
        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF0A3A66, C_NAVY_DEEP});
        gd.setCornerRadius(10 * density);
        // The stroke is never thinner than 1px: at density 0.5, 1.5×0.5 = 0.75 truncates to 0,
        // which is raised to 1.
        gd.setStroke(Math.max(1, (int) (1.5f * density)), C_CYAN);
        return gd;
    }

    public static GradientDrawable headerBg() {
        return new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{C_HEADER_TOP, C_HEADER});
    }

    /**
     * Up to 6 InvocationTargetException wrappers are stripped first. Then up to 8 links of the
     * cause chain are checked, which also bounds a cyclic chain. Type or class-name matches win,
     * followed by the parsed message. If nothing matches, the top throwable's message, or else its
     * class name, goes through the String version.
     */
    public static String userMessage(Throwable t) {
        if (t == null) return "操作失败，请稍后重试";
        int guard = 0;
        while ((t instanceof InvocationTargetException)
                && t.getCause() != null && guard++ < 6) {
            t = t.getCause();
        }
        Throwable cur = t;
        guard = 0;
        while (cur != null && guard++ < 8) {
            String cn = cur.getClass().getSimpleName();
            // Class names are compared as well as instanceof, so that matching types not imported
            // here are also recognised.
            if (cur instanceof UnknownHostException
                    || cur instanceof SocketTimeoutException
                    || cur instanceof ConnectException
                    || cur instanceof NoRouteToHostException
                    || cur instanceof SSLException
                    || "NetworkOnMainThreadException".equals(cn)
                    || "InterruptedIOException".equals(cn)) {
                return "网络连接失败，请检查网络后重试";
            }
            if (cur instanceof UnsatisfiedLinkError
                    || "UnsatisfiedLinkError".equals(cn)) {
                return "播放组件加载失败，请重试或清除应用数据后再试";
            }
            if (cur instanceof Resources.NotFoundException
                    || "NotFoundException".equals(cn)
                    || (cur.getMessage() != null
                    && cur.getMessage().toLowerCase().contains("resource id"))) {
                return "播放器资源加载失败，请清除应用数据后重试";
            }
            if (cur instanceof InflateException
                    || "InflateException".equals(cn)) {
                String im = cur.getMessage();
                if (im != null && im.toLowerCase().contains("resource id")) {
                    return "播放器资源加载失败，请清除应用数据后重试";
                }
                if (im != null && im.length() > 0 && im.length() < 120) {
                    return "播放器界面加载失败: " + im;
                }
                return "播放器界面加载失败，请重试";
            }
            String m = cur.getMessage();
            if (m != null && m.length() > 0) {
                String parsed = userMessage(m);
                // A network verdict parsed from any message in the chain is returned at once.
                if ("网络连接失败，请检查网络后重试".equals(parsed)) return parsed;
                // 避免裸类名(java.net.*等)或原始堆栈直接上屏
                if (m.equals(cn) || m.length() >= 160 || m.startsWith("java.")
                        || m.contains("Exception:")) {
                    if (parsed != null && !parsed.equals(m) && parsed.length() < 160) {
                        return parsed;
                    }
                    cur = cur.getCause();
                    continue;
                }
                return parsed;
            }
            cur = cur.getCause();
        }
        String rawTop = t.getMessage();
        if (rawTop == null || rawTop.length() == 0) {
            rawTop = t.getClass().getSimpleName();
        }
        return userMessage(rawTop);
    }

    public static String userMessage(String raw) {
        if (raw == null) return "操作失败，请稍后重试";
        String m = raw.trim();
        if (m.length() == 0) return "操作失败，请稍后重试";
        String lower = m.toLowerCase();
        if (lower.contains("unknownhost")
                || lower.contains("unable to resolve host")
                || lower.contains("no address associated")
                || lower.contains("network is unreachable")
                || lower.contains("failed to connect")
                || lower.contains("connection refused")
                || lower.contains("connection reset")
                || lower.contains("timeout")
                || lower.contains("timed out")
                || lower.contains("sslhandshake")
                || lower.contains("cleartext")
                || lower.contains("econnrefused")
                || lower.contains("enotfound")
                || lower.contains("software caused connection abort")
                || lower.contains("unexpected end of stream")
                || lower.contains("broken pipe")
                || lower.contains("networkonmainthread")) {
            return "网络连接失败，请检查网络后重试";
        }
        if (lower.contains("请先登录")) {
            return "请先登录后再试";
        }
        // 播放器组件资源缺失：不展示 NotFoundException / Resource ID / #0x7f0x... 等技术串
        if (lower.contains("resource id")
                || lower.startsWith("resource not found")) {
            return "播放器资源加载失败，请清除应用数据后重试";
        }
        // 剥离 URL、域名、IP 地址与十六进制串
        String cleaned = m
                .replaceAll("(?i)https?://[^\\s\"'<>\\]\\)]+", "")
                .replaceAll("(?i)\\b[a-z0-9][a-z0-9._-]*\\.(top|com|cn|net|org|io|cc|xyz|me)(:\\d+)?\\b", "")
                .replaceAll("\\b\\d{1,3}(?:\\.\\d{1,3}){3}(?::\\d+)?\\b", "")
                .replaceAll("(?i)#?0x[0-9a-f]+", "")
                .trim()
                .replace('\'', ' ')
                .replace('"', ' ')
                .replaceAll("\\s{2,}", " ")
                .trim();
        if (cleaned.equalsIgnoreCase("Resource ID") || cleaned.equalsIgnoreCase("Resource")) {
            return "播放器资源加载失败，请清除应用数据后重试";
        }
        // Text that is emptied by cleaning (for example, a message that was only a URL), the
        // literal "null", or input containing one of the listed substrings is reported as a
        // network failure.
        if (cleaned.length() == 0
                || cleaned.equalsIgnoreCase("null")
                || lower.contains("saaszx")
                || lower.contains("j2mejs")
                || lower.contains("resolve host")) {
            return "网络连接失败，请检查网络后重试";
        }
        // Cleaned text longer than 80 characters keeps its first 80 characters and gains an
        // ellipsis.
        if (cleaned.length() > 80) return cleaned.substring(0, 80) + "…";
        return cleaned;
    }

    /**
     * A network message is returned without the module prefix. Otherwise moduleName is joined
     * directly to the message with no separator.
     */
    public static String launchFailToast(String moduleName, Throwable t) {
        String ui = userMessage(t);
        if ("网络连接失败，请检查网络后重试".equals(ui)) return ui;
        if (moduleName == null || moduleName.length() == 0) return ui;
        return moduleName + ui;
    }
}
