// Stand-in for androidx.media3 (not served on this registry): only what RenvorioVodPlayerActivity uses; it decodes and plays nothing.
package androidx.media3.datasource;

import java.io.IOException;

/** A source of media bytes. */
public interface DataSource {
    /** Opens the data; returns its length, or -1 when unknown. */
    long open(DataSpec dataSpec) throws IOException;

    /** Reads up to length bytes; -1 at the end. */
    int read(byte[] buffer, int offset, int length) throws IOException;

    /**
     * Declares no exception here, while media3's DataSource.close can throw IOException.
     */
    void close();

    /** Makes data sources. */
    interface Factory {
        DataSource createDataSource();
    }
}
