/*
 * Keeps a JSON object in the SharedPreferences file "renvorio_hall", under key "dl_index", that
 * maps game ids to entries holding a local path, file name, display metadata, kind and write time.
 * read parses it fresh on each call, and remember rewrites one entry and saves it. rememberMidlet,
 * syncFromWebPlay and enrichMissingMeta each build a game object and hand it to remember. has and
 * isJarInstalled check entries against files on disk. findFile, scanLocalMrps and scanLocalJars
 * look for files in the directories from searchDirs or in an app-private jar directory.
 */
package com.renvorio.mrp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * App-local index: game id -> local file + cached metadata.
 */
public final class RenvorioDlIndex {
  public static final String PREF = "renvorio_hall";
  public static final String KEY_DL_INDEX = "dl_index";

  private RenvorioDlIndex() {}

  /**
   * Any failure, such as a null context or an unparsable stored value, yields an empty object, so
   * callers never get null. Changes to the returned object are not stored unless they are written
   * back the way remember does.
   */
  public static JSONObject read(Context c) {
    try {
      SharedPreferences sp = c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
      String raw = sp.getString(KEY_DL_INDEX, "{}");
      return new JSONObject(raw == null || raw.length() == 0 ? "{}" : raw);
    } catch (Exception e) {
      return new JSONObject();
    }
  }

