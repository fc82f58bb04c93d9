/*
 * Stores the on-screen FC gamepad layout: for each button, a centre x/y as fractions of the canvas
 * width and height, a scale and a visibility flag, plus one opacity shared by all buttons. Static
 * helpers keep the turbo interval, the custom combo masks and labels, and the viewport height in
 * SharedPreferences. Defaults come from a server template string held in a static field and
 * mirrored in preferences; the constructor applies that template when it parses, and otherwise
 * uses built-in coordinates. load() and reset() hydrate the cached template before constructing,
 * and fetchAndCacheServerDefault replaces it from the network. Code that builds a layout directly
 * must hydrate or fetch first to get server defaults.
 */
package com.renvorio.mrp;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * FC 虚拟手柄布局。
 *
 * 布局支持服务器统一默认模板；用户点「保存」后存本机；点「恢复默认」优先使用缓存的服务器模板。
 */
public final class RenvorioFcPadLayout {
    /**
     * Each index is a slot in the parallel arrays below and the suffix of the "b"+index key in
     * layout JSON, so renumbering breaks saved layouts and cached templates.
     */
    public static final int IDX_UP = 0;
    public static final int IDX_DOWN = 1;
    public static final int IDX_LEFT = 2;
    public static final int IDX_RIGHT = 3;
    public static final int IDX_A = 4;
    public static final int IDX_B = 5;
    public static final int IDX_SELECT = 6;
    public static final int IDX_START = 7;
    public static final int IDX_MENU = 8;
    public static final int IDX_AA = 9;
    public static final int IDX_BB = 10;
    public static final int IDX_AB = 11;
    public static final int IDX_JOY = 12;
    /** 连发：AA+BB 合并 */
    public static final int IDX_AABB = 13;
    /** 连发：可配置组合 */
    public static final int IDX_C1 = 14;
    public static final int IDX_C2 = 15;
    public static final int IDX_C3 = 16;

    /**
     * Sizes every array and bounds every loop; a new button needs a LABELS entry, built-in
     * defaults in applyDefaults and an index below this count.
     */
    public static final int COUNT = 17;

    /**
     * Button bit flags; combo masks OR them together, e.g. MASK_A | MASK_B = 3.
     */
    public static final int MASK_A = 1;
    public static final int MASK_B = 2;
    public static final int MASK_SELECT = 4;
    public static final int MASK_START = 8;
    public static final int MASK_UP = 16;
    public static final int MASK_DOWN = 32;
    public static final int MASK_LEFT = 64;
    public static final int MASK_RIGHT = 128;

    /**
     * Indexed by the IDX constants, so its 17 entries must stay in the same order.
     */
    public static final String[] LABELS = new String[]{
            "↑", "↓", "←", "→", "A", "B", "SEL", "ST", "菜单",
            "AA", "BB", "A+B", "摇杆", "AA+BB", "连1", "连2", "连3"
    };

    /**
     * PREF holds the user layout, the server template, the turbo interval and the combo keys;
     * DISPLAY_PREF holds only viewportH.
     */
    public static final String PREF = "renvorio_fc_pad_v7";
    public static final String DISPLAY_PREF = "renvorio_fc_display_v1";
    private static final String KEY_SERVER_DEFAULT = "server_default";
    private static final String KEY_TURBO_MS = "turbo_ms";
    /**
     * Both combo prefixes get the button index appended, e.g. "combo_mask_14" for IDX_C1.
     */
    private static final String KEY_COMBO_MASK = "combo_mask_";
    private static final String KEY_COMBO_LABEL = "combo_label_";

    /** 连发默认间隔（ms） */
    public static final int DEFAULT_TURBO_MS = 45;

    /**
     * cx and cy are fractions of the canvas size, e.g. 0.16 places a centre at 16% of the width.
     */
    public final float[] cx = new float[COUNT];
    public final float[] cy = new float[COUNT];
    public final float[] scale = new float[COUNT];
    public final boolean[] visible = new boolean[COUNT];
    public float opacity = 0.48f;

    /**
     * Volatile because refreshServerDefaultAsync writes it on a background thread while
     * constructors on other threads read it.
     */
    private static volatile String sServerDefaultRaw;

    /**
     * Seven turbo indices: AA, BB, A+B, AA+BB and the three custom combos.
     */
    public static boolean isTurbo(int idx) {
        return idx == IDX_AA || idx == IDX_BB || idx == IDX_AB || idx == IDX_AABB
                || idx == IDX_C1 || idx == IDX_C2 || idx == IDX_C3;
    }

    public static boolean isCustomCombo(int idx) {
        return idx == IDX_C1 || idx == IDX_C2 || idx == IDX_C3;
    }

