/*
 * Renders 16-bit stereo PCM at FS from a Mixer on a dedicated thread and streams it to a
 * MODE_STREAM AudioTrack. Callers on other threads change sounds, gains, master, pause and timer;
 * these go into the Mixer or volatile fields that the loop reads each block. start builds the
 * track and thread. A stop request or an expired timer yields a fade from Fade.compute, and the
 * loop exits once that fade reaches about zero, then releases the track and calls the listener.
 * stopNow ends playback at once from the caller's thread.
 */
package com.zenlatix.sleepai;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.SystemClock;

import com.zenlatix.sleepai.dsp.Fade;
import com.zenlatix.sleepai.dsp.Mixer;

/**
 * Playback loop with smooth timer fade-out + auto-stop. Plays PCM16 stereo.
 */
public final class AudioEngine {

    /**
     * Used both for the Mixer and for the track format, so the two always agree.
     */
    public static final int FS = 44100;
    /**
     * Frames per render block, about 23 ms at 44100 Hz. The buffer holds FRAMES * 2 shorts because
     * left and right samples are interleaved.
     */
    private static final int FRAMES = 1024;

    public interface Listener {
        /**
         * Called from the audio thread whenever the loop ends, including after stopNow, not on the
         * main thread.
         */
        void onEngineStopped();
    }

    private final Mixer mixer = new Mixer(FS);
    /**
     * Guards the hand-off of track between start, setPaused, stopNow and the loop's cleanup.
     */
    private final Object lock = new Object();
    private volatile AudioTrack track;
    private Thread thread;

    private volatile boolean running;
    private volatile boolean stopRequested;
    private volatile boolean paused;
    private volatile long timerEnd;
    /**
     * Read and written on the audio thread. start resets it under the lock before that thread
     * exists.
     */
    private long stopAt;
    private volatile Listener listener;

    public void setListener(Listener l) { listener = l; }

    public boolean isRunning() { return running; }

    /**
     * An elapsedRealtime time in ms; 0 means no timer.
     */
    public void setTimer(long elapsedRealtimeEnd) { timerEnd = elapsedRealtimeEnd; }

    public void setSound(String id, boolean on, float gain) {
        if (on) mixer.add(id, gain); else mixer.remove(id);
    }

    public void setGain(String id, float g) { mixer.setGain(id, g); }

    public void setMaster(float g) { mixer.setMaster(g); }

    public void setPaused(boolean p) {
        // The loop also reads this flag. It stops rendering while paused, and the track is paused
        // or resumed here directly.
        paused = p;
        AudioTrack t;
        synchronized (lock) { t = track; }
        if (t == null) return;
        try {
            if (p) t.pause(); else t.play();
        } catch (IllegalStateException ignored) {}
    }

    public void start() {
        synchronized (lock) {
            // A second start while running does nothing. If the track cannot be built, start
            // returns with running still false, which isRunning exposes.
            if (running) return;
            int minBuf = AudioTrack.getMinBufferSize(FS,
                    AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
            if (minBuf <= 0) minBuf = 4096;
            // Example: a minBuf of 14144 gives 56576, so the second term wins: 44100 frames × 4
            // bytes (2 channels × 2 bytes) = 176400.
            int bufBytes = Math.max(minBuf * 4, FS * 4); // ~1s safety buffer

            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            AudioFormat fmt = new AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(FS)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                    .build();
            AudioTrack t = null;
            try {
                t = new AudioTrack.Builder()
                        .setAudioAttributes(attrs)
                        .setAudioFormat(fmt)
                        .setBufferSizeInBytes(bufBytes)
                        .setTransferMode(AudioTrack.MODE_STREAM)
                        .build();
            } catch (Throwable ignored) {}
            // Construction can either throw or return a track that failed to initialise, so both
            // cases are handled here.
            if (t == null || t.getState() != AudioTrack.STATE_INITIALIZED) {
                if (t != null) try { t.release(); } catch (Throwable ignored) {}
                return;
            }
            track = t;
            // Flags are reset before the thread starts, so the loop never sees leftovers from a
            // previous run.
            running = true;
            paused = false;
            stopRequested = false;
            stopAt = 0;
            try { t.play(); } catch (Throwable ignored) {}
            // The loop keeps its own reference, so it can write without the lock and later check
            // whether track still points to it.
            final AudioTrack mine = t;
            thread = new Thread(() -> loop(mine), "sleep-audio");
            thread.setPriority(Thread.NORM_PRIORITY + 1);
            thread.start();
        }
    }

    public void requestStop() {
        // Start the fade; the loop will end once fade hits zero.
        stopRequested = true;
    }

    public void stopNow() {
        running = false;
        AudioTrack t;
        // Taking and clearing track under the lock ensures only one caller releases this instance;
        // write failures the loop hits afterwards are caught there.
        synchronized (lock) { t = track; track = null; }
        release(t);
    }

    private static void release(AudioTrack t) {
        // Each step is wrapped on its own, so a throw from one, for example on an already stopped
        // track, does not skip the later steps.
        if (t == null) return;
        try { t.pause(); } catch (Throwable ignored) {}
        try { t.flush(); } catch (Throwable ignored) {}
        try { t.stop(); } catch (Throwable ignored) {}
        try { t.release(); } catch (Throwable ignored) {}
    }

    private void loop(AudioTrack t) {
        short[] buf = new short[FRAMES * 2];
        // The loop also ends once track no longer points to it, after stopNow and a new start.
        while (running && track == t) {
            // Nothing is written while paused, and the fade is zeroed. After resume, computeFade
            // sets the real value on the next block. Output is silent while paused, so a stop or
            // an expired timer ends the loop at once.
            if (paused) {
                mixer.setFade(0f);
                computeFade();
                if (stopRequested) break;
                try { Thread.sleep(40); } catch (InterruptedException ignored) {}
                continue;
            }

            float fade = computeFade();
            mixer.setFade(fade);
            mixer.render(buf, FRAMES);

            // Handle partial writes; back off briefly when nothing was written.
            int needed = buf.length;
            int offset = 0;
            while (offset < needed && running) {
                int remaining = needed - offset;
                int wrote = -1;
                try {
                    wrote = t.write(buf, offset, remaining);
                } catch (Throwable ignored) { wrote = -1; }
                if (wrote > 0) {
                    offset += wrote;
                    continue;
                }
                try { Thread.sleep(5); } catch (InterruptedException ex) {}
                break;
            }

            // The block rendered at near-zero fade has already been written, so the output ends
            // silent rather than cut off.
            if (stopRequested && fade <= 0.0001f) {
                break;
            }
        }

        // Clears track and running only if it is still this loop's track. stopNow may already have
        // nulled it, and a later start may have installed a new one that keeps running.
        synchronized (lock) { if (track == t) { track = null; running = false; } }
        release(t);
        Listener l = listener;
        if (l != null) l.onEngineStopped();
    }

    /**
     * stopAt records the first moment a stop is seen. When Fade reports the timer has expired,
     * that expiry becomes a stop request starting now, so later blocks fade from there.
     */
    private float computeFade() {
        long now = SystemClock.elapsedRealtime();
        if (stopRequested && stopAt == 0) stopAt = now;
        Fade.Out r = Fade.compute(now, timerEnd, stopRequested, stopAt);
        if (r.timerExpired && !stopRequested) {
            stopRequested = true;
            stopAt = now;
        }
        return r.fade;
    }
}
