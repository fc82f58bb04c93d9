// Stand-in for androidx.media3 (not served on this registry): only what RenvorioVodPlayerActivity uses; it decodes and plays nothing.
package androidx.media3.extractor;

/** Makes container extractors. */
public interface ExtractorsFactory {
}
