/*
 * Checks the sound engine: Fade timing values, how Mixer scales output by gain, master and fade,
 * that unknown ids add nothing, and that output saturates, plus stereo spread and spectral or
 * swell traits of each generator. Mixer checks share two helpers: render fills an interleaved
 * stereo short buffer and rms measures one channel of it.
 */
package com.zenlatix.sleepai.dsp;

import static org.junit.Assert.*;

import org.junit.Test;

public class DspTest {
    private static final String[] IDS = {"rain", "sea", "fan", "white", "brown", "washer"};

    /**
     * Walks every second sample from ch, so 0 is left and 1 is right, and divides by the frame
     * count b.length/2; 1024 frames of constant 100 give 100.
     */
    private static double rms(short[] b, int ch) {
        double s = 0;
        for (int i = ch; i < b.length; i += 2) s += (double) b[i] * b[i];
        return Math.sqrt(s / (b.length / 2));
    }

    private static short[] render(Mixer m, int frames) {
        short[] b = new short[frames * 2];
        m.render(b, frames);
        return b;
    }

    @Test public void fadeStopRampTimerAndMin() {
        assertEquals(1f, Fade.compute(1000, 0, false, 0).fade, 0);
        assertEquals(0f, Fade.compute(13_000, 0, true, 10_000).fade, 0);
        assertTrue(Fade.compute(11_000, 0, true, 10_000).fade > 0.3f);
        // Thirty seconds before the timer end at 100000 the fade is halfway, 0.5.
        Fade.Out before = Fade.compute(100_000 - 30_000, 100_000, false, 0);
        assertEquals(0.5f, before.fade, 0.01f);
        assertFalse(before.timerExpired);
        Fade.Out after = Fade.compute(100_000, 100_000, false, 0);
        assertEquals(0f, after.fade, 0);
        assertTrue(after.timerExpired);
        // timer already faded low: a fresh stop request does not jump back up
        assertEquals(0.1f, Fade.compute(94_000, 100_000, true, 94_000).fade, 0.01f);
    }

    @Test public void mixerSilentScaledRemovedClipped() {
        Mixer m = new Mixer(44100);
        assertEquals(0, rms(render(m, 1024), 0), 0);
        m.add("white", 1f);
        m.setMaster(1f);
        // The first block is discarded so the measured block reflects only the new settings.
        render(m, 1024);
        double full = rms(render(m, 1024), 0);
        assertTrue(full > 1000);
        m.setGain("white", 0.5f);
        render(m, 1024);
        assertEquals(0.5, rms(render(m, 1024), 0) / full, 0.15);
        m.setMaster(0.5f);
        m.setFade(0.5f);
        render(m, 1024);
        // Gain 0.5 times master 0.5 times fade 0.5 gives 0.125 of the full level.
        assertEquals(0.125, rms(render(m, 1024), 0) / full, 0.05);
        // The unknown id contributes nothing, since removing white leaves silence.
        m.add("nope", 1f);
        m.remove("white");
        assertEquals(0, rms(render(m, 1024), 0), 0);
        // Six sounds at gain 40 overshoot full scale, so peaks must reach the rails.
        for (String id : IDS) m.add(id, 40f);
        m.setMaster(1f);
        m.setFade(1f);
        render(m, 1024);
        short[] loud = render(m, 1024);
        int max = 0;
        for (short s : loud) max = Math.max(max, Math.abs((int) s));
        assertTrue(max >= 32767);
    }

    @Test public void everySoundRendersBoundedStereo() {
        for (String id : IDS) {
            Mixer m = new Mixer(44100);
            m.setMaster(1f);
            m.add(id, 1f);
            short[] b = render(m, 8192);
            assertTrue(id, rms(b, 0) > 300 && rms(b, 1) > 300);
            int diff = 0;
            // Counts frames whose channels differ; over 4000 of 8192 means real stereo.
            for (int i = 0; i < b.length; i += 2) if (b[i] != b[i + 1]) diff++;
            assertTrue(id, diff > 4000);
            // 0.999 full scale: a generator out of [-1, 1] would clip to the rails
            for (short s : b) assertTrue(id, Math.abs((int) s) < 32767);
        }
    }

    @Test public void brownIsLowHeavyAndSeaSwells() {
        float[] l = new float[44100], r = new float[44100];
        new BrownGen(44100).render(l, r, l.length);
        double low = 0, high = 0;
        // The squared first difference acts as a crude high-pass, so brown noise must carry 20
        // times more plain energy.
        for (int i = 1; i < l.length; i++) { low += l[i] * l[i]; high += (l[i] - l[i - 1]) * (l[i] - l[i - 1]); }
        assertTrue(low > 20 * high);
        SeaGen sea = new SeaGen(44100);
        double min = Double.MAX_VALUE, max = 0;
        // Eight one-second blocks whose energies must vary more than threefold.
        for (int s = 0; s < 8; s++) {
            sea.render(l, r, l.length);
            double e = 0;
            for (float x : l) e += x * x;
            min = Math.min(min, e); max = Math.max(max, e);
        }
        assertTrue(max > 3 * min);
    }
}
