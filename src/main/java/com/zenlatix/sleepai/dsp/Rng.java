/*
 * Small seeded xorshift32 generator; the seed is mixed first so any int, negative or zero, works.
 */
package com.zenlatix.sleepai.dsp;

public final class Rng {
    private int s;

    public Rng(int seed) {
        s = seed * 0x9E3779B9 + 0x6D2B79F5;
        if (s == 0) s = 1;
    }

    /** Uniform in [0, 1). */
    public double u() {
        s ^= s << 13; s ^= s >>> 17; s ^= s << 5;
        return (s >>> 8) / 16777216.0;
    }

    /** Zero-mean uniform noise in [-1, 1]. */
    public double n() { return u() * 2.0 - 1.0; }
}
