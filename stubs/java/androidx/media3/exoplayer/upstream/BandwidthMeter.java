// Stand-in for androidx.media3 (not served on this registry): only what RenvorioVodPlayerActivity uses; it decodes and plays nothing.
package androidx.media3.exoplayer.upstream;

/** Estimates the bandwidth. */
public interface BandwidthMeter {
    /** Bits per second. */
    long getBitrateEstimate();
}
