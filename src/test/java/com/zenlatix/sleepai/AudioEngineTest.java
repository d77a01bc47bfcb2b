/*
 * The engine's own rule: a start straight after stopNow leaves one loop playing, not two or none.
 */
package com.zenlatix.sleepai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioEngineTest {

    @Test public void startRightAfterStopNowLeavesOneLoopPlaying() throws Exception {
        int before = audioThreads();
        AudioEngine engine = new AudioEngine();
        engine.setSound("rain", true, .75f);
        engine.start();
        engine.setPaused(true);
        Thread.sleep(100);
        engine.stopNow();
        engine.start();
        Thread.sleep(500);
        assertTrue(engine.isRunning());
        assertEquals(before + 1, audioThreads());
        engine.stopNow();
    }

    private static int audioThreads() {
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("sleep-audio") && t.isAlive()) n++;
        return n;
    }
}
