// Stand-in for the installer built into the J2ME engine the app ships. It converts nothing: it
// copies the JAR from the Uri, reads its manifest (MIDlet-1 must be there), and lays out the app
// folder Config.getAppDir()/<name>: the JAR's resources under res/ (manifest included) and the JAR
// itself as converted.dex, the file the app checks to tell an installed game.
package ru.woesss.j2me.installer;

import android.app.Application;
import android.net.Uri;

import io.reactivex.Single;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import ru.playsoftware.j2meloader.applist.AppItem;
import ru.playsoftware.j2meloader.appsdb.AppRepository;
import ru.playsoftware.j2meloader.config.Config;
import ru.playsoftware.j2meloader.util.AppUtils;

public final class BundledJarLauncher {
    private BundledJarLauncher() {
    }

    public static Single<AppItem> installAndGetApp(Uri uri, Application app, AppRepository repository) {
        try {
            return Single.just(install(uri, app));
        } catch (Exception e) {
            return Single.error(e);
        }
    }

    private static AppItem install(Uri uri, Application app) throws Exception {
        File tmpDir = new File(Config.getAppDir(), ".tmp");
        tmpDir.mkdirs();
        File jar = new File(tmpDir, "install.jar");
        InputStream in = app.getContentResolver().openInputStream(uri);
        if (in == null) throw new Exception("无法读取 JAR");
        copy(in, new FileOutputStream(jar));
        try {
            JarFile jf = new JarFile(jar);
            try {
                Attributes a = jf.getManifest() != null ? jf.getManifest().getMainAttributes() : null;
                String m1 = a != null ? a.getValue("MIDlet-1") : null;
                if (m1 == null || m1.split(",").length < 3) throw new Exception("不是 J2ME 游戏（缺少 MIDlet-1）");
                String name = a.getValue("MIDlet-Name");
                if (name == null || name.trim().length() == 0) name = m1.split(",")[0];
                name = name.trim().replaceAll("[\\\\/:*?\"<>|\\s]+", "_");
                if (name.length() == 0 || name.startsWith(".")) name = "midlet_" + Integer.toHexString(m1.hashCode());
                File dir = new File(Config.getAppDir(), name);
                AppUtils.deleteTree(dir);
                File res = new File(dir, AppUtils.RES_DIR);
                String base = res.getCanonicalPath() + File.separator;
                for (Enumeration<? extends ZipEntry> en = jf.entries(); en.hasMoreElements(); ) {
                    ZipEntry e = en.nextElement();
                    if (e.isDirectory() || e.getName().endsWith(".class")) continue;
                    File out = new File(res, e.getName());
                    if (!out.getCanonicalPath().startsWith(base)) continue;
                    out.getParentFile().mkdirs();
                    copy(jf.getInputStream(e), new FileOutputStream(out));
                }
                copy(new FileInputStream(jar), new FileOutputStream(new File(dir, "converted.dex")));
                return AppUtils.itemFor(dir);
            } finally {
                jf.close();
            }
        } finally {
            jar.delete();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws Exception {
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        } finally {
            in.close();
            out.close();
        }
    }
}
