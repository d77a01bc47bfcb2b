/*
 * Synthesizes a stereo washing-machine sound one sample at a time, driven by a rotation phase at
 * 0.82 Hz whose raised-cosine envelope swells the slosh, rattle and motor hum. Each time the phase
 * wraps, it retriggers a decaying low thud and, when a random draw falls below 0.55, a decaying
 * 900 Hz splash. All layers are summed, and the right channel gets slightly different weights.
 */
package com.zenlatix.sleepai.dsp;

/** Washing machine: steady motor hum plus per-rotation slosh, thud, splash and rattle. */
public final class WasherGen extends SoundGen {
    private final Rng rl = new Rng(-1582119980), rr = new Rng(-1295788827);
    private final Biquad sloshL, sloshR, rattleL, rattleR, motorLp;

    private double t;
    private double humPh1, humPh2, humPh3, humPh1b, humPh2b;
    private double rotPh;
    private double thudPh, thudAmp;
    private double splashPh, splashAmp;

    public WasherGen(int fs) {
        super(fs);
        sloshL = Biquad.bandpass(fs, 620, 0.8);
        sloshR = Biquad.bandpass(fs, 820, 0.8);
        rattleL = Biquad.bandpass(fs, 2100, 1.1);
        rattleR = Biquad.bandpass(fs, 2600, 1.1);
        motorLp = Biquad.lowpass(fs, 320, 0.8);
    }

    @Override public String id() { return "washer"; }

    @Override public void render(float[] L, float[] R, int n) {
        final double dt = 1.0 / fs;
        for (int i = 0; i < n; i++) {
            t += dt;
            final double TWO_PI = 2.0 * Math.PI;
            // The phase advances at 0.82 Hz and wraps about every 1.22 s. Each wrap restarts the
            // thud at 0.32 plus up to 0.12 times a random draw.
            rotPh += TWO_PI * 0.82 * dt;
            if (rotPh > TWO_PI) {
                rotPh -= TWO_PI;
                thudAmp = 0.32 + rl.u() * 0.12;
                thudPh = 0.0;
                if (rl.u() < 0.55) { splashAmp = 0.16 + rl.u() * 0.14; splashPh = 0.0; }
            }
            // The envelope runs from 1 just after a wrap down to 0 at mid-rotation.
            final double env = 0.5 + 0.5 * Math.cos(rotPh);

            humPh1 += 50.0 * TWO_PI * dt;
            humPh2 += 100.0 * TWO_PI * dt;
            humPh3 += 150.0 * TWO_PI * dt;
            humPh1b += 50.4 * TWO_PI * dt;
            // The right-channel hum is detuned to 50.4 and 100.9 Hz, so it beats against the left
            // channel at about 0.4 and 0.9 Hz.
            humPh2b += 100.9 * TWO_PI * dt;
            double humL = 0.075 * Math.sin(humPh1) + 0.035 * Math.sin(humPh2) + 0.016 * Math.sin(humPh3);
            double humR = 0.072 * Math.sin(humPh1b) + 0.033 * Math.sin(humPh2b) + 0.016 * Math.sin(humPh3 + 0.6);
            final double motorRamp = 0.85 + 0.15 * env;
            humL *= motorRamp; humR *= motorRamp;

            // Each noise sample is reused by the slosh, rattle and motor filters, so those layers
            // stay correlated.
            final double nl = rl.n(), nr = rr.n();
            double slosh = (sloshL.process(nl) + sloshR.process(nr)) * (0.35 + 0.65 * env) * 0.55;

            double thud = 0.0;
            if (thudAmp > 0.0008) {
                thudPh += TWO_PI * (72.0 + 18.0 * env) * dt;
                thud = thudAmp * Math.sin(thudPh);
                // The decay has a 55 ms time constant. At 48000 Hz the per-sample factor is
                // exp(-1/2640), about 0.99962. Updates stop once the amplitude falls below 0.0008.
                thudAmp *= Math.exp(-1.0 / (fs * 0.055));
            }
            double splash = 0.0;
            if (splashAmp > 0.0008) {
                splashPh += TWO_PI * 900.0 * dt;
                final double raw = splashAmp * Math.sin(splashPh);
                // The splash is modulated at 0.13 times its own phase rate, which is 117 Hz, with
                // a gain ranging from 0.2 to 1.0.
                splash = raw * (0.6 + 0.4 * Math.sin(splashPh * 0.13));
                splashAmp *= Math.exp(-1.0 / (fs * 0.09));
            }
            double rattle = (rattleL.process(nl) + rattleR.process(nr)) * env * env * 0.22;
            double motor = motorLp.process(nl) * 0.25;

            final double l = (humL + slosh + thud + splash + rattle + motor) * 0.8;
            final double r = (humR + slosh * 0.92 + thud + splash * 0.9 + rattle * 0.85 + motor * 0.9) * 0.8;
            // The tanh soft clip keeps the output magnitude below 0.86.
            L[i] = (float) (Math.tanh(l * 1.25) * 0.86);
            R[i] = (float) (Math.tanh(r * 1.25) * 0.86);
        }
    }
}
