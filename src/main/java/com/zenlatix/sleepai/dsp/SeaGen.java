/*
 * Waves rising and falling: a dark lowpassed noise bed plus a brighter bandpassed wash, both
 * following a slow swell (one wave about every 7 s, the right channel a little behind). The wash
 * follows the swell squared, so each wave gets louder and brighter and then recedes.
 * Soft-clipped with tanh.
 */
package com.zenlatix.sleepai.dsp;

public final class SeaGen extends SoundGen {
    private final Rng rl = new Rng(-77120443), rr = new Rng(1590234817);
    private final Biquad darkL, darkR, washL, washR;
    private double ph;

    public SeaGen(int fs) {
        super(fs);
        darkL = Biquad.lowpass(fs, 350, 0.7);
        darkR = Biquad.lowpass(fs, 350, 0.7);
        washL = Biquad.bandpass(fs, 1800, 0.5);
        washR = Biquad.bandpass(fs, 2000, 0.5);
    }

    @Override public String id() { return "sea"; }

    @Override public void render(float[] L, float[] R, int n) {
        final double step = 2 * Math.PI / (7.0 * fs);
        for (int i = 0; i < n; i++) {
            ph += step;
            if (ph > 2 * Math.PI) ph -= 2 * Math.PI;
            final double sl = 0.5 - 0.5 * Math.cos(ph), sr = 0.5 - 0.5 * Math.cos(ph - 0.6);
            final double nl = rl.n(), nr = rr.n();
            double l = darkL.process(nl) * (0.15 + 0.6 * sl) + washL.process(nl) * 0.5 * sl * sl;
            double r = darkR.process(nr) * (0.15 + 0.6 * sr) + washR.process(nr) * 0.5 * sr * sr;
            L[i] = (float) Math.tanh(l);
            R[i] = (float) Math.tanh(r);
        }
    }
}
