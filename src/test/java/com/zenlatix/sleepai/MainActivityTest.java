/*
 * One test per job of the app, through MainActivity, SoundService, the notification and
 * BlackActivity as the app joins them. Robolectric records started services without running
 * them, so deliver() hands each started intent to the service after the main looper has run, as a
 * device may do, and then lets the clock pass so that the screen redraws.
 */
package com.zenlatix.sleepai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("sleepai", Context.MODE_PRIVATE);
    private ServiceController<SoundService> svc;
    private int startId;
    private MainActivity screen;
    private List<CheckBox> boxes;
    private List<SeekBar> sliders;

    @Before public void open() {
        freshProcess();
        openScreen();
    }

    @After public void end() {
        if (svc != null) svc.destroy();
    }

    @Test public void startShowsTheSixSounds() {
        assertEquals(7, boxes.size());
        for (int i = 0; i < 6; i++) {
            String text = boxes.get(i).getText().toString();
            assertTrue(text, text.contains(AppState.NAMES[i]) && text.contains(AppState.SUBS[i]));
        }
    }

    @Test public void togglesMixSoundsAndIgnoreAnUnknownId() {
        boxes.get(0).performClick(); deliver();
        boxes.get(2).performClick(); deliver();
        assertTrue(AppState.playing);
        assertEquals("مطر + مروحة", text());
        boxes.get(0).performClick(); deliver();
        assertEquals("مروحة", text());
        app.startService(command(SoundService.ACTION_SET_SOUND).putExtra(SoundService.EXTRA_ID, "thunder")
                .putExtra(SoundService.EXTRA_ON, true));
        deliver();
        assertEquals("مروحة", text());
        assertFalse(boxes.get(0).isChecked());
        assertTrue(boxes.get(2).isChecked());
    }

    @Test public void soundSliderReachesTheServiceAndIsSaved() {
        sliders.get(1).setProgress(40); deliver();
        assertEquals(0.4f, AppState.gain[1], 1e-6);
        assertEquals(0.4f, prefs.getFloat("g_sea", 0), 1e-6);
    }

    @Test public void masterSliderReachesTheServiceAndIsSaved() {
        sliders.get(6).setProgress(30); deliver();
        assertEquals(0.3f, AppState.master, 1e-6);
        assertEquals(0.3f, prefs.getFloat("master", 0), 1e-6);
    }

    @Test public void timerFadesOutAndStopsTheService() {
        boxes.get(0).performClick(); deliver();
        button("15 د").performClick(); deliver();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        assertTrue(until(() -> shadowOf(svc.get()).isStoppedBySelf(), 3000));
        assertFalse(AppState.playing || AppState.anyActive());
        pass(20000);
        assertFalse(boxes.get(0).isChecked());
    }

    @Test public void vibratePulsesWhilePlayingUntilUnticked() {
        boxes.get(0).performClick(); deliver();
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        assertTrue(shadowOf(vibrator).isVibrating());
        boxes.get(6).performClick(); deliver();
        assertTrue(shadowOf(vibrator).isCancelled());
        assertFalse(prefs.getBoolean("vibrate", true));
    }

    @Test public void pauseAndResumeFromScreenAndNotification() {
        boxes.get(0).performClick(); deliver();
        button("إيقاف مؤقت").performClick(); deliver();
        assertTrue(AppState.paused);
        assertEquals("تشغيل", toggle().title.toString());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        send(toggle());
        assertFalse(AppState.paused);
        assertEquals("إيقاف مؤقت", toggle().title.toString());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        pass(20000);
        assertNotNull(button("إيقاف مؤقت"));
    }

    @Test public void stopFromScreenAndNotificationEndsTheEngineThenTheService() {
        boxes.get(0).performClick(); deliver();
        assertTrue(audioThread());
        button("إيقاف").performClick(); deliver();
        assertTrue(until(() -> shadowOf(svc.get()).isStoppedBySelf(), 3400));
        assertFalse(audioThread() || AppState.playing);

        boxes.get(1).performClick(); deliver();
        assertTrue(AppState.playing);
        send(note().actions[1]);
        assertTrue(until(() -> shadowOf(svc.get()).isStoppedBySelf(), 3400));
        assertFalse(audioThread() || AppState.anyActive());
    }

    @Test public void stopAndTimerEndAPausedEngine() {
        boxes.get(0).performClick(); deliver();
        button("إيقاف مؤقت").performClick(); deliver();
        send(note().actions[1]);
        assertTrue(until(() -> !audioThread(), 3400));

        boxes.get(0).performClick(); deliver();
        button("15 د").performClick(); deliver();
        button("إيقاف مؤقت").performClick(); deliver();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        assertTrue(until(() -> shadowOf(svc.get()).isStoppedBySelf() && !audioThread(), 3400));
    }

    @Test public void aSoundTurnedOnWhileTheStopFadesKeepsPlaying() {
        boxes.get(0).performClick(); deliver();
        button("إيقاف").performClick(); deliver();
        boxes.get(1).performClick(); deliver();
        pass(5000);
        assertTrue(AppState.playing && AppState.active[1] && audioThread());
        assertFalse(shadowOf(svc.get()).isStoppedBySelf());
    }

    @Test public void audioFocusLossPausesAndGainResumes() {
        boxes.get(0).performClick(); deliver();
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(AppState.paused);
        assertTrue(text().startsWith("متوقف مؤقتًا"));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(AppState.paused);
    }

    @Test public void stickyRestartPlaysTheSavedMixWithItsTimer() {
        boxes.get(0).performClick(); deliver();
        boxes.get(2).performClick(); deliver();
        button("30 د").performClick(); deliver();
        svc.destroy();
        freshProcess();
        svc = Robolectric.buildService(SoundService.class).create();
        svc.get().onStartCommand(null, 0, 1);
        assertTrue(AppState.playing);
        assertEquals("مطر + مروحة · باقي 30 د", text());
        assertTrue(AppState.timerTotal > 29 * 60_000L);
    }

    @Test public void settingsSurviveANewMainActivity() {
        sliders.get(5).setProgress(20); deliver();
        sliders.get(6).setProgress(90); deliver();
        boxes.get(6).performClick(); deliver();
        freshProcess();
        openScreen();
        assertEquals(20, sliders.get(5).getProgress());
        assertEquals(90, sliders.get(6).getProgress());
        assertFalse(boxes.get(6).isChecked());
    }

    @Test public void dimmerOpensAndATapClosesIt() {
        button("شاشة سوداء").performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        BlackActivity black = Robolectric.buildActivity(BlackActivity.class, next).setup().get();
        assertEquals(0.01f, black.getWindow().getAttributes().screenBrightness, 1e-6);
        List<TextView> texts = views(black.getWindow().getDecorView(), TextView.class);
        assertTrue(texts.get(0).getText().toString().matches("\\d\\d:\\d\\d"));
        assertEquals("الصوت متوقف", texts.get(1).getText().toString());
        ((ViewGroup) black.findViewById(android.R.id.content)).getChildAt(0).performClick();
        assertTrue(black.isFinishing());
    }

    /** deliver() runs the main looper before the service applies each command. */
    @Test public void screenShowsTheAppliedStateAfterEachCommand() {
        boxes.get(0).performClick(); deliver();
        assertTrue(boxes.get(0).isChecked());
        button("30 د").performClick(); deliver();
        assertEquals("المؤقت: باقي 30 د", timerText().getText().toString());
        button("إيقاف مؤقت").performClick(); deliver();
        assertNotNull(button("استئناف"));
        button("إيقاف").performClick(); deliver();
        assertFalse(boxes.get(0).isChecked());
        assertEquals("المؤقت: بدون", timerText().getText().toString());
    }

    /** What a new process holds: AppState as first loaded, before any preference is read. */
    private static void freshProcess() {
        Arrays.fill(AppState.active, false);
        Arrays.fill(AppState.gain, 0.75f);
        AppState.master = 0.55f;
        AppState.vibrate = true;
        AppState.playing = AppState.paused = false;
        AppState.timerEnd = AppState.timerTotal = 0;
    }

    private void openScreen() {
        screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        pass(100);
        boxes = views(screen.getWindow().getDecorView(), CheckBox.class);
        sliders = views(screen.getWindow().getDecorView(), SeekBar.class);
    }

    private Intent command(String action) { return new Intent(app, SoundService.class).setAction(action); }

    /** Hands each started intent to the service, a fresh one once it has stopped itself. */
    private void deliver() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (svc != null && shadowOf(svc.get()).isStoppedBySelf()) { svc.destroy(); svc = null; }
            if (svc == null) svc = Robolectric.buildService(SoundService.class).create();
            svc.withIntent(i).startCommand(0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
        pass(500);
    }

    private void send(Notification.Action action) {
        try { action.actionIntent.send(); } catch (Exception e) { throw new AssertionError(e); }
        deliver();
    }

    /** Moves the clock in small steps so that the audio thread sees the time pass. */
    private static void pass(long ms) {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    private static boolean until(BooleanSupplier done, long ms) {
        for (long t = 0; t < ms && !done.getAsBoolean(); t += 100) pass(100);
        return done.getAsBoolean();
    }

    private static boolean audioThread() {
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("sleep-audio") && t.isAlive()) return true;
        return false;
    }

    private Notification note() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4711);
    }

    private String text() { return note().extras.getCharSequence(Notification.EXTRA_TEXT).toString(); }

    private Notification.Action toggle() { return note().actions[0]; }

    private Button button(String text) {
        for (Button b : views(screen.getWindow().getDecorView(), Button.class)) if (b.getText().toString().equals(text)) return b;
        return null;
    }

    private TextView timerText() {
        for (TextView t : views(screen.getWindow().getDecorView(), TextView.class)) if (t.getText().toString().startsWith("المؤقت")) return t;
        return null;
    }

    private static <T extends View> List<T> views(View v, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(v)) found.add(type.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) found.addAll(views(((ViewGroup) v).getChildAt(i), type));
        return found;
    }
}
