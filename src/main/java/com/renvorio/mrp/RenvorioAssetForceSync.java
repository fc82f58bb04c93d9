/*
 * Copies two bundled asset files into every candidate mythroad directory on shared and app
 * storage, then writes a version marker into each root. For each root it walks the subfolder list
 * and writes each asset to three places: base/temp, base, and root/temp. Errors are swallowed per
 * file, so a missing or unwritable location is skipped without stopping the rest.
 */
package com.renvorio.mrp;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class RenvorioAssetForceSync {
    /**
     * The empty entry stands for the root itself; the rest are subfolder names, and each one
     * receives its own copies.
     */
    private static final String[] RES_DIRS = { "", "240x320", "320x240", "176x220",
            "240x400", "320x480", "480x800", "480x854" };
    private static final String[] ASSETS = { "temp/ip.json", "temp/ip_port.json" };

    private RenvorioAssetForceSync() {
    }

    public static void sync(Context ctx) {
        if (ctx == null) {
            return;
        }
        try {
            // Several literal paths may resolve to the same storage, so the same files can be
            // written more than once. The app-specific directories can be null and are then
            // skipped in the loop.
            File[] roots = new File[] {
                    new File(Environment.getExternalStorageDirectory(), "mythroad"),
                    new File("/sdcard/mythroad"),
                    new File("/mnt/sdcard/mythroad"),
                    new File("/storage/emulated/0/mythroad"),
                    ctx.getExternalFilesDir(null) != null ? new File(ctx.getExternalFilesDir(null), "mythroad") : null,
                    ctx.getFilesDir() != null ? new File(ctx.getFilesDir(), "mythroad") : null
            };
            for (File root : roots) {
                if (root == null) {
                    continue;
                }
                for (String resDir : RES_DIRS) {
                    File base = resDir.length() == 0 ? root : new File(root, resDir);
                    for (String asset : ASSETS) {
                        // name is the part after the last slash, e.g. temp/ip.json gives ip.json.
                        // root/temp is rewritten once per subfolder entry, so 8 times per asset.
                        // For the empty entry, the first and third targets are the same file.
                        String name = asset.substring(asset.lastIndexOf('/') + 1);
                        copyAsset(ctx, asset, new File(new File(base, "temp"), name));
                        copyAsset(ctx, asset, new File(base, name));
                        copyAsset(ctx, asset, new File(new File(root, "temp"), name));
                    }
                }
                try {
                    // The marker overwrites any previous file. Its parent is the root itself,
                    // created here if none of the copies managed to create it.
                    File ver = new File(root, "renvorio_ver.txt");
                    File parent = ver.getParentFile();
                    if (parent != null && !parent.exists()) {
                        parent.mkdirs();
                    }
                    FileOutputStream fos = new FileOutputStream(ver);
                    try {
                        fos.write("v1043\n".getBytes("UTF-8"));
                    } finally {
                        fos.close();
                    }
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable t) {
            Log.e("RenvorioAsset", "sync", t);
        }
    }

    /**
     * Any failure, such as a missing asset or an unwritable path, is ignored and can leave dst
     * absent or partly written. Both streams are closed separately in finally, so a failure
     * closing one still closes the other.
     */
    private static void copyAsset(Context ctx, String assetName, File dst) {
        InputStream in = null;
        OutputStream out = null;
        try {
            File parent = dst.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            in = ctx.getAssets().open(assetName);
            out = new FileOutputStream(dst);
            byte[] buf = new byte[4096];
            int n;
            // read returns -1 only at end of stream, so the loop copies every chunk in 4096-byte
            // pieces until then.
            while ((n = in.read(buf)) >= 0) {
                out.write(buf, 0, n);
            }
            out.flush();
        } catch (Throwable ignored) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Throwable ignored) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }
}
