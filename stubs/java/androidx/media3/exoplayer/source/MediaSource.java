// Stand-in for androidx.media3 (not served on this registry): only what RenvorioVodPlayerActivity uses; it decodes and plays nothing.
package androidx.media3.exoplayer.source;

/** Media for the player. */
public interface MediaSource {
    /** Makes media sources from media items. */
    interface Factory {
    }
}
