// Stand-in for androidx.media3 (not served on this registry): only what RenvorioVodPlayerActivity uses; it decodes and plays nothing.
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.upstream.BandwidthMeter;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the state it is given and reports it to listeners on the main looper. prepare() with a
 * media item goes IDLE → BUFFERING → READY (then a 0x0 video size); without one it goes to ENDED.
 * The position moves only through seekTo and the duration stays unknown: nothing is read or
 * decoded.
 */
final class ExoPlayerImpl implements ExoPlayer {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    final Context context;
    final MediaSource.Factory mediaSourceFactory;
    final BandwidthMeter bandwidthMeter;
    final LoadControl loadControl;
    private MediaItem mediaItem;
    private SurfaceView surfaceView;
    private boolean playWhenReady;
    private int state = STATE_IDLE;
    private long positionMs;
    /** Bumped on every reload and on release, so a pending READY from before is dropped. */
    private int generation;
    private boolean released;

    ExoPlayerImpl(Context context, MediaSource.Factory mediaSourceFactory, BandwidthMeter bandwidthMeter,
            LoadControl loadControl) {
        this.context = context;
        this.mediaSourceFactory = mediaSourceFactory;
        this.bandwidthMeter = bandwidthMeter;
        this.loadControl = loadControl;
    }

    @Override
    public void addListener(Listener listener) {
        if (!released && listener != null) listeners.addIfAbsent(listener);
    }

    @Override
    public void setMediaItem(MediaItem item) {
        if (released) return;
        mediaItem = item;
        positionMs = 0;
        // A prepared player loads the new item at once, as the real one does.
        if (state != STATE_IDLE) load();
    }

    @Override
    public MediaItem getCurrentMediaItem() {
        return mediaItem;
    }

    @Override
    public void prepare() {
        if (!released && state == STATE_IDLE) load();
    }

    private void load() {
        final int gen = ++generation;
        if (mediaItem == null) {
            setState(STATE_ENDED);
            return;
        }
        setState(STATE_BUFFERING);
        main.post(new Runnable() {
            @Override
            public void run() {
                if (gen != generation) return;
                setState(STATE_READY);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        for (Listener l : listeners) l.onVideoSizeChanged(VideoSize.UNKNOWN);
                    }
                });
            }
        });
    }

    /** The getters change at once; listeners hear about it on the main looper. */
    private void setState(final int next) {
        if (state == next) return;
        final boolean wasPlaying = isPlaying();
        state = next;
        final boolean playing = isPlaying();
        main.post(new Runnable() {
            @Override
            public void run() {
                for (Listener l : listeners) l.onPlaybackStateChanged(next);
                if (wasPlaying != playing) {
                    for (Listener l : listeners) l.onIsPlayingChanged(playing);
                }
            }
        });
    }

    @Override
    public void setPlayWhenReady(boolean play) {
        if (released || playWhenReady == play) return;
        final boolean wasPlaying = isPlaying();
        playWhenReady = play;
        final boolean playing = isPlaying();
        if (wasPlaying != playing) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener l : listeners) l.onIsPlayingChanged(playing);
                }
            });
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public int getPlaybackState() {
        return state;
    }

    @Override
    public boolean isPlaying() {
        return playWhenReady && state == STATE_READY;
    }

    @Override
    public void play() {
        setPlayWhenReady(true);
    }

    @Override
    public void pause() {
        setPlayWhenReady(false);
    }

    @Override
    public void seekTo(long ms) {
        if (!released) positionMs = Math.max(0, ms);
    }

    @Override
    public long getCurrentPosition() {
        return positionMs;
    }

    @Override
    public long getDuration() {
        return C.TIME_UNSET;
    }

    @Override
    public void setVideoSurfaceView(SurfaceView view) {
        if (!released) surfaceView = view;
    }

    @Override
    public void clearVideoSurface() {
        surfaceView = null;
    }

    /** Drops listeners and pending events; later calls do nothing. */
    @Override
    public void release() {
        if (released) return;
        released = true;
        generation++;
        main.removeCallbacksAndMessages(null);
        listeners.clear();
        surfaceView = null;
        playWhenReady = false;
        state = STATE_IDLE;
    }
}
