// Stand-in for androidx.media3 (not served on this registry): only what RenvorioVodPlayerActivity uses; it decodes and plays nothing.
package androidx.media3.datasource;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/** Reads over HTTP with its settings and headers, telling the transfer listener what moves. */
public final class DefaultHttpDataSource implements DataSource {
    public final String userAgent;
    /**
     * Stored but never applied to the connection, so only HttpURLConnection's own redirect
     * following runs, and it does not cross between http and https; media3 follows such redirects
     * when this is true.
     */
    public final boolean allowCrossProtocolRedirects;
    public final int connectTimeoutMs;
    public final int readTimeoutMs;
    public final Map<String, String> requestProperties;
    public final TransferListener transferListener;
    private HttpURLConnection connection;
    private InputStream in;
    private DataSpec dataSpec;

    /** The server answered with a status outside 2xx. */
    public static final class InvalidResponseCodeException extends IOException {
        public final int responseCode;

        InvalidResponseCodeException(int responseCode) {
            super("Response code: " + responseCode);
            this.responseCode = responseCode;
        }
    }

    private DefaultHttpDataSource(Factory f) {
        userAgent = f.userAgent;
        allowCrossProtocolRedirects = f.allowCrossProtocolRedirects;
        connectTimeoutMs = f.connectTimeoutMs;
        readTimeoutMs = f.readTimeoutMs;
        requestProperties = new HashMap<String, String>(f.requestProperties);
        transferListener = f.transferListener;
    }

    @Override
    public long open(DataSpec spec) throws IOException {
        dataSpec = spec;
        if (transferListener != null) transferListener.onTransferInitializing(this, spec, true);
        connection = (HttpURLConnection) new URL(spec.uri.toString()).openConnection();
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        for (Map.Entry<String, String> e : requestProperties.entrySet()) connection.setRequestProperty(e.getKey(), e.getValue());
        if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
        int code = connection.getResponseCode();
        if (code / 100 != 2) {
            close();
            throw new InvalidResponseCodeException(code);
        }
        in = connection.getInputStream();
        if (transferListener != null) transferListener.onTransferStart(this, spec, true);
        return connection.getContentLengthLong();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        // Read errors pass through as plain IOException; media3 wraps them in an
        // HttpDataSource.HttpDataSourceException.
        int n = in.read(buffer, offset, length);
        if (n > 0 && transferListener != null) transferListener.onBytesTransferred(this, dataSpec, true, n);
        return n;
    }

    @Override
    public void close() {
        if (in != null && transferListener != null) transferListener.onTransferEnd(this, dataSpec, true);
        in = null;
        if (connection != null) connection.disconnect();
        connection = null;
    }

    /** Chainable settings for the data sources it makes. */
    public static final class Factory implements DataSource.Factory {
        private String userAgent;
        private boolean allowCrossProtocolRedirects;
        private int connectTimeoutMs = 8000;
        private int readTimeoutMs = 8000;
        private final Map<String, String> requestProperties = new HashMap<String, String>();
        private TransferListener transferListener;

        public Factory setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        public Factory setAllowCrossProtocolRedirects(boolean allow) {
            this.allowCrossProtocolRedirects = allow;
            return this;
        }

        public Factory setConnectTimeoutMs(int ms) {
            this.connectTimeoutMs = ms;
            return this;
        }

        public Factory setReadTimeoutMs(int ms) {
            this.readTimeoutMs = ms;
            return this;
        }

        /** Replaces the default request headers. */
        public Factory setDefaultRequestProperties(Map<String, String> props) {
            requestProperties.clear();
            if (props != null) requestProperties.putAll(props);
            return this;
        }

        public Factory setTransferListener(TransferListener listener) {
            this.transferListener = listener;
            return this;
        }

        @Override
        public DefaultHttpDataSource createDataSource() {
            return new DefaultHttpDataSource(this);
        }
    }
}
