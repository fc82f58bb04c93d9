/*
 * Stores each game's cheat list as a JSON array of code, label and enabled objects in the
 * SharedPreferences file "renvorio_fc_cheats_v1". The key is "g:" followed by
 * RenvorioFcSaveStore.safeId(gameId). load and save convert between that array and Entry objects,
 * dropping blank codes. mergeOfficial loads the list, adds or relabels entries from an official
 * array, and saves only when something changed. Failures are swallowed throughout.
 */
package com.renvorio.mrp;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** SharedPreferences store for per-game FC cheat entries. */
public final class RenvorioFcCheatStore {
  private static final String PREF = "renvorio_fc_cheats_v1";

  public static final class Entry {
    public String code;
    public String label;
    public boolean enabled;

    /**
     * The code is trimmed and null becomes "". A null or blank label falls back to the code.
     */
    public Entry(String code, String label, boolean enabled) {
      this.code = code == null ? "" : code.trim();
      this.label = label == null || label.trim().length() == 0 ? this.code : label.trim();
      this.enabled = enabled;
    }
  }

  private RenvorioFcCheatStore() {}

  private static String key(String gameId) { return "g:" + RenvorioFcSaveStore.safeId(gameId); }

  public static List<Entry> load(Context c, String gameId) {
    ArrayList<Entry> out = new ArrayList<Entry>();
    try {
      String txt = prefs(c).getString(key(gameId), "[]");
      JSONArray arr = new JSONArray(txt == null ? "[]" : txt);
      for (int i = 0; i < arr.length(); i++) {
        JSONObject o = arr.optJSONObject(i);
        if (o == null) continue;
        String code = o.optString("code", "").trim();
        if (code.length() == 0) continue;
        // A missing label defaults to the code, and a missing enabled flag defaults to false.
        out.add(new Entry(code, o.optString("label", code), o.optBoolean("enabled", false)));
      }
    } catch (Throwable ignored) {}
    return out;
  }

  public static void save(Context c, String gameId, List<Entry> entries) {
    try {
      JSONArray arr = new JSONArray();
      if (entries != null) {
        for (int i = 0; i < entries.size(); i++) {
          Entry e = entries.get(i);
          if (e == null || e.code == null || e.code.length() == 0) continue;
          JSONObject o = new JSONObject();
          o.put("code", e.code);
          o.put("label", e.label);
          o.put("enabled", e.enabled);
          arr.put(o);
        }
      }
      // The whole list is replaced, so an empty or null list stores "[]". apply() writes
      // asynchronously.
      prefs(c).edit().putString(key(gameId), arr.toString()).apply();
    } catch (Throwable ignored) {}
  }

  /** Merge official cheats into the local list without deleting user codes. */
  public static void mergeOfficial(Context c, String gameId, JSONArray official) {
    if (c == null || gameId == null || gameId.length() == 0 || official == null) return;
    try {
      List<Entry> entries = load(c, gameId);
      HashMap<String, Entry> byCode = new HashMap<String, Entry>();
      boolean changed = false;
      for (int i = 0; i < entries.size(); i++) {
        Entry e = entries.get(i);
        // Codes are matched case-insensitively: local "abcd" matches official "ABCD", and the
        // local case and enabled flag are kept.
        byCode.put(e.code.toUpperCase(Locale.ROOT), e);
      }
      for (int i = 0; i < official.length(); i++) {
        JSONObject o = official.optJSONObject(i);
        if (o == null) continue;
        String code = o.optString("code", "").trim();
        if (code.length() == 0) continue;
        String label = o.optString("label", code);
        Entry existing = byCode.get(code.toUpperCase(Locale.ROOT));
        if (existing == null) {
          // Official codes not yet present are appended after existing entries and start disabled.
          // Existing entries only have their label updated.
          existing = new Entry(code, label, false);
          entries.add(existing);
          byCode.put(code.toUpperCase(Locale.ROOT), existing);
          changed = true;
        } else if (label != null && label.trim().length() > 0
            && !label.trim().equals(existing.label)) {
          existing.label = label.trim();
          changed = true;
        }
      }
      if (changed) save(c, gameId, entries);
    } catch (Throwable ignored) {}
  }

  /**
   * The application context is used, so any context that can reach it gives the same preferences.
   */
  private static SharedPreferences prefs(Context c) {
    return c.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
  }
}