  /**
   * The localPath check runs first. If it fails, the stored file name is searched with findFile.
   * An entry whose localPath fails and whose file field is empty still returns true.
   */
  public static boolean has(Context c, String gameId) {
    if (c == null || gameId == null || gameId.length() == 0) return false;
    try {
      JSONObject index = read(c);
      JSONObject o = index.optJSONObject(gameId);
      if (o == null) return false;
      String local = o.optString("localPath", "");
      if (local.length() > 0) {
        File f = new File(local);
        // Files of 64 bytes or fewer count as absent here, the same threshold findFile and both
        // scanners use.
        if (f.isFile() && f.length() > 64) return true;
      }
      String fn = o.optString("file", "");
      if (fn.length() > 0) {
        File f = findFile(c, fn);
        return f != null && f.isFile();
      }
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Replaces the whole entry for gameId. Only midletPath and midletName carry over from the
   * previous entry. Every failure is ignored silently. Synchronized so that calls from different
   * threads do not overwrite each other's read-modify-write of the index.
   */
  public static synchronized void remember(Context c, String gameId, File file, JSONObject game) {
    if (c == null || gameId == null || gameId.length() == 0 || file == null) return;
    try {
      JSONObject index = read(c);
      JSONObject prev = index.optJSONObject(gameId);
      JSONObject o = new JSONObject();
      // The display name defaults to the file name and is replaced only by a non-empty "name" from
      // game.
      String name = file.getName();
      if (game != null) {
        String n = game.optString("name", "");
        if (n.length() > 0) name = n;
        o.put("icon", game.optString("icon", ""));
        o.put("iconPath", game.optString("iconPath", ""));
        o.put("picPath", game.optString("picPath", ""));
        o.put("description", game.optString("description", ""));
        o.put("category", game.optString("category", ""));
        // jarName falls back to the game's "filename" key, then to an empty string.
        o.put("jarName", game.optString("jarName", game.optString("filename", "")));
        String kind = game.optString("_renvorioKind", "");
        // An explicit _renvorioKind wins. Otherwise the extension decides: "Foo.JAR" gives "jar",
        // "x.nes" gives "fc", and any other name, including one with no extension, gives "mrp".
        if (kind.length() == 0) {
          String fn = file.getName().toLowerCase();
          kind = fn.endsWith(".jar") ? "jar" : (fn.endsWith(".nes") || fn.endsWith(".fds")
            || fn.endsWith(".unf") || fn.endsWith(".unif") ? "fc" : "mrp");
        }
        o.put("kind", kind);
        String mp = game.optString("midletPath", "");
        String mn = game.optString("midletName", "");
        if (mp.length() > 0) o.put("midletPath", mp);
        if (mn.length() > 0) o.put("midletName", mn);
      }
      // Fill defaults for fields the packet didn't provide.
      if (!o.has("icon")) o.put("icon", "");
      if (!o.has("iconPath")) o.put("iconPath", "");
      if (!o.has("picPath")) o.put("picPath", "");
      if (!o.has("description")) o.put("description", "");
      if (!o.has("category")) o.put("category", "");
      // This inference is only reached when game is null, because the game branch always sets
      // kind.
      if (!o.has("kind")) {
        String fn = file.getName().toLowerCase();
        o.put("kind", fn.endsWith(".jar") ? "jar" : (fn.endsWith(".nes") || fn.endsWith(".fds")
          || fn.endsWith(".unf") || fn.endsWith(".unif") ? "fc" : "mrp"));
      }
      // Midlet fields from the previous entry are kept only when game did not supply non-empty
      // ones. Every other old field is dropped.
      if (prev != null) {
        if (!o.has("midletPath") && prev.optString("midletPath", "").length() > 0)
          o.put("midletPath", prev.optString("midletPath"));
        if (!o.has("midletName") && prev.optString("midletName", "").length() > 0)
          o.put("midletName", prev.optString("midletName"));
      }
      // These four fields are written last, so no value from game can override them. "at" is the
      // write time in milliseconds.
      o.put("name", name);
      o.put("file", file.getName());
      o.put("localPath", file.getAbsolutePath());
      o.put("at", System.currentTimeMillis());
      index.put(gameId, o);
      // apply() saves asynchronously. The class-level lock makes read, modify and write atomic
      // only among calls to remember.
      c.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        .edit().putString(KEY_DL_INDEX, index.toString()).apply();
    } catch (Exception ignored) {}
  }

  public static void rememberMidlet(Context c, JSONObject game, File jar, String midletClass, String abiDir) {
    if (c == null || jar == null) return;
    try {
      // The game object is copied through its JSON text, so the caller's object is not modified by
      // the puts below.
      JSONObject o = game != null ? new JSONObject(game.toString()) : new JSONObject();
      o.put("_renvorioKind", "jar");
      if (midletClass != null && midletClass.length() > 0) o.put("midletName", midletClass);
      if (abiDir != null && abiDir.length() > 0) o.put("midletPath", abiDir);
      String id = o.optString("id", "");
      // For example, jar "Foo.jar" with no "id" is stored under "jar:Foo.jar". enrichMissingMeta
      // skips such keys.
      if (id.length() == 0) id = "jar:" + jar.getName();
      remember(c, id, jar, o);
    } catch (Exception ignored) {}
  }

  /**
   * A jar counts as installed only when its entry has a midletPath directory that holds a
   * non-empty "converted.dex".
   */
  public static boolean isJarInstalled(Context c, String gameId) {
    if (c == null || gameId == null || gameId.length() == 0) return false;
    try {
      JSONObject o = read(c).optJSONObject(gameId);
      if (o == null) return false;
      String mp = o.optString("midletPath", "");
      if (mp.length() == 0) return false;
      File dex = new File(mp, "converted.dex");
      return dex.isFile() && dex.length() > 0;
    } catch (Exception e) {
      return false;
    }
  }

  /** After WebPlay downloads a jar/mrp, backfill catalog metadata for the local library. */
  public static void syncFromWebPlay(Context c, final String gameId, final File out) {
    if (c == null || gameId == null || gameId.length() == 0 || out == null) return;
    // The application context is captured because the background thread can outlive the caller's
    // context.
    final Context app = c.getApplicationContext();
    new Thread(new Runnable() {
      @Override public void run() {
        JSONObject detail = null;
        // An exception from the lookup is treated the same as a null result.
        try { detail = RenvorioApi.gameDetail(gameId); } catch (Exception ignored) {}
        if (detail != null) {
          // Only "jar" or "mrp" is set here, so remember skips its extension inference, and a
          // ".nes" download is recorded as "mrp".
          try { detail.put("_renvorioKind", out.getName().toLowerCase().endsWith(".jar") ? "jar" : "mrp"); } catch (Exception ignored) {}
          remember(app, gameId, out, detail);
        } else {
          // The stub name strips a .mrp or .jar extension, so "Tank.mrp" becomes "Tank", while
          // "rom.nes" keeps its full name.
          JSONObject stub = new JSONObject();
          try {
            String fn = out.getName();
            if (fn.toLowerCase().endsWith(".mrp") || fn.toLowerCase().endsWith(".jar"))
              stub.put("name", fn.substring(0, fn.lastIndexOf('.')));
            else stub.put("name", fn);
            stub.put("_renvorioKind", fn.toLowerCase().endsWith(".jar") ? "jar" : "mrp");
          } catch (Exception ignored) {}
          remember(app, gameId, out, stub);
        }
      }
    }, "renvorio-dl-sync").start();
  }

  /** Backfill name/icon from the catalog for indexed entries that lack usable metadata. */
  public static void enrichMissingMeta(Context c) {
    if (c == null) return;
    try {
      JSONObject index = read(c);
      @SuppressWarnings("unchecked")
      Iterator<String> it = index.keys();
      ArrayList<String> ids = new ArrayList<String>();
      while (it.hasNext()) {
        String id = it.next();
        // Keys starting with "local:" are left out of the candidate list entirely.
        if (id != null && !id.startsWith("local:")) ids.add(id);
      }
      boolean changed = false;
      for (String id : ids) {
        if (id == null || id.startsWith("jar:")) continue;
        JSONObject o = index.optJSONObject(id);
        if (o == null) continue;
        String name = o.optString("name", "").trim();
        String icon = o.optString("icon", "");
        if (icon.length() == 0) icon = o.optString("iconPath", "");
        if (icon.length() == 0) icon = o.optString("picPath", "");
        // Metadata counts as missing when the name is blank, equals the id or the file name,
        // starts with "builtin_", or when icon, iconPath and picPath are all empty. For example,
        // id "123" with name "123" qualifies.
        boolean needMeta = name.length() == 0 || name.equals(id)
          || name.startsWith("builtin_")
          || name.equals(o.optString("file", ""))
          || icon.length() == 0;
        if (!needMeta) continue;
        // Lookups run one after another on the calling thread, one for each entry that needs
        // metadata.
        try {
          JSONObject g = RenvorioApi.gameDetail(id);
          if (g == null) continue;
          String localPath = o.optString("localPath", "");
          File f = localPath.length() > 0 ? new File(localPath) : null;
          // The detail is fetched before this check, but entries whose local file no longer exists
          // are never rewritten.
          if (f == null || !f.isFile()) continue;
          // The stored kind is passed on, so "fc" survives. The midlet fields are copied in as
          // well, so remember keeps them.
          g.put("_renvorioKind", o.optString("kind",
            f.getName().toLowerCase().endsWith(".jar") ? "jar" : "mrp"));
          if (o.optString("midletPath", "").length() > 0)
            g.put("midletPath", o.optString("midletPath"));
          if (o.optString("midletName", "").length() > 0)
            g.put("midletName", o.optString("midletName"));
          remember(c, id, f, g);
          changed = true;
        } catch (Exception ignored) {}
      }
      if (changed) Log.i("RenvorioDlIndex", "enrichMissingMeta updated");
    } catch (Throwable t) {
      Log.w("RenvorioDlIndex", "enrichMissingMeta: " + t.getMessage());
    }
  }

  /** Candidate dirs for MRP files, including the launcher work dir and app-private external dirs. */
  public static List<File> searchDirs(Context c) {
    // Directories are tried in order: the fixed subfolders of external storage, then the launcher
    // work dir, then the app's external files dir. When two candidates share an absolute path,
    // only the first is kept.
    List<File> out = new ArrayList<File>();
    LinkedHashSet<String> seen = new LinkedHashSet<String>();
    File root = Environment.getExternalStorageDirectory();
    String[] dirs = {
      "mythroad/240x320",
      "mythroad/240x400",
      "mythroad/320x480",
      "mythroad/176x220",
      "mythroad",
      "ralnorio/mythroad/240x320",
      "ralnorio/mythroad"
    };
    for (String d : dirs) addDir(out, seen, new File(root, d));
    try {
      File workDir = RenvorioMrpLauncher.workDir(c);
      if (workDir != null) addDir(out, seen, workDir);
    } catch (Throwable ignored) {}
    if (c != null) {
      try {
        File ext = c.getExternalFilesDir(null);
        if (ext != null) {
          addDir(out, seen, new File(ext, "mythroad/240x320"));
          addDir(out, seen, new File(ext, "mythroad"));
        }
      } catch (Throwable ignored) {}
    }
    return out;
  }

  /**
   * A missing directory is created with mkdirs(). It is added only if it already exists or was
   * created, so searchDirs can create folders as a side effect.
   */
  private static void addDir(List<File> out, Set<String> seen, File d) {
    if (d == null) return;
    try {
      String p = d.getAbsolutePath();
      if (seen.contains(p)) return;
      if (d.isDirectory() || d.mkdirs()) {
        seen.add(p);
        out.add(d);
      }
    } catch (Throwable ignored) {}
  }

  /**
   * For "abc_Game", the candidates are "abc_Game", "abc_Game.mrp", "Game" and "Game.mrp".
   * Directories form the outer loop, so an earlier directory wins over an earlier name.
   */
  public static File findFile(Context c, String fileName) {
    if (fileName == null || fileName.length() == 0) return null;
    fileName = fileName.trim();
    if (fileName.length() == 0) return null;
    List<String> names = new ArrayList<String>();
    names.add(fileName);
    if (!fileName.toLowerCase().endsWith(".mrp")) names.add(fileName + ".mrp");
    int us = fileName.lastIndexOf('_');
    // Requiring us > 0 and a character after it skips the tail step for a leading or trailing
    // underscore.
    if (us > 0 && us + 1 < fileName.length()) {
      String tail = fileName.substring(us + 1);
      names.add(tail);
      if (!tail.toLowerCase().endsWith(".mrp")) names.add(tail + ".mrp");
    }
    List<File> dirs = searchDirs(c);
    for (int d = 0; d < dirs.size(); d++) {
      File dir = dirs.get(d);
      for (int i = 0; i < names.size(); i++) {
        File f = new File(dir, names.get(i));
        if (f.isFile() && f.length() > 64) return f;
      }
    }
    return null;
  }

  /**
   * Only the top level of "renvorio-jar" under the internal files dir is listed. Subdirectories
   * are not descended into.
   */
  public static List<File> scanLocalJars(Context c) {
    List<File> out = new ArrayList<File>();
    LinkedHashSet<String> seen = new LinkedHashSet<String>();
    try {
      if (c == null) return out;
      // Only the app-private "renvorio-jar" dir is scanned.
      File dir = new File(c.getFilesDir(), "renvorio-jar");
      File[] fs = dir.isDirectory() ? dir.listFiles() : null;
      if (fs == null) return out;
      for (int i = 0; i < fs.length; i++) {
        File f = fs[i];
        if (f == null || !f.isFile()) continue;
        String fn = f.getName().toLowerCase();
        if (!fn.endsWith(".jar") || fn.endsWith(".part") || f.length() <= 64) continue;
        String p = f.getAbsolutePath();
        if (seen.contains(p)) continue;
        seen.add(p);
        out.add(f);
      }
    } catch (Throwable ignored) {}
    return out;
  }

  /**
   * Each searchDirs directory is listed non-recursively. A name matching "start.mrp" in any letter
   * case is excluded, and files found through two directories with the same path are listed once.
   */
  public static List<File> scanLocalMrps(Context c) {
    List<File> out = new ArrayList<File>();
    LinkedHashSet<String> seen = new LinkedHashSet<String>();
    List<File> dirs = searchDirs(c);
    for (int d = 0; d < dirs.size(); d++) {
      File dir = dirs.get(d);
      File[] fs = dir.listFiles();
      if (fs == null) continue;
      for (int i = 0; i < fs.length; i++) {
        File f = fs[i];
        if (f == null || !f.isFile()) continue;
        String fn = f.getName();
        if (!fn.toLowerCase().endsWith(".mrp") || "start.mrp".equalsIgnoreCase(fn)
          || fn.endsWith(".part") || f.length() <= 64) continue;
        String p = f.getAbsolutePath();
        if (seen.contains(p)) continue;
        seen.add(p);
        out.add(f);
      }
    }
    return out;
  }
}
