/*
 * Steady airflow plus a low motor hum: per channel, noise through a 150 Hz highpass and a 2.5 kHz
 * lowpass as the air, plus a 58 Hz hum with its second harmonic (detuned slightly on the right).
 * Soft-clipped with tanh.
 */
package com.zenlatix.sleepai.dsp;

public final class FanGen extends SoundGen {
    private final Rng rl = new Rng(-1219830301), rr = new Rng(655104987);
    private final Biquad hpL, hpR, lpL, lpR;
    private double h1, h2, h1b, h2b;

    public FanGen(int fs) {
        super(fs);
        hpL = Biquad.highpass(fs, 150, 0.7);
        hpR = Biquad.highpass(fs, 150, 0.7);
        lpL = Biquad.lowpass(fs, 2500, 0.7);
        lpR = Biquad.lowpass(fs, 2500, 0.7);
    }

    @Override public String id() { return "fan"; }

    @Override public void render(float[] L, float[] R, int n) {
        final double TWO_PI = 2.0 * Math.PI, dt = 1.0 / fs;
        for (int i = 0; i < n; i++) {
            h1 += TWO_PI * 58.0 * dt; h2 += TWO_PI * 116.0 * dt;
            h1b += TWO_PI * 58.3 * dt; h2b += TWO_PI * 116.5 * dt;
            double l = lpL.process(hpL.process(rl.n())) * 0.45 + 0.06 * Math.sin(h1) + 0.03 * Math.sin(h2);
            double r = lpR.process(hpR.process(rr.n())) * 0.45 + 0.06 * Math.sin(h1b) + 0.03 * Math.sin(h2b);
            L[i] = (float) Math.tanh(l);
            R[i] = (float) Math.tanh(r);
        }
    }
}
