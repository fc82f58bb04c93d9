package com.renvorio.mrp;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * FC 存档：filesDir/fc-saves/&lt;safeId&gt;/ 下，普通槽 slotN.sav，联机共享槽 netN.sav。
 */
public final class RenvorioFcSaveStore {
    public static final int SLOTS = 4;

    private RenvorioFcSaveStore() {
    }

    /**
     * 游戏 id 的键名 / 文件名安全形式：只含字母数字、_ 和 -；有字符被替换或过长时附上原 id 的哈希，
     * 不同 id 不会撞到同一个名字。null 或空 id 为 "_"。
     */
    public static String safeId(String gameId) {
        if (gameId == null || gameId.trim().length() == 0) return "_";
        String s = gameId.replaceAll("[^A-Za-z0-9_-]", "_");
        if (s.equals(gameId) && s.length() <= 48) return s;
        return (s.length() > 40 ? s.substring(0, 40) : s) + "~" + Integer.toHexString(gameId.hashCode());
    }

    public static File slotFile(Context c, String gameId, int slot, boolean shared) {
        File dir = new File(c.getApplicationContext().getFilesDir(), "fc-saves/" + safeId(gameId));
        return new File(dir, (shared ? "net" : "slot") + slot + ".sav");
    }

    public static boolean write(Context c, String gameId, int slot, boolean shared, byte[] state) {
        if (state == null || state.length == 0) return false;
        File f = slotFile(c, gameId, slot, shared);
        File tmp = new File(f.getPath() + ".part");
        try {
            f.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                out.write(state);
            } finally {
                out.close();
            }
            return (!f.exists() || f.delete()) && tmp.renameTo(f);
        } catch (Exception e) {
            tmp.delete();
            return false;
        }
    }

    /** The slot's state, or null when it is empty or unreadable. */
    public static byte[] read(Context c, String gameId, int slot, boolean shared) {
        File f = slotFile(c, gameId, slot, shared);
        try {
            return f.isFile() ? readAll(new FileInputStream(f)) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Reads the stream to its end and closes it. */
    static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
