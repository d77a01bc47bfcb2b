/*
 * Fade gain for AudioEngine. A stop request ramps 1 to 0 over STOP_MS from stopAt; a timer
 * (timerEnd > 0, elapsedRealtime ms) fades out over the last TIMER_MS before timerEnd and is
 * expired once now reaches it. When both apply the lower fade wins.
 */
package com.zenlatix.sleepai.dsp;

public final class Fade {
    static final long STOP_MS = 2500, TIMER_MS = 60_000;

    public static final class Out {
        public final float fade;
        public final boolean timerExpired;

        Out(float fade, boolean timerExpired) { this.fade = fade; this.timerExpired = timerExpired; }
    }

    private Fade() {}

    public static Out compute(long now, long timerEnd, boolean stopRequested, long stopAt) {
        double f = 1.0;
        if (stopRequested) f = Math.min(f, 1.0 - (now - stopAt) / (double) STOP_MS);
        if (timerEnd > 0) f = Math.min(f, (timerEnd - now) / (double) TIMER_MS);
        f = Math.max(0.0, Math.min(1.0, f));
        return new Out((float) f, timerEnd > 0 && now >= timerEnd);
    }
}
