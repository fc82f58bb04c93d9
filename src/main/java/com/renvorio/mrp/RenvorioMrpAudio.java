/*
 * Silences a running MRP emulator from the Java side and also stops a native audio engine when its
 * library has loaded. stopAll first finds the emulator object by reflection and can pause it. Next
 * it stops and releases the MediaPlayer fields of its audio object and cancels vibration. It then
 * hands the native stop to a daemon thread and finally takes and drops music audio focus. The
 * reflection helpers walk class hierarchies so inherited fields are found, and each step swallows
 * its own failures so the later steps still run.
 */
package com.renvorio.mrp;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 停止 MRP 模拟器的 Java 侧播放器，并在后台线程调用 native 停止音频引擎。
 */
public final class RenvorioMrpAudio {
    private static final String TAG = "RenvorioMrpAudio";
    /**
     * Set once by the static initializer; while false, no native stop is ever scheduled.
     */
    private static volatile boolean nativeLoaded;
    /** native stop 只调度一次，直到 resetNativeStopGate() */
    private static final AtomicBoolean nativeStopScheduled = new AtomicBoolean(false);

    static {
        try {
            System.loadLibrary("renvorio_mrp_audio");
            nativeLoaded = true;
            Log.i(TAG, "native lib loaded");
        } catch (Throwable t) {
            nativeLoaded = false;
            Log.w(TAG, "native lib missing: " + t.getMessage());
        }
    }

    private RenvorioMrpAudio() {}

    public static void resetNativeStopGate() {
        // Re-arms the gate so the next stopAll schedules nativeStopEngine again.
        nativeStopScheduled.set(false);
    }

    /** 停止全部音频并暂停模拟器；{@code nativeStopEngine} 只在后台线程调用。 */
    public static void stopAll(Activity activity) {
        stopAll(activity, true);
    }

    /** @param pauseEmulator 为 false 时跳过 {@code Emulator.pause()} */
    public static void stopAll(final Activity activity, final boolean pauseEmulator) {
        Log.i(TAG, "stopAll begin pause=" + pauseEmulator);
        try {
            stopJavaPlayers(activity, pauseEmulator);
        } catch (Throwable t) {
            Log.w(TAG, "stopJava: " + t.getMessage());
        }
        scheduleNativeStop();
        if (activity != null) hushMusicStream(activity);
        Log.i(TAG, "stopAll posted");
    }

    private static void stopJavaPlayers(Activity activity, boolean pauseEmulator) {
        Object emu = findEmulator(activity);
        if (emu == null) {
            // 找不到 Emulator：跳过
            return;
        }
        if (pauseEmulator) tryInvoke(emu, "pause");
        Object audio = null;
        try {
            // The audio object comes from a public getAudio() when present, otherwise from a field
            // named audio; with neither, nothing below runs.
            audio = emu.getClass().getMethod("getAudio").invoke(emu);
        } catch (Throwable ignored) {
        }
        if (audio == null) audio = getField(emu, "audio");
        if (audio == null) return;
        tryInvoke(audio, "N2J_stopSound");
        stopPlayersByField(audio);
        tryInvoke(audio, "stop");
    }

    private static void scheduleNativeStop() {
        if (!nativeLoaded) return;
        // compareAndSet lets exactly one caller through between resets, even when several threads
        // call stopAll at once; later calls return here.
        if (!nativeStopScheduled.compareAndSet(false, true)) return;
        Thread bg = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    nativeStopEngine();
                    Log.i(TAG, "nativeStopEngine done");
                } catch (Throwable t) {
                    Log.w(TAG, "nativeStopEngine: " + t.getMessage());
                }
            }
        }, "renvorio-mrp-stop");
        // Marked daemon, so this thread cannot keep the JVM from exiting if the native call
        // blocks.
        bg.setDaemon(true);
        bg.start();
    }

    private static Object findEmulator(Activity activity) {
        if (activity != null) {
            // The activity's emulator field is tried first; otherwise the named class's static
            // getInstance() is used, then its static instance field.
            Object emu = getField(activity, "emulator");
            if (emu != null) return emu;
        }
        try {
            Class<?> cls = Class.forName("com.ralnorio.core.Emulator");
            try {
                Object emu = cls.getMethod("getInstance").invoke(null);
                if (emu != null) return emu;
            } catch (Throwable ignored) {
            }
            Field f = cls.getDeclaredField("instance");
            f.setAccessible(true);
            return f.get(null);
        } catch (Throwable t) {
            Log.w(TAG, "findEmulator: " + t.getMessage());
            return null;
        }
    }

    /** 静音并释放音频对象中的 MediaPlayer 字段，再取消震动。 */
    private static void stopPlayersByField(Object audio) {
        String[] names = { "mediaPlayer", "audioPlayer" };
        for (String name : names) {
            try {
                Object o = getField(audio, name);
                if (!(o instanceof MediaPlayer)) continue;
                MediaPlayer mp = (MediaPlayer) o;
                // Volume drops to zero before pause and stop, so sound cuts even if those throw;
                // each call has its own try so release still runs, and the field is then nulled so
                // the released player is not reached through it again.
                try { mp.setVolume(0f, 0f); } catch (Throwable ignored) {}
                try { if (mp.isPlaying()) mp.pause(); } catch (Throwable ignored) {}
                try { if (mp.isPlaying()) mp.stop(); } catch (Throwable ignored) {}
                try { mp.reset(); } catch (Throwable ignored) {}
                try { mp.release(); } catch (Throwable ignored) {}
                setField(audio, name, null);
            } catch (Throwable ignored) {
            }
        }
        try {
            Object v = getField(audio, "vibrator");
            if (v != null) tryInvoke(v, "cancel");
        } catch (Throwable ignored) {
        }
    }

    /** 短暂请求再放弃音频焦点。 */
    private static void hushMusicStream(Context ctx) {
        try {
            AudioManager am = (AudioManager) ctx.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return;
            try {
                // Requesting AUDIOFOCUS_GAIN makes the current focus holders receive a focus loss,
                // and the focus is then abandoned at once.
                am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            } catch (Throwable ignored) {}
            try { am.abandonAudioFocus(null); } catch (Throwable ignored) {}
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns the first field with this name found from the runtime class upward; a missing field
     * and a field holding null both give null.
     */
    private static Object getField(Object obj, String name) {
        if (obj == null) return null;
        Class<?> c = obj.getClass();
        while (c != null) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(obj);
            } catch (Throwable ignored) {
                c = c.getSuperclass();
            }
        }
        return null;
    }

    private static void setField(Object obj, String name, Object value) {
        // Unlike getField, this has no null check, so obj must be non-null; if no class in the
        // chain declares the field, nothing is set.
        Class<?> c = obj.getClass();
        while (c != null) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                f.set(obj, value);
                return;
            } catch (Throwable ignored) {
                c = c.getSuperclass();
            }
        }
    }

    private static void tryInvoke(Object obj, String method) {
        if (obj == null) return;
        try {
            // getMethod finds only public no-argument methods, inherited ones included; missing
            // methods and thrown exceptions are ignored.
            obj.getClass().getMethod(method).invoke(obj);
        } catch (Throwable ignored) {
        }
    }

    private static native void nativeStopEngine();
}
