/*
 * Deep, warm brown noise: per channel, a leaky integrator of white noise, then a 20 Hz highpass
 * to keep it DC-free and a 900 Hz lowpass for warmth. Soft-clipped with tanh.
 */
package com.zenlatix.sleepai.dsp;

public final class BrownGen extends SoundGen {
    private final Rng rl = new Rng(948221760), rr = new Rng(-1741802231);
    private final Biquad hpL, hpR, lpL, lpR;
    private double il, ir;

    public BrownGen(int fs) {
        super(fs);
        hpL = Biquad.highpass(fs, 20, 0.7);
        hpR = Biquad.highpass(fs, 20, 0.7);
        lpL = Biquad.lowpass(fs, 900, 0.7);
        lpR = Biquad.lowpass(fs, 900, 0.7);
    }

    @Override public String id() { return "brown"; }

    @Override public void render(float[] L, float[] R, int n) {
        for (int i = 0; i < n; i++) {
            il = il * 0.998 + rl.n() * 0.04;
            ir = ir * 0.998 + rr.n() * 0.04;
            L[i] = (float) Math.tanh(lpL.process(hpL.process(il)) * 1.6);
            R[i] = (float) Math.tanh(lpR.process(hpR.process(ir)) * 1.6);
        }
    }
}
