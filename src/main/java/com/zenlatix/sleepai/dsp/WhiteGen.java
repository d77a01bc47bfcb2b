/*
 * Produces stereo noise from two separately seeded generators. Each channel is band-limited
 * between 60 Hz and 14 kHz by a highpass biquad followed by a lowpass biquad, then scaled by 0.31.
 */
package com.zenlatix.sleepai.dsp;

public final class WhiteGen extends SoundGen {
    private final Rng rl = new Rng(1837010832), rr = new Rng(2123337889);
    private final Biquad hpL, hpR, lpL, lpR;

    public WhiteGen(int fs) {
        super(fs);
        hpL = Biquad.highpass(fs, 60, 0.7);
        hpR = Biquad.highpass(fs, 60, 0.7);
        lpL = Biquad.lowpass(fs, 14000, 0.7);
        lpR = Biquad.lowpass(fs, 14000, 0.7);
    }

    @Override public String id() { return "white"; }

    @Override public void render(float[] L, float[] R, int n) {
        for (int i = 0; i < n; i++) {
            L[i] = (float) (lpL.process(hpL.process(rl.n())) * 0.31);
            R[i] = (float) (lpR.process(hpR.process(rr.n())) * 0.31);
        }
    }
}
