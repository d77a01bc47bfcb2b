/*
 * Sums the active generators into interleaved stereo PCM16. add/remove/setGain run on the
 * service's thread and render on the audio thread, so all are synchronized. Each sound's gain and
 * the master times fade gain ramp linearly across a block, so changes do not click.
 */
package com.zenlatix.sleepai.dsp;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Mixer {
    private static final class Voice {
        final SoundGen gen;
        float gain, cur;

        Voice(SoundGen gen, float gain) { this.gen = gen; this.gain = gain; this.cur = gain; }
    }

    private final int fs;
    private final Map<String, Voice> voices = new LinkedHashMap<>();
    private float master = 1f, fade = 1f, outCur = -1f;
    private float[] l = new float[0], r = new float[0], sumL = new float[0], sumR = new float[0];

    public Mixer(int fs) { this.fs = fs; }

    private SoundGen create(String id) {
        switch (id) {
            case "rain": return new RainGen(fs);
            case "sea": return new SeaGen(fs);
            case "fan": return new FanGen(fs);
            case "white": return new WhiteGen(fs);
            case "brown": return new BrownGen(fs);
            case "washer": return new WasherGen(fs);
            default: return null;
        }
    }

    public synchronized void add(String id, float gain) {
        Voice v = voices.get(id);
        if (v != null) { v.gain = gain; return; }
        SoundGen g = create(id);
        if (g != null) voices.put(id, new Voice(g, gain));
    }

    public synchronized void remove(String id) { voices.remove(id); }

    public synchronized void setGain(String id, float g) {
        Voice v = voices.get(id);
        if (v != null) v.gain = g;
    }

    public synchronized void setMaster(float g) { master = g; }

    public synchronized void setFade(float f) { fade = f; }

    public synchronized void render(short[] buf, int frames) {
        if (l.length < frames) { l = new float[frames]; r = new float[frames]; sumL = new float[frames]; sumR = new float[frames]; }
        java.util.Arrays.fill(sumL, 0, frames, 0f);
        java.util.Arrays.fill(sumR, 0, frames, 0f);
        for (Voice v : voices.values()) {
            v.gen.render(l, r, frames);
            float step = (v.gain - v.cur) / frames;
            for (int i = 0; i < frames; i++) {
                float g = v.cur + step * (i + 1);
                sumL[i] += l[i] * g;
                sumR[i] += r[i] * g;
            }
            v.cur = v.gain;
        }
        float out = master * fade;
        if (outCur < 0) outCur = out;
        float step = (out - outCur) / frames;
        for (int i = 0; i < frames; i++) {
            float g = outCur + step * (i + 1);
            buf[2 * i] = clip(sumL[i] * g);
            buf[2 * i + 1] = clip(sumR[i] * g);
        }
        outCur = out;
    }

    private static short clip(float x) {
        float s = x * 32767f;
        if (s > 32767f) return Short.MAX_VALUE;
        if (s < -32768f) return Short.MIN_VALUE;
        return (short) s;
    }
}
