// Stand-in for androidx.media3 (not served on this registry): only what RenvorioVodPlayerActivity uses; it decodes and plays nothing.
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.upstream.BandwidthMeter;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the state it is given and reports it to listeners on the main looper. prepare() with a
 * media item goes IDLE → BUFFERING, opens the item's address through the app's data source and
 * reads the MP4 header boxes: READY with the duration (mvhd) and then the video size (the first
 * tkhd with one, else 0x0), or a PlaybackException and IDLE when the address or the file fails.
 * Without an item it goes to ENDED. The position runs with the clock while playing. Only the
 * header is read: no frame is decoded or shown.
 */
final class ExoPlayerImpl implements ExoPlayer {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    final Context context;
    final MediaSource.Factory mediaSourceFactory;
    /**
     * bandwidthMeter and loadControl are kept but never read, so buffering follows neither;
     * media3's player buffers by the load control's durations.
     */
    final BandwidthMeter bandwidthMeter;
    final LoadControl loadControl;
    private MediaItem mediaItem;
    private SurfaceView surfaceView;
    private boolean playWhenReady;
    private int state = STATE_IDLE;
    /** The position when playingSince was taken; playingSince is -1 while not playing. */
    private long positionMs;
    private long playingSince = -1;
    private long durationMs = C.TIME_UNSET;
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
        playingSince = -1;
        durationMs = C.TIME_UNSET;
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
        final MediaItem item = mediaItem;
        // Needs the builder to have been given a DefaultMediaSourceFactory, and a missing or
        // different factory throws here; media3 makes a default factory when none is set.
        final DataSource source = ((DefaultMediaSourceFactory) mediaSourceFactory).dataSourceFactory.createDataSource();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final long[] header = new long[]{C.TIME_UNSET, 0, 0};
                PlaybackException failure = null;
                try {
                    readHeader(source, item, header);
                } catch (PlaybackException e) {
                    failure = e;
                }
                final PlaybackException error = failure;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (gen != generation) return;
                        if (error != null) {
                            for (Listener l : listeners) l.onPlayerError(error);
                            setState(STATE_IDLE);
                            return;
                        }
                        durationMs = header[0];
                        setState(STATE_READY);
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                // Sent after every successful load, even for 0x0 or for the size
                                // already reported; media3 calls onVideoSizeChanged only when the
                                // size changes.
                                for (Listener l : listeners) l.onVideoSizeChanged(new VideoSize((int) header[1], (int) header[2]));
                            }
                        });
                    }
                });
            }
        }, "exoplayer-loader").start();
    }

    private static final int MOOV = 0x6D6F6F76, TRAK = 0x7472616B, MVHD = 0x6D766864, TKHD = 0x746B6864;

    /** Fills {duration ms, width, height} from the MP4 at the item's address. */
    private static void readHeader(final DataSource source, MediaItem item, long[] out) throws PlaybackException {
        try {
            source.open(new DataSpec(item.localConfiguration.uri));
            DataInputStream in = new DataInputStream(new InputStream() {
                @Override
                public int read() throws IOException {
                    byte[] b = new byte[1];
                    return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    return source.read(b, off, len);
                }
            });
            if (!walk(in, -1, out)) {
                // Only MP4 is read, so a Matroska, WebM or MPEG-TS item fails here with this code;
                // media3 with DefaultExtractorsFactory plays those containers too.
                throw new PlaybackException("no moov box", null, PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED);
            }
        } catch (DefaultHttpDataSource.InvalidResponseCodeException e) {
            throw new PlaybackException(e.getMessage(), e, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS);
        } catch (IOException e) {
            // Every other failure, a timeout included, gets this code; media3 reports a socket
            // timeout as ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT.
            throw new PlaybackException(e.getMessage(), e, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED);
        } finally {
            source.close();
        }
    }

    /** Reads the boxes in len bytes into out; at the top (len -1) it stops after moov, false without one. */
    private static boolean walk(DataInputStream in, long len, long[] out) throws IOException {
        while (len != 0) {
            long size, body;
            int type;
            try {
                size = in.readInt() & 0xFFFFFFFFL;
                type = in.readInt();
            } catch (EOFException e) {
                return false;
            }
            body = size == 1 ? in.readLong() - 16 : size - 8;
            if (size == 0 || body < 0) return false;
            if (type == MOOV || type == TRAK) walk(in, body, out);
            else if (type == MVHD || type == TKHD) in.skipNBytes(body - fullBox(in, type, out));
            else in.skipNBytes(body);
            if (len < 0 && type == MOOV) return true;
            if (len > 0) len -= body + (size == 1 ? 16 : 8);
        }
        return true;
    }

    /** mvhd gives the duration, a tkhd the 16.16 width and height; returns the bytes read. */
    private static long fullBox(DataInputStream in, int type, long[] out) throws IOException {
        int w = in.readInt() >>> 24 == 1 ? 8 : 4; // version 1 has 8-byte times and duration
        if (type == MVHD) {
            in.skipNBytes(2L * w);
            long scale = in.readInt() & 0xFFFFFFFFL;
            long d = w == 8 ? in.readLong() : in.readInt() & 0xFFFFFFFFL;
            if (scale > 0) out[0] = d * 1000 / scale;
            return 4 + 3L * w + 4;
        }
        in.skipNBytes(3L * w + 8 + 52); // times, track id, reserved, duration, then up to the matrix's end
        int tw = in.readInt() >>> 16, th = in.readInt() >>> 16;
        if (out[1] == 0 && tw > 0 && th > 0) {
            out[1] = tw;
            out[2] = th;
        }
        return 4 + 3L * w + 8 + 52 + 8;
    }

    /** The getters change at once; listeners hear about it on the main looper. */
    private void setState(final int next) {
        if (state == next) return;
        final boolean wasPlaying = isPlaying();
        state = next;
        final boolean playing = isPlaying();
        runClock();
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
        runClock();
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

    /** Folds the time played so far into the position; the clock then runs only while playing. */
    private void runClock() {
        positionMs = getCurrentPosition();
        playingSince = isPlaying() ? SystemClock.elapsedRealtime() : -1;
    }

    @Override
    public void seekTo(long ms) {
        if (released) return;
        positionMs = Math.max(0, ms);
        playingSince = -1;
        runClock();
    }

    @Override
    public long getCurrentPosition() {
        long p = positionMs + (playingSince < 0 ? 0 : SystemClock.elapsedRealtime() - playingSince);
        // The position stops at the duration, but the state stays READY and isPlaying stays true;
        // media3 moves to ENDED when playback reaches the end.
        return durationMs > 0 ? Math.min(p, durationMs) : p;
    }

    @Override
    public long getDuration() {
        return durationMs;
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
