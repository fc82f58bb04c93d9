// Stand-in for androidx.media3 (not served on this registry): only what RenvorioVodPlayerActivity uses; it decodes and plays nothing.
package androidx.media3.datasource;

import java.util.HashMap;
import java.util.Map;

/** HTTP data source settings; it opens no connection here. */
public final class DefaultHttpDataSource implements DataSource {
    public final String userAgent;
    public final boolean allowCrossProtocolRedirects;
    public final int connectTimeoutMs;
    public final int readTimeoutMs;
    public final Map<String, String> requestProperties;
    public final TransferListener transferListener;

    private DefaultHttpDataSource(Factory f) {
        userAgent = f.userAgent;
        allowCrossProtocolRedirects = f.allowCrossProtocolRedirects;
        connectTimeoutMs = f.connectTimeoutMs;
        readTimeoutMs = f.readTimeoutMs;
        requestProperties = new HashMap<String, String>(f.requestProperties);
        transferListener = f.transferListener;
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
