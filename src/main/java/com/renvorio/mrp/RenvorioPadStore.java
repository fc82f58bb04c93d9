/*
 * Persists the on-screen key pad settings in one private SharedPreferences file: enabled and
 * visible flags, orientation, opacity, the active layout and its name per orientation, the user's
 * custom layouts, and a cached server template document. Layouts are JSONObjects with a "name" and
 * a "buttons" array. Preset lookups read the cached server document for the requested orientation
 * first and fall back to the built-in presets. The stored landscape flag decides which
 * per-orientation keys the active-layout methods read and write, so it must be set before them.
 * Only syncFromServer touches the network, and syncFromServerAsync runs it off the calling thread.
 */
package com.renvorio.mrp;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 虚拟按键设置、预设、自定义布局持久化。 */
public final class RenvorioPadStore {
    /**
     * Every key below lives in this single preference file.
     */
    private static final String PREF = "renvorio_pad_v1";
    private static final String K_ENABLED = "enabled";
    private static final String K_VISIBLE = "visible";
    private static final String K_LAND = "landscape";
    private static final String K_OPACITY = "opacity";
    /**
     * Serialized JSON of the active portrait layout; the next key holds the landscape one.
     */
    private static final String K_ACTIVE_P = "active_p";
    private static final String K_ACTIVE_L = "active_l";
    /**
     * Display names of the active layouts, stored apart from the layout JSON and written together
     * with it by setActiveLayout.
     */
    private static final String K_NAME_P = "name_p";
    private static final String K_NAME_L = "name_l";
    /**
     * JSON array text of user layouts for both orientations; each entry carries its own
     * "landscape" flag.
     */
    private static final String K_CUSTOM = "customs";
    /**
     * Raw text of the last accepted server template document.
     */
    private static final String K_REMOTE = "remote_tpl";

    private RenvorioPadStore() {
    }

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public static boolean isEnabled(Context c) {
        return sp(c).getBoolean(K_ENABLED, true);
    }

    public static void setEnabled(Context c, boolean on) {
        sp(c).edit().putBoolean(K_ENABLED, on).apply();
    }

    public static boolean isVisible(Context c) {
        return sp(c).getBoolean(K_VISIBLE, true);
    }

    public static void setVisible(Context c, boolean on) {
        sp(c).edit().putBoolean(K_VISIBLE, on).apply();
    }

    public static boolean isLandscape(Context c) {
        return sp(c).getBoolean(K_LAND, false);
    }

    public static void setLandscape(Context c, boolean land) {
        sp(c).edit().putBoolean(K_LAND, land).apply();
    }

    public static int opacity(Context c) {
        // Returns 180 when nothing has been stored yet. setOpacity keeps stored values within
        // 40..255.
        return sp(c).getInt(K_OPACITY, 180);
    }

    public static void setOpacity(Context c, int v) {
        // Clamps the value, so 10 is stored as 40 and 300 as 255.
        if (v < 40) v = 40;
        if (v > 255) v = 255;
        sp(c).edit().putInt(K_OPACITY, v).apply();
    }

    /** 从业务服拉取键盘模板（后台线程调用）。 */
    public static boolean syncFromServer(Context c) {
        // Returns true only after a document has been cached. A null context, a null document, two
        // empty arrays or any thrown error return false and leave the previous cache untouched, so
        // an older valid template stays in use.
        if (c == null) return false;
        try {
            JSONObject doc = RenvorioApi.appKeyboardTemplates();
            if (doc == null) return false;
            JSONArray p = doc.optJSONArray("portrait");
            JSONArray l = doc.optJSONArray("landscape");
            // A document is rejected only if both arrays are missing or empty. Entries are not
            // checked here; presetsForMode skips unnamed ones and falls back to the built-ins if
            // none remain.
            if ((p == null || p.length() == 0) && (l == null || l.length() == 0)) return false;
            sp(c).edit().putString(K_REMOTE, doc.toString()).apply();
            return true;
        } catch (Throwable expected) {
            return false;
        }
    }

