/*
 * Gentle rain on a window: per channel, noise band-limited to 400 Hz..6 kHz as a soft bed, plus
 * drop ticks started at random (about 12 per second per channel) that ring briefly through a
 * 3 kHz bandpass and decay in about 8 ms. Soft-clipped with tanh.
 */
package com.zenlatix.sleepai.dsp;

public final class RainGen extends SoundGen {
    private final Rng rl = new Rng(412036771), rr = new Rng(-903411257);
    private final Biquad hpL, hpR, lpL, lpR, dropL, dropR;
    private double dl, dr;

    public RainGen(int fs) {
        super(fs);
        hpL = Biquad.highpass(fs, 400, 0.7);
        hpR = Biquad.highpass(fs, 400, 0.7);
        lpL = Biquad.lowpass(fs, 6000, 0.7);
        lpR = Biquad.lowpass(fs, 6000, 0.7);
        dropL = Biquad.bandpass(fs, 3000, 2.0);
        dropR = Biquad.bandpass(fs, 3400, 2.0);
    }

    @Override public String id() { return "rain"; }

    @Override public void render(float[] L, float[] R, int n) {
        final double p = 12.0 / fs, decay = Math.exp(-1.0 / (fs * 0.008));
        for (int i = 0; i < n; i++) {
            if (rl.u() < p) dl = 0.3 + rl.u() * 0.5;
            if (rr.u() < p) dr = 0.3 + rr.u() * 0.5;
            double l = lpL.process(hpL.process(rl.n())) * 0.22 + dropL.process(rl.n() * dl);
            double r = lpR.process(hpR.process(rr.n())) * 0.22 + dropR.process(rr.n() * dr);
            dl *= decay; dr *= decay;
            L[i] = (float) Math.tanh(l);
            R[i] = (float) Math.tanh(r);
        }
    }
}
