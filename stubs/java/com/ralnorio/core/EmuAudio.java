// Stand-in for the MRP VM's audio object (called from native code as N2J_*). It plays nothing; it
// holds the players and vibrator the app's RenvorioMrpAudio stops, and releases them on stop.
package com.ralnorio.core;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;

public class EmuAudio {
    MediaPlayer mediaPlayer;
    MediaPlayer audioPlayer;
    Vibrator vibrator;

    void attach(Context c) {
        vibrator = c == null ? null : (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public void N2J_stopSound() {
        mediaPlayer = release(mediaPlayer);
        audioPlayer = release(audioPlayer);
    }

    public void stop() {
        N2J_stopSound();
        if (vibrator != null) vibrator.cancel();
    }

    private static MediaPlayer release(MediaPlayer mp) {
        if (mp != null) mp.release();
        return null;
    }
}
