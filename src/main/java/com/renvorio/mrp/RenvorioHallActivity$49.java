package com.renvorio.mrp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * App update worker: downloads the APK into the cache with progress ($49$1 percent, $49$2 KB when
 * the size is unknown), then installs it ($49$3); a failure opens apkUrl in the browser ($49$4).
 */
class RenvorioHallActivity$49 implements Runnable {
    final RenvorioHallActivity this$0;
    final String val$apkUrl;

    RenvorioHallActivity$49(final RenvorioHallActivity this$0, final String val$apkUrl) {
        this.this$0 = this$0;
        this.val$apkUrl = val$apkUrl;
    }

    public void run() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(this.val$apkUrl).openConnection();
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(120000);
            conn.setInstanceFollowRedirects(true);
            final int code = conn.getResponseCode();
            if (code != 200) {
                throw new Exception("HTTP " + code);
            }
            final File apk = new File(this.this$0.getCacheDir(), "renvorio-update.apk");
            final long len = conn.getContentLength();
            final InputStream in = conn.getInputStream();
            final FileOutputStream out = new FileOutputStream(apk);
            final byte[] buf = new byte[8192];
            long total = 0L;
            int lastPct = -1;
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                total += n;
                if (len > 0L) {
                    final int pct = (int) (total * 100L / len);
                    if (pct != lastPct) {
                        lastPct = pct;
                        this.this$0.ui.post(new RenvorioHallActivity$49$1(this, pct));
                    }
                } else {
                    this.this$0.ui.post(new RenvorioHallActivity$49$2(this, total / 1024L));
                }
            }
            out.close();
            in.close();
            this.this$0.ui.post(new RenvorioHallActivity$49$3(this, apk));
        } catch (final Exception e) {
            this.this$0.dismissProgress();
            this.this$0.ui.post(new RenvorioHallActivity$49$4(this, e));
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
