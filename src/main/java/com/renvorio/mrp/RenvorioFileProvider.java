package com.renvorio.mrp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * 只读文件共享：content://&lt;包名&gt;.fileprovider/&lt;root&gt;/&lt;相对路径&gt;，root 为
 * files（filesDir）、cache（cacheDir）或 external（getExternalFilesDir(null)）。
 * 用来把 renvorio-jar 下的 JAR 交给引擎安装器读取。
 */
public class RenvorioFileProvider extends ContentProvider {
    private static final String[] ROOTS = {"files", "cache", "external"};

    public static String authority(Context c) {
        return c.getPackageName() + ".fileprovider";
    }

    public static Uri getUriForFile(Context c, File file) {
        try {
            String path = file.getCanonicalPath();
            for (String r : ROOTS) {
                File base = root(c, r);
                if (base == null) continue;
                String bp = base.getCanonicalPath() + File.separator;
                if (!path.startsWith(bp)) continue;
                return new Uri.Builder().scheme("content").authority(authority(c)).appendPath(r)
                        .appendEncodedPath(Uri.encode(path.substring(bp.length()), "/")).build();
            }
        } catch (IOException ignored) {
        }
        throw new IllegalArgumentException("不可共享的文件: " + file);
    }

    private static File root(Context c, String name) {
        if ("files".equals(name)) return c.getFilesDir();
        if ("cache".equals(name)) return c.getCacheDir();
        if ("external".equals(name)) return c.getExternalFilesDir(null);
        return null;
    }

    private File fileFor(Uri uri) throws FileNotFoundException {
        List<String> seg = uri.getPathSegments();
        File base = seg.size() < 2 ? null : root(getContext(), seg.get(0));
        if (base != null) {
            try {
                File f = new File(base, uri.getPath().substring(seg.get(0).length() + 2)).getCanonicalFile();
                if (f.getPath().startsWith(base.getCanonicalPath() + File.separator)) return f;
            } catch (IOException ignored) {
            }
        }
        throw new FileNotFoundException(uri.toString());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (mode != null && !"r".equals(mode)) throw new SecurityException("只读: " + mode);
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        File f;
        try {
            f = fileFor(uri);
        } catch (FileNotFoundException e) {
            return null;
        }
        MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, 1);
        c.addRow(new Object[]{f.getName(), f.length()});
        return c;
    }

    @Override
    public String getType(Uri uri) {
        String p = uri.getPath() == null ? "" : uri.getPath().toLowerCase();
        return p.endsWith(".jar") ? "application/java-archive" : "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("只读");
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException("只读");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException("只读");
    }
}