    public static boolean isJoy(int idx) {
        return idx == IDX_JOY;
    }

    public static boolean isDpadButton(int idx) {
        return idx == IDX_UP || idx == IDX_DOWN || idx == IDX_LEFT || idx == IDX_RIGHT;
    }

    public RenvorioFcPadLayout() {
        applyDefaults();
    }

    public void applyDefaults() {
        // A template only overlays the buttons it names, so on a new instance any button it omits
        // keeps zero coordinates and scale; ensureExtraDefaults refills only the four extra
        // buttons.
        if (applyFromServerRaw(sServerDefaultRaw)) {
            ensureExtraDefaults();
            return;
        }
        // 无服务器模板时使用内置坐标（相对画布宽高的比例）
        set(IDX_UP, 0.16f, 0.72f, 0.85f, false);
        set(IDX_DOWN, 0.16f, 0.90f, 0.85f, false);
        set(IDX_LEFT, 0.08f, 0.81f, 0.85f, false);
        set(IDX_RIGHT, 0.24f, 0.81f, 0.85f, false);
        set(IDX_JOY, 0.16f, 0.78f, 1.6f, true);
        set(IDX_BB, 0.74f, 0.68f, 0.92f, true);
        set(IDX_AA, 0.88f, 0.62f, 0.92f, true);
        set(IDX_A, 0.88f, 0.78f, 1.0f, true);
        set(IDX_B, 0.74f, 0.84f, 1.0f, true);
        set(IDX_SELECT, 0.42f, 0.93f, 0.72f, true);
        set(IDX_START, 0.54f, 0.93f, 0.72f, true);
        set(IDX_MENU, 0.94f, 0.08f, 0.82f, true);
        set(IDX_AB, 0.66f, 0.88f, 0.82f, false);
        set(IDX_AABB, 0.58f, 0.78f, 0.88f, false);
        set(IDX_C1, 0.50f, 0.70f, 0.85f, false);
        set(IDX_C2, 0.42f, 0.78f, 0.85f, false);
        set(IDX_C3, 0.34f, 0.70f, 0.85f, false);
        opacity = 0.48f;
    }

    /**
     * A scale of 0.01 or less counts as unset. For example, a template with no b14 entry leaves
     * scale[14] at 0, and C1 then gets its built-in position.
     */
    private void ensureExtraDefaults() {
        if (scale[IDX_AABB] <= 0.01f) set(IDX_AABB, 0.58f, 0.78f, 0.88f, false);
        if (scale[IDX_C1] <= 0.01f) set(IDX_C1, 0.50f, 0.70f, 0.85f, false);
        if (scale[IDX_C2] <= 0.01f) set(IDX_C2, 0.42f, 0.78f, 0.85f, false);
        if (scale[IDX_C3] <= 0.01f) set(IDX_C3, 0.34f, 0.70f, 0.85f, false);
    }

    private boolean applyFromServerRaw(String raw) {
        // Strings shorter than 8 characters count as no template, so applyDefaults falls through
        // to the built-in coordinates.
        if (raw == null || raw.length() < 8) return false;
        try {
            return applyFromJson(new JSONObject(raw));
        } catch (Throwable ignored) {
            return false;
        }
    }

