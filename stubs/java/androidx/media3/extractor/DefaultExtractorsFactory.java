// Stand-in for androidx.media3 (not served on this registry): only what RenvorioVodPlayerActivity uses; it decodes and plays nothing.
package androidx.media3.extractor;

/** Extractor settings, kept as given. */
public final class DefaultExtractorsFactory implements ExtractorsFactory {
    /**
     * Stored only; nothing here reads it.
     */
    private boolean constantBitrateSeekingEnabled;

    public DefaultExtractorsFactory setConstantBitrateSeekingEnabled(boolean enabled) {
        this.constantBitrateSeekingEnabled = enabled;
        return this;
    }
}