    public static void syncFromServerAsync(final Context c) {
        if (c == null) return;
        // The application context is used so the worker thread holds no reference to a
        // shorter-lived context.
        final Context app = c.getApplicationContext();
        new Thread(new Runnable() {
            public void run() {
                syncFromServer(app);
            }
        }, "renvorio-pad-tpl").start();
    }

    /**
     * Returns null for a missing, empty or unparsable cache, which sends every caller to the
     * built-in presets.
     */
    private static JSONObject remoteDoc(Context c) {
        if (c == null) return null;
        String raw = sp(c).getString(K_REMOTE, null);
        if (raw == null || raw.length() == 0) return null;
        try {
            return new JSONObject(raw);
        } catch (Exception expected) {
            return null;
        }
    }

    /**
     * Skips non-object entries and entries whose name is blank after trimming. It adds copies made
     * by a string round trip, so callers can change them freely.
     */
    private static void appendLayouts(List<JSONObject> out, JSONArray arr) {
        if (arr == null) return;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null || o.optString("name", "").trim().length() == 0) continue;
            try {
                out.add(new JSONObject(o.toString()));
            } catch (Exception expected) {
            }
        }
    }

    /** 业务服当前方向预设优先；无模板时用内置。 */
    public static JSONObject[] presets(Context c) {
        // A null context reads as portrait, and remoteDoc(null) is null, so the portrait built-ins
        // are returned.
        return presetsForMode(c, c != null && isLandscape(c));
    }

    /** 指定横竖屏模板列表。 */
    public static JSONObject[] presetsForMode(Context c, boolean land) {
        JSONObject doc = remoteDoc(c);
        if (doc != null) {
            List<JSONObject> list = new ArrayList<JSONObject>();
            JSONArray arr = doc.optJSONArray(land ? "landscape" : "portrait");
            appendLayouts(list, arr);
            // If the server array exists but holds no named entries, the built-ins are used as if
            // no template were cached.
            if (list.size() > 0) {
                return list.toArray(new JSONObject[list.size()]);
            }
        }
        return builtInPresetsForMode(land);
    }

    /**
     * Ignores orientation and server templates and returns all six built-ins.
     */
    public static JSONObject[] presets() {
        return builtInPresets();
    }

    public static List<JSONObject> customsForMode(Context c, boolean land) {
        List<JSONObject> all = customs(c);
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (int i = 0; i < all.size(); i++) {
            JSONObject o = all.get(i);
            if (o == null) continue;
            if (customMatchesMode(o, land)) out.add(o);
        }
        return out;
    }

    /**
     * An explicit "landscape" flag wins. Without one, orientation is inferred from the name, so a
     * flagless custom named "横屏简化" matches landscape only.
     */
    private static boolean customMatchesMode(JSONObject o, boolean land) {
        if (o.has("landscape")) {
            return o.optBoolean("landscape", false) == land;
        }
        boolean inferredLand = o.optString("name", "").indexOf("横屏") >= 0;
        return inferredLand == land;
    }

    /** 当前激活的布局名（未存激活名则用默认）。 */
    public static String activeName(Context c) {
        boolean land = isLandscape(c);
        String key = land ? K_NAME_L : K_NAME_P;
        String name = sp(c).getString(key, null);
        if (name == null || name.length() == 0) {
            JSONObject def = defaultPreset(c);
            name = def != null ? def.optString("name", "简化键盘") : "简化键盘";
        }
        return name;
    }

    /**
     * Tries in order: the stored layout for the current orientation, a copy of defaultPreset, then
     * clonePreset(c, 0). Stored JSON that fails to parse silently falls through to the next step.
     */
    public static JSONObject activeLayout(Context c) {
        boolean land = isLandscape(c);
        String key = land ? K_ACTIVE_L : K_ACTIVE_P;
        String raw = sp(c).getString(key, null);
        if (raw != null && raw.length() > 0) {
            try {
                return new JSONObject(raw);
            } catch (Exception ignored) {
            }
        }
        JSONObject def = defaultPreset(c);
        if (def != null) {
            try {
                return new JSONObject(def.toString());
            } catch (Exception ignored) {
            }
        }
        return clonePreset(c, 0);
    }

    public static void setActiveLayout(Context c, JSONObject layout, String name) {
        boolean land = isLandscape(c);
        SharedPreferences.Editor e = sp(c).edit();
        // Stored as text, so later changes to the same object are not persisted.
        e.putString(land ? K_ACTIVE_L : K_ACTIVE_P, layout.toString());
        // An explicit name wins; otherwise the layout's own "name" is used, or "自定义" if it has
        // none.
        e.putString(land ? K_NAME_L : K_NAME_P, name != null ? name : layout.optString("name", "自定义"));
        e.apply();
    }

    public static List<JSONObject> customs(Context c) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        try {
            // Unparsable stored text gives an empty list, and non-object entries are dropped.
            JSONArray a = new JSONArray(sp(c).getString(K_CUSTOM, "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                if (o != null) out.add(o);
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    public static void saveCustoms(Context c, List<JSONObject> list) {
        JSONArray a = new JSONArray();
        for (int i = 0; i < list.size(); i++) a.put(list.get(i));
        sp(c).edit().putString(K_CUSTOM, a.toString()).apply();
    }

    /**
     * Mutates the caller's object by stamping the current orientation into it. It then replaces
     * the first custom with the same name or appends it, saves the list and makes the layout
     * active.
     */
    public static void addOrUpdateCustom(Context c, JSONObject layout) {
        if (layout != null) {
            try {
                // This flag is what customMatchesMode checks first, so it decides in which
                // orientation's list the custom appears.
                layout.put("landscape", isLandscape(c));
            } catch (Exception ignored) {
            }
        }
        List<JSONObject> list = customs(c);
        String name = layout.optString("name", "自定义");
        boolean found = false;
        for (int i = 0; i < list.size(); i++) {
            // Names are compared without regard to orientation, so a portrait and a landscape
            // custom sharing a name overwrite each other.
            if (name.equals(list.get(i).optString("name"))) {
                list.set(i, layout);
                found = true;
                break;
            }
        }
        if (!found) list.add(layout);
        saveCustoms(c, list);
        setActiveLayout(c, layout, name);
    }

    public static void deleteCustom(Context c, String name) {
        List<JSONObject> list = customs(c);
        // Iterates backwards so a removal does not shift entries still to be visited. Every entry
        // with the name is removed, and the active layout is left as stored.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (name.equals(list.get(i).optString("name"))) list.remove(i);
        }
        saveCustoms(c, list);
    }

    /**
     * Uses the server's "defaultPortrait" or "defaultLandscape" name if it resolves among that
     * orientation's presets. Otherwise it returns the first preset of that orientation.
     */
    public static JSONObject defaultPreset(Context c) {
        JSONObject doc = remoteDoc(c);
        boolean land = isLandscape(c);
        String defName = null;
        if (doc != null) {
            defName = land ? doc.optString("defaultLandscape", "") : doc.optString("defaultPortrait", "");
        }
        if (defName != null && defName.length() > 0) {
            JSONObject resolved = findPresetInMode(c, defName, land);
            if (resolved != null) return resolved;
        }
        JSONObject[] modeList = presetsForMode(c, land);
        return modeList.length > 0 ? modeList[0] : null;
    }

    /**
     * "无按键" is kept for both orientations, "横屏简化" only for landscape and the rest only for
     * portrait. Portrait thus yields five presets and landscape two: "横屏简化" and "无按键".
     */
    public static JSONObject[] builtInPresetsForMode(boolean land) {
        JSONObject[] all = builtInPresets();
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (int i = 0; i < all.length; i++) {
            String name = all[i].optString("name", "");
            boolean shapeLand = "横屏简化".equals(name);
            if (!"无按键".equals(name) && shapeLand != land) continue;
            out.add(all[i]);
        }
        // Empty only when builtInPresets itself returned nothing; then that empty array is
        // returned.
        if (out.size() == 0) return all;
        return out.toArray(new JSONObject[out.size()]);
    }

    /**
     * Parsed afresh on every call, so callers get independent objects they may modify.
     */
    public static JSONObject[] builtInPresets() {
        try {
            return new JSONObject[]{
                    new JSONObject("{\"name\":\"简化键盘\",\"buttons\":["
                            + "{\"id\":\"choice\",\"x\":18,\"y\":12,\"size\":13},"
                            + "{\"id\":\"back\",\"x\":82,\"y\":12,\"size\":13},"
                            + "{\"id\":\"up\",\"x\":50,\"y\":33,\"size\":13},"
                            + "{\"id\":\"left\",\"x\":27,\"y\":55,\"size\":13},"
                            + "{\"id\":\"ok\",\"x\":50,\"y\":55,\"size\":13},"
                            + "{\"id\":\"right\",\"x\":73,\"y\":55,\"size\":13},"
                            + "{\"id\":\"down\",\"x\":50,\"y\":77,\"size\":13}]}"),
                    new JSONObject("{\"name\":\"全键盘\",\"buttons\":["
                            + "{\"id\":\"choice\",\"x\":12,\"y\":12,\"size\":11},"
                            + "{\"id\":\"back\",\"x\":38,\"y\":12,\"size\":11},"
                            + "{\"id\":\"num1\",\"x\":58,\"y\":12,\"size\":11},"
                            + "{\"id\":\"num2\",\"x\":72,\"y\":12,\"size\":11},"
                            + "{\"id\":\"num3\",\"x\":86,\"y\":12,\"size\":11},"
                            + "{\"id\":\"up\",\"x\":25,\"y\":33,\"size\":11},"
                            + "{\"id\":\"num4\",\"x\":58,\"y\":33,\"size\":11},"
                            + "{\"id\":\"num5\",\"x\":72,\"y\":33,\"size\":11},"
                            + "{\"id\":\"num6\",\"x\":86,\"y\":33,\"size\":11},"
                            + "{\"id\":\"left\",\"x\":12,\"y\":54,\"size\":11},"
                            + "{\"id\":\"ok\",\"x\":25,\"y\":54,\"size\":11},"
                            + "{\"id\":\"right\",\"x\":38,\"y\":54,\"size\":11},"
                            + "{\"id\":\"num7\",\"x\":58,\"y\":54,\"size\":11},"
                            + "{\"id\":\"num8\",\"x\":72,\"y\":54,\"size\":11},"
                            + "{\"id\":\"num9\",\"x\":86,\"y\":54,\"size\":11},"
                            + "{\"id\":\"down\",\"x\":25,\"y\":75,\"size\":11},"
                            + "{\"id\":\"star\",\"x\":58,\"y\":75,\"size\":11},"
                            + "{\"id\":\"num0\",\"x\":72,\"y\":75,\"size\":11},"
                            + "{\"id\":\"pound\",\"x\":86,\"y\":75,\"size\":11}]}"),
                    new JSONObject("{\"name\":\"经典键盘\",\"buttons\":["
                            + "{\"id\":\"choice\",\"x\":20,\"y\":8,\"size\":14},"
                            + "{\"id\":\"ok\",\"x\":50,\"y\":8,\"size\":14},"
                            + "{\"id\":\"back\",\"x\":80,\"y\":8,\"size\":14},"
                            + "{\"id\":\"num1\",\"x\":20,\"y\":26,\"size\":14},"
                            + "{\"id\":\"num2\",\"x\":50,\"y\":26,\"size\":14},"
                            + "{\"id\":\"num3\",\"x\":80,\"y\":26,\"size\":14},"
                            + "{\"id\":\"num4\",\"x\":20,\"y\":44,\"size\":14},"
                            + "{\"id\":\"num5\",\"x\":50,\"y\":44,\"size\":14},"
                            + "{\"id\":\"num6\",\"x\":80,\"y\":44,\"size\":14},"
                            + "{\"id\":\"num7\",\"x\":20,\"y\":62,\"size\":14},"
                            + "{\"id\":\"num8\",\"x\":50,\"y\":62,\"size\":14},"
                            + "{\"id\":\"num9\",\"x\":80,\"y\":62,\"size\":14},"
                            + "{\"id\":\"star\",\"x\":20,\"y\":80,\"size\":14},"
                            + "{\"id\":\"num0\",\"x\":50,\"y\":80,\"size\":14},"
                            + "{\"id\":\"pound\",\"x\":80,\"y\":80,\"size\":14}]}"),
                    new JSONObject("{\"name\":\"街机极简\",\"buttons\":["
                            + "{\"id\":\"choice\",\"x\":18,\"y\":12,\"size\":13},"
                            + "{\"id\":\"back\",\"x\":82,\"y\":12,\"size\":13},"
                            + "{\"id\":\"joystick\",\"x\":25,\"y\":58,\"size\":30},"
                            + "{\"id\":\"ok\",\"x\":78,\"y\":58,\"size\":16}]}"),
                    new JSONObject("{\"name\":\"横屏简化\",\"buttons\":["
                            + "{\"id\":\"choice\",\"x\":8,\"y\":18,\"size\":12},"
                            + "{\"id\":\"back\",\"x\":8,\"y\":42,\"size\":12},"
                            + "{\"id\":\"joystick\",\"x\":22,\"y\":62,\"size\":28},"
                            + "{\"id\":\"ok\",\"x\":88,\"y\":55,\"size\":14},"
                            + "{\"id\":\"num1\",\"x\":78,\"y\":35,\"size\":11},"
                            + "{\"id\":\"num3\",\"x\":92,\"y\":35,\"size\":11},"
                            + "{\"id\":\"num7\",\"x\":78,\"y\":72,\"size\":11},"
                            + "{\"id\":\"num9\",\"x\":92,\"y\":72,\"size\":11}]}"),
                    new JSONObject("{\"name\":\"无按键\",\"buttons\":[]}")
            };
        } catch (Exception e) {
            // Any literal that fails to parse yields an empty array rather than a partial list.
            return new JSONObject[0];
        }
    }

    /**
     * Clones from the current orientation's presets. An out-of-range index falls back to 0; with
     * two landscape presets, index 7 returns a copy of the first. No presets gives an empty
     * object.
     */
    public static JSONObject clonePreset(Context c, int index) {
        JSONObject[] arr = presets(c);
        if (arr.length == 0) return new JSONObject();
        if (index < 0 || index >= arr.length) index = 0;
        try {
            return new JSONObject(arr[index].toString());
        } catch (Exception e) {
            // If the copy fails, the uncopied first element is returned.
            return arr[0];
        }
    }

    /**
     * With no context this reads the portrait built-in presets.
     */
    public static JSONObject clonePreset(int index) {
        return clonePreset(null, index);
    }

    /**
     * Returns a copy of the first preset whose name matches exactly, or null.
     */
    public static JSONObject findPresetInMode(Context c, String name, boolean land) {
        if (name == null) return null;
        JSONObject[] arr = presetsForMode(c, land);
        for (int i = 0; i < arr.length; i++) {
            if (name.equals(arr[i].optString("name"))) {
                try {
                    return new JSONObject(arr[i].toString());
                } catch (Exception ignored) {
                }
            }
        }
        return null;
    }

    public static JSONObject findPreset(Context c, String name) {
        if (name == null) return null;
        // Portrait is searched first, so a name present in both orientations resolves to the
        // portrait preset.
        JSONObject inMode = findPresetInMode(c, name, false);
        if (inMode != null) return inMode;
        return findPresetInMode(c, name, true);
    }

    /**
     * With no context only the built-in presets are searched.
     */
    public static JSONObject findPreset(String name) {
        return findPreset(null, name);
    }
}
