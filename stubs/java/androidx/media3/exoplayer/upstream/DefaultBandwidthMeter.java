// Stand-in for androidx.media3 (not served on this registry): only what RenvorioVodPlayerActivity uses; it decodes and plays nothing.
package androidx.media3.exoplayer.upstream;

import android.content.Context;
import android.os.SystemClock;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

/** Bitrate from the transfers reported to it; 0 until some bytes have moved. */
public final class DefaultBandwidthMeter implements BandwidthMeter, TransferListener {
    private long bytes;
    private long elapsedMs;
    private long startMs;
    private int active;

    private DefaultBandwidthMeter() {}

    public static final class Builder {
        public Builder(Context context) {}

        public DefaultBandwidthMeter build() {
            return new DefaultBandwidthMeter();
        }
    }

    @Override
    public synchronized long getBitrateEstimate() {
        long ms = elapsedMs + (active > 0 ? SystemClock.elapsedRealtime() - startMs : 0);
        // This is a plain average over all transfer time and is 0 before any bytes move; media3
        // starts from an initial estimate chosen by network type and country and then updates a
        // sliding percentile.
        return ms > 0 ? bytes * 8000L / ms : 0;
    }

    @Override
    public void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork) {}

    @Override
    public synchronized void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        if (!isNetwork) return;
        if (active++ == 0) startMs = SystemClock.elapsedRealtime();
    }

    @Override
    public synchronized void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int n) {
        if (isNetwork && n > 0) bytes += n;
    }

    @Override
    public synchronized void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        if (!isNetwork || active == 0) return;
        if (--active == 0) elapsedMs += SystemClock.elapsedRealtime() - startMs;
    }
}
