// Stand-in for androidx.media3 (not served on this registry): only what RenvorioVodPlayerActivity uses; it decodes and plays nothing.
package androidx.media3.exoplayer;

import android.content.Context;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.upstream.BandwidthMeter;

/** The player the app builds; see ExoPlayerImpl for what the stand-in does. */
public interface ExoPlayer extends Player {

    final class Builder {
        private final Context context;
        private MediaSource.Factory mediaSourceFactory;
        private BandwidthMeter bandwidthMeter;
        private LoadControl loadControl;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMediaSourceFactory(MediaSource.Factory factory) {
            this.mediaSourceFactory = factory;
            return this;
        }

        public Builder setBandwidthMeter(BandwidthMeter meter) {
            this.bandwidthMeter = meter;
            return this;
        }

        public Builder setLoadControl(LoadControl control) {
            this.loadControl = control;
            return this;
        }

        /**
         * Each call makes a new player; media3 throws IllegalStateException when build is called a
         * second time.
         */
        public ExoPlayer build() {
            return new ExoPlayerImpl(context, mediaSourceFactory, bandwidthMeter, loadControl);
        }
    }
}
