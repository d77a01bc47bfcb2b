/*
 * Base of the sound generators: each renders n float samples per channel in [-1, 1] at fs.
 */
package com.zenlatix.sleepai.dsp;

public abstract class SoundGen {
    protected final int fs;

    protected SoundGen(int fs) { this.fs = fs; }

    /** The catalogue id of AppState.IDS. */
    public abstract String id();

    public abstract void render(float[] L, float[] R, int n);
}
