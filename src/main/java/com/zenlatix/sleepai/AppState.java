/*
 * Holds the sound catalogue, per-sound on/off and gain, master volume, vibrate flag, playback
 * flags and a sleep-timer snapshot as static fields that any component reads and writes directly.
 * load and save persist gains, master and vibrate in a private SharedPreferences file. saveActive
 * and restoreIfPlaying persist and rebuild the active set, the playing flag and the timer. The
 * timer is kept on the elapsedRealtime clock, so it is stored as a remaining duration and turned
 * back into an end time on restore.
 */
package com.zenlatix.sleepai;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

/**
 * Static state shared across the app's components.
 */
public final class AppState {

    private AppState() {}

    private static final String PREFS = "sleepai";

    /**
     * IDS, NAMES, SUBS and EMOJI are parallel arrays, and active and gain share the same index.
     * The ids also build the preference keys "g_"+id and "a_"+id, so renaming an id orphans its
     * stored values.
     */
    public static final String[] IDS = {"rain", "sea", "fan", "white", "brown", "washer"};
    public static final String[] NAMES = {"مطر", "بحر", "مروحة", "ضوضاء بيضاء", "ضوضاء بنية", "غسالة قديمة"};
    public static final String[] SUBS = {"مطر هادي على الشباك", "موج بيطلع وينزل", "هوا دايم وهمهمة",
            "ماسك أي صوت حوالينك", "عميقة ودافية", "صوت الغسيل اللي بتحبه"};
    public static final String[] EMOJI = {"🌧", "🌊", "🌀", "⚪", "🟤", "🧺"};

    /**
     * Sized to match IDS, and all false until restored or toggled.
     */
    public static final boolean[] active = new boolean[IDS.length];
    /**
     * Starts at 0.75, the same default load falls back to when a key is missing.
     */
    public static final float[] gain = {0.75f, 0.75f, 0.75f, 0.75f, 0.75f, 0.75f};

    public static volatile float master = 0.55f;
    public static volatile boolean vibrate = true;

    public static volatile boolean playing;
    public static volatile boolean paused;

    // Shared timer snapshot (elapsedRealtime based; 0 = off)
    public static volatile long timerEnd;
    /**
     * After a restore this is the remaining time at save, not the originally chosen duration.
     */
    public static volatile long timerTotal;

    public static int indexOf(String id) {
        // Linear scan that returns -1 for an unknown id or null.
        for (int i = 0; i < IDS.length; i++) if (IDS[i].equals(id)) return i;
        return -1;
    }

    public static boolean anyActive() {
        for (boolean b : active) if (b) return true;
        return false;
    }

    public static int activeCount() {
        int n = 0;
        for (boolean b : active) if (b) n++;
        return n;
    }

    /**
     * With rain and fan active this gives NAMES[0] + " + " + NAMES[2]. With nothing active it
     * gives an empty string.
     */
    public static String activeNames() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < active.length; i++) {
            if (active[i]) {
                if (sb.length() > 0) sb.append(" + ");
                sb.append(NAMES[i]);
            }
        }
        return sb.toString();
    }

    /**
     * Does not touch active or the timer; those go through saveActive and restoreIfPlaying.
     */
    public static synchronized void load(Context c) {
        SharedPreferences sp = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        for (int i = 0; i < IDS.length; i++) gain[i] = sp.getFloat("g_" + IDS[i], 0.75f);
        master = sp.getFloat("master", 0.55f);
        vibrate = sp.getBoolean("vibrate", true);
    }

    public static synchronized void save(Context c) {
        SharedPreferences.Editor e = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        for (int i = 0; i < IDS.length; i++) e.putFloat("g_" + IDS[i], gain[i]);
        e.putFloat("master", master);
        e.putBoolean("vibrate", vibrate);
        e.apply();
    }

    /** Persist the current active set so the app can be restored like a player. */
    public static synchronized void saveActive(Context c) {
        SharedPreferences.Editor e = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        for (int i = 0; i < IDS.length; i++) e.putBoolean("a_" + IDS[i], active[i]);
        // Store remaining timer ms (0 = off)
        long rem = (timerEnd > 0) ? Math.max(0, timerEnd - SystemClock.elapsedRealtime()) : 0;
        e.putLong("timerRemain", rem);
        e.putBoolean("wasPlaying", playing);
        e.apply();
    }

    /**
     * Restore the last persisted active set if it was playing. Returns true if something was active.
     */
    public static synchronized boolean restoreIfPlaying(Context c) {
        SharedPreferences sp = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Returns early without touching active when the last session was not playing.
        if (!sp.getBoolean("wasPlaying", false)) return false;
        boolean any = false;
        for (int i = 0; i < IDS.length; i++) {
            active[i] = sp.getBoolean("a_" + IDS[i], false);
            any |= active[i];
        }
        // By this point active has already been overwritten, so a false return here leaves every
        // sound off.
        if (!any) return false;
        long rem = sp.getLong("timerRemain", 0);
        // The countdown restarts from now, so time the app spent not running is not subtracted. A
        // stored 300000 gives timerEnd = now + 300000 and timerTotal = 300000.
        if (rem > 0) {
            timerTotal = rem;
            timerEnd = SystemClock.elapsedRealtime() + rem;
        } else {
            timerEnd = 0;
            timerTotal = 0;
        }
        return true;
    }
}