    public boolean applyFromJson(JSONObject j) {
        if (j == null) return false;
        try {
            // Opacity is clamped to the range 0.05 to 1, e.g. 1.3 becomes 1. It is assigned even
            // when the method later returns false.
            opacity = (float) j.optDouble("opacity", 0.48);
            if (opacity < 0.05f) opacity = 0.05f;
            if (opacity > 1f) opacity = 1f;
            // The result is true only if the JSON has an "opacity" key or at least one bN object,
            // so "{}" is rejected as a template.
            boolean any = j.has("opacity");
            for (int i = 0; i < COUNT; i++) {
                JSONObject o = j.optJSONObject("b" + i);
                if (o == null) continue;
                any = true;
                // Missing fields keep the current values, so a partial entry changes only the
                // fields it holds.
                cx[i] = (float) o.optDouble("x", cx[i]);
                cy[i] = (float) o.optDouble("y", cy[i]);
                scale[i] = (float) o.optDouble("s", scale[i]);
                visible[i] = o.optBoolean("v", visible[i]);
            }
            ensureExtraDefaults();
            return any;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private void set(int i, float x, float y, float s, boolean v) {
        cx[i] = x;
        cy[i] = y;
        scale[i] = s;
        visible[i] = v;
    }

    /**
     * Stored values are clamped to 20–200 ms, e.g. 10 becomes 20. Any exception, such as a null
     * context, yields the 45 ms default.
     */
    public static int loadTurboMs(Context c) {
        try {
            int v = prefs(c).getInt(KEY_TURBO_MS, DEFAULT_TURBO_MS);
            if (v < 20) v = 20;
            if (v > 200) v = 200;
            return v;
        } catch (Throwable ignored) {
            return DEFAULT_TURBO_MS;
        }
    }

    public static void saveTurboMs(Context c, int ms) {
        if (ms < 20) ms = 20;
        if (ms > 200) ms = 200;
        try {
            prefs(c).edit().putInt(KEY_TURBO_MS, ms).apply();
        } catch (Throwable ignored) {
        }
    }

    /** 连1/2/3 默认组合 mask */
    public static int defaultComboMask(int idx) {
        // C1 defaults to A|B (3), C2 to A (1) and C3 to B (2); any other index falls back to 3.
        if (idx == IDX_C1) return MASK_A | MASK_B;
        if (idx == IDX_C2) return MASK_A;
        if (idx == IDX_C3) return MASK_B;
        return MASK_A | MASK_B;
    }

    public static int loadComboMask(Context c, int idx) {
        if (!isCustomCombo(idx)) return 0;
        try {
            int def = defaultComboMask(idx);
            int v = prefs(c).getInt(KEY_COMBO_MASK + idx, def);
            // A stored 0 would press no buttons, so it maps to the default mask, just as
            // saveComboMask never stores 0.
            if (v == 0) return def;
            return v;
        } catch (Throwable ignored) {
            return defaultComboMask(idx);
        }
    }

    public static void saveComboMask(Context c, int idx, int mask) {
        if (!isCustomCombo(idx)) return;
        if (mask == 0) mask = defaultComboMask(idx);
        try {
            prefs(c).edit().putInt(KEY_COMBO_MASK + idx, mask).apply();
        } catch (Throwable ignored) {
        }
    }

    public static String loadComboLabel(Context c, int idx) {
        // Only C1–C3 have editable labels; other indices return their fixed entry.
        if (!isCustomCombo(idx)) return LABELS[idx];
        try {
            String s = prefs(c).getString(KEY_COMBO_LABEL + idx, "");
            if (s == null || s.length() == 0) return LABELS[idx];
            return s;
        } catch (Throwable ignored) {
            return LABELS[idx];
        }
    }

    public static void saveComboLabel(Context c, int idx, String label) {
        if (!isCustomCombo(idx)) return;
        try {
            if (label == null) label = "";
            label = label.trim();
            // The label is trimmed and cut to 6 characters, e.g. "  Fire Blast " becomes "Fire B".
            // An empty result is stored as is, and loadComboLabel then returns the fixed label.
            if (label.length() > 6) label = label.substring(0, 6);
            prefs(c).edit().putString(KEY_COMBO_LABEL + idx, label).apply();
        } catch (Throwable ignored) {
        }
    }

    public static String labelFor(Context c, int idx) {
        // Out-of-range indices get "?" instead of indexing LABELS.
        if (idx < 0 || idx >= COUNT) return "?";
        if (isCustomCombo(idx)) {
            String s = loadComboLabel(c, idx);
            if (s != null && s.length() > 0) return s;
        }
        return LABELS[idx];
    }

    public static RenvorioFcPadLayout load(Context c) {
        // Hydrating first lets the constructor see a template cached in an earlier process, so
        // buttons missing from the saved layout fall back to server values.
        hydrateServerDefaultFromPrefs(c);
        RenvorioFcPadLayout l = new RenvorioFcPadLayout();
        try {
            String j = prefs(c).getString("layout", "");
            if (j == null || j.length() == 0) return l;
            JSONObject o = new JSONObject(j);
            // Unlike applyFromJson, this opacity is taken as stored, without clamping. Each bN
            // entry overlays the defaults field by field.
            l.opacity = (float) o.optDouble("opacity", l.opacity);
            for (int i = 0; i < COUNT; i++) {
                JSONObject b = o.optJSONObject("b" + i);
                if (b == null) continue;
                l.cx[i] = (float) b.optDouble("x", l.cx[i]);
                l.cy[i] = (float) b.optDouble("y", l.cy[i]);
                l.scale[i] = (float) b.optDouble("s", l.scale[i]);
                l.visible[i] = b.optBoolean("v", l.visible[i]);
            }
            l.ensureExtraDefaults();
        } catch (Throwable ignored) {
        }
        // If parsing fails partway, the layout is still returned with the defaults plus any
        // overlay applied before the error.
        return l;
    }

    public void save(Context c) {
        try {
            JSONObject o = new JSONObject();
            // Every button is written, so a saved layout fully determines the positions on the
            // next load.
            o.put("opacity", opacity);
            for (int i = 0; i < COUNT; i++) {
                JSONObject b = new JSONObject();
                b.put("x", cx[i]);
                b.put("y", cy[i]);
                b.put("s", scale[i]);
                b.put("v", visible[i]);
                o.put("b" + i, b);
            }
            prefs(c).edit().putString("layout", o.toString()).apply();
        } catch (Throwable ignored) {
        }
    }

    /** 恢复默认：优先服务器模板，否则本文件默认坐标。 */
    public static void reset(Context c) {
        hydrateServerDefaultFromPrefs(c);
        // The constructor applies the template that was just hydrated, or the built-in
        // coordinates. Saving the result overwrites the user's layout.
        RenvorioFcPadLayout fresh = new RenvorioFcPadLayout();
        // applyDefaults 内已 applyFromServerRaw；保存一份本机供离线
        fresh.save(c);
    }

    public static void cacheServerDefault(Context c, JSONObject template) {
        if (template == null) return;
        try {
            String raw = template.toString();
            // The in-memory copy is set before the preferences write, so constructors in this
            // process see the new template at once. A null context still updates memory.
            sServerDefaultRaw = raw;
            if (c != null) {
                prefs(c).edit().putString(KEY_SERVER_DEFAULT, raw).apply();
            }
        } catch (Throwable ignored) {
        }
    }

    public static void hydrateServerDefaultFromPrefs(Context c) {
        // An in-memory template of more than 8 characters wins; preferences are read only to fill
        // an empty cache.
        if (sServerDefaultRaw != null && sServerDefaultRaw.length() > 8) return;
        if (c == null) return;
        try {
            String raw = prefs(c).getString(KEY_SERVER_DEFAULT, "");
            if (raw != null && raw.length() > 8) sServerDefaultRaw = raw;
        } catch (Throwable ignored) {
        }
    }

    public static void refreshServerDefaultAsync(final Context ctx) {
        if (ctx == null) return;
        // Only the application context is passed to the thread, so the fetch keeps no reference to
        // the caller's context.
        final Context app = ctx.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetchAndCacheServerDefault(app);
            }
        }, "fc-pad-tpl").start();
    }

    /**
     * Blocks the caller for RenvorioApi.fcPadTemplates(). Returns true when a template was fetched,
     * or when an earlier cached one is still available.
     */
    public static boolean fetchAndCacheServerDefault(Context c) {
        hydrateServerDefaultFromPrefs(c);
        try {
            JSONObject j = RenvorioApi.fcPadTemplates();
            // A response without a "template" object is treated as the template itself.
            JSONObject tpl = j != null ? j.optJSONObject("template") : null;
            // 无 template 字段时整个响应即模板；只缓存真有 opacity 或按键项的模板
            if (tpl == null) {
                tpl = j;
            }
            // The response is validated on a throwaway layout: it is cached only if it has an
            // opacity or at least one bN entry.
            if (tpl != null && new RenvorioFcPadLayout().applyFromJson(tpl)) {
                cacheServerDefault(c, tpl);
                return true;
            }
        } catch (Throwable ignored) {
        }
        // On a network error, an exception or an invalid response, the result still reports true
        // when an earlier template is cached.
        return sServerDefaultRaw != null && sServerDefaultRaw.length() > 8;
    }

    public static boolean hasUserLayout(Context c) {
        if (c == null) return false;
        try {
            String j = prefs(c).getString("layout", "");
            // Anything over 8 characters counts as a saved layout; save() always writes far more,
            // because it stores all 17 buttons.
            return j != null && j.length() > 8;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** 可视高度比例（0.5 ~ 1）。 */
    public static float loadViewport(Context c) {
        try {
            // Clamped to 0.5–1, e.g. a stored 0.3 becomes 0.5. Missing values or errors give the
            // full height of 1.
            float v = displayPrefs(c).getFloat("viewportH", 1f);
            if (v < 0.5f) v = 0.5f;
            if (v > 1f) v = 1f;
            return v;
        } catch (Throwable ignored) {
            return 1f;
        }
    }

    public static void saveViewport(Context c, float viewportH) {
        if (viewportH < 0.5f) viewportH = 0.5f;
        if (viewportH > 1f) viewportH = 1f;
        try {
            displayPrefs(c).edit().putFloat("viewportH", viewportH).apply();
        } catch (Throwable ignored) {
        }
    }

    private static SharedPreferences prefs(Context c) {
        // Both preference helpers go through the application context, so any Context gives the
        // same files.
        return c.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    private static SharedPreferences displayPrefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(DISPLAY_PREF, Context.MODE_PRIVATE);
    }
}
