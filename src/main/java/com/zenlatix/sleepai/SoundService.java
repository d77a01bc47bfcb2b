/*
 * Runs sleep-sound playback as a started foreground service driven by Intent actions.
 * onStartCommand applies each action to the shared static AppState and forwards it to the current
 * AudioEngine if there is one. It then decides whether to start playback, simply stop the service,
 * or clear everything. startPlayback builds a fresh engine from AppState and takes audio focus and
 * a partial wake lock. stopEverything asks the engine to stop, and onStoppedCleanly does the
 * single final cleanup, reached from either the engine's stop callback or a 4-second timeout.
 */
package com.zenlatix.sleepai;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;

/** الخدمة الرئيسة: تقود محرّك الصوت، وتعمل في الواجهة الأمامية مع إشعار دائم. */
public class SoundService extends Service implements AudioManager.OnAudioFocusChangeListener {

    /**
     * Action strings are sent both by callers starting the service and by the notification's
     * PendingIntents built in serviceIntent.
     */
    public static final String ACTION_STOP = "com.zenlatix.sleepai.STOP";
    public static final String ACTION_PAUSE = "com.zenlatix.sleepai.PAUSE";
    public static final String ACTION_RESUME = "com.zenlatix.sleepai.RESUME";
    public static final String ACTION_SET_SOUND = "com.zenlatix.sleepai.SET_SOUND";
    public static final String ACTION_SET_GAIN = "com.zenlatix.sleepai.SET_GAIN";
    public static final String ACTION_SET_MASTER = "com.zenlatix.sleepai.SET_MASTER";
    public static final String ACTION_SET_TIMER = "com.zenlatix.sleepai.SET_TIMER";
    public static final String ACTION_SET_VIBRATE = "com.zenlatix.sleepai.SET_VIBRATE";

    public static final String EXTRA_ID = "id";
    public static final String EXTRA_ON = "on";
    public static final String EXTRA_VALUE = "value";
    public static final String EXTRA_MINUTES = "minutes";

    private static final String CHANNEL = "sleep_playback";
    private static final int NOTIF_ID = 4711;

    /**
     * The current engine; null when nothing plays. The stop callback compares its own engine
     * against this field to ignore engines that have been replaced.
     */
    private AudioEngine engine;
    private AudioManager am;
    private AudioFocusRequest focusRequest;
    private Vibrator vibrator;
    private PowerManager.WakeLock wakeLock;
    /**
     * Tracks whether startForeground has been called, so the notification is posted once and
     * stopForeground runs only when needed.
     */
    private boolean foreground = false;
    private boolean vibrating = false;
    /**
     * Starts true so onStoppedCleanly only stops the service until startPlayback clears it; this
     * makes the final cleanup run at most once per playback session.
     */
    private boolean finished = true;

    private final Handler main = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        AppState.load(this);
        am = (AudioManager) getSystemService(AUDIO_SERVICE);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // A partial wake lock keeps the CPU running for audio while the screen is off.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sleepai:playback");
        // Non-counted, so one release frees the lock however many times acquire ran across resume
        // and startPlayback.
        wakeLock.setReferenceCounted(false);
        createChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is what START_STICKY delivers when the system recreates the service after
        // killing it, so playback is resumed from saved state rather than by an action.
        if (intent == null || intent.getAction() == null) {
            // إعادة إنشاء تلقائية بعد إنهاء العملية: أعِد الشغل من الحالة المحفوظة
            if (AppState.restoreIfPlaying(this) || AppState.anyActive()) startPlayback();
            return START_STICKY;
        }
        String action = intent.getAction();

        // START_NOT_STICKY keeps the system from recreating the service after an explicit stop.
        if (ACTION_STOP.equals(action)) { stopEverything(); return START_NOT_STICKY; }
        else if (ACTION_PAUSE.equals(action)) {
            AppState.paused = true;
            if (engine != null) engine.setPaused(true);
            // Pausing releases the wake lock so the device can sleep; resuming reacquires it
            // below.
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        } else if (ACTION_RESUME.equals(action)) {
            AppState.paused = false;
            if (engine != null) engine.setPaused(false);
            if (wakeLock != null && !wakeLock.isHeld()) wakeLock.acquire();
        } else if (ACTION_SET_SOUND.equals(action)) {
            String id = intent.getStringExtra(EXTRA_ID);
            boolean on = intent.getBooleanExtra(EXTRA_ON, false);
            int idx = AppState.indexOf(id);
            // An unknown id gives idx -1 and is ignored, so the arrays are never indexed out of
            // range.
            if (idx >= 0) {
                AppState.active[idx] = on;
                if (engine != null) engine.setSound(id, on, AppState.gain[idx]);
                AppState.saveActive(this);
            }
        } else if (ACTION_SET_GAIN.equals(action)) {
            String id = intent.getStringExtra(EXTRA_ID);
            float v = intent.getFloatExtra(EXTRA_VALUE, 0.75f);
            int idx = AppState.indexOf(id);
            if (idx >= 0) {
                AppState.gain[idx] = v;
                if (engine != null) engine.setGain(id, v);
            }
            AppState.save(this);
        } else if (ACTION_SET_MASTER.equals(action)) {
            float v = intent.getFloatExtra(EXTRA_VALUE, 0.55f);
            AppState.master = v;
            if (engine != null) engine.setMaster(v);
            AppState.save(this);
        } else if (ACTION_SET_TIMER.equals(action)) {
            long minutes = intent.getLongExtra(EXTRA_MINUTES, 0);
            if (minutes > 0) {
                // Example: minutes = 30 gives timerTotal = 1,800,000 ms and timerEnd = now +
                // 1,800,000 on the elapsedRealtime clock, which keeps counting during deep sleep.
                // Zero or negative minutes clears the timer.
                AppState.timerTotal = minutes * 60_000L;
                AppState.timerEnd = SystemClock.elapsedRealtime() + AppState.timerTotal;
            } else {
                AppState.timerTotal = 0;
                AppState.timerEnd = 0;
            }
            if (engine != null) engine.setTimer(AppState.timerEnd);
            AppState.saveActive(this);
        } else if (ACTION_SET_VIBRATE.equals(action)) {
            AppState.vibrate = intent.getBooleanExtra(EXTRA_ON, true);
            AppState.save(this);
        }

        // After any action: if some sound is active, an engine is started only when none is
        // running or the running one is fading out after a stop. Otherwise timer and vibrate
        // changes just stop the service, and every other action, including pause or resume with
        // no sounds, clears all state.
        if (AppState.anyActive()) {
            if (engine == null || !engine.isRunning() || !AppState.playing) startPlayback();
        } else if (ACTION_SET_TIMER.equals(action) || ACTION_SET_VIBRATE.equals(action)) {
            // تغيير المؤقّت أو الاهتزاز بدون صوت: تتوقف الخدمة دون مسح الحالة
            stopSelf();
        } else {
            stopEverything();
        }

        // The notification is rebuilt only while playing, so text such as the remaining minutes
        // reflects the action just applied.
        if (AppState.playing) { updateNotification(); AppState.saveActive(this); }
        updateVibration();
        return START_STICKY;
    }

    // ==================== تشغيل ====================

    private void startPlayback() {
        // Re-arms the one-shot cleanup guard for this new session.
        finished = false;
        AppState.playing = true;
        if (!foreground) {
            startForeground(NOTIF_ID, buildNotification());
            foreground = true;
        }

        // The anonymous listener captures this exact engine instance for the identity check.
        AudioEngine me = new AudioEngine();
        me.setListener(new AudioEngine.Listener() {
            @Override public void onEngineStopped() {
                // The engine callback may arrive on another thread, so cleanup is posted to the
                // main looper, where all other state changes run.
                main.post(new Runnable() {
                    @Override public void run() {
                        // تجاهل أي إيقاف يخص محرّكًا أُلغي سابقًا (تشغيل سريع ثم إيقاف)
                        if (me == engine) onStoppedCleanly();
                    }
                });
            }
        });

        me.setMaster(AppState.master);
        me.setTimer(AppState.timerEnd);
        for (int i = 0; i < AppState.IDS.length; i++) {
            me.setSound(AppState.IDS[i], AppState.active[i], AppState.gain[i]);
        }
        // The field is assigned before start so a stop callback from this engine already passes
        // the me == engine check.
        engine = me;

        me.start();
        requestFocus();
        if (wakeLock != null && !wakeLock.isHeld()) wakeLock.acquire();
        AppState.saveActive(this);
    }

    /** إيقاف سلس: يُطلب من المحرّك التوقّف، ولو لم يرجع خلال المهلة يُنظَّف قسرًا. */
    private void stopEverything() {
        AppState.playing = false;
        AppState.paused = false;
        // State is cleared and saved immediately, before the engine confirms it has stopped, so a
        // restart with a null intent finds nothing to resume.
        for (int i = 0; i < AppState.active.length; i++) AppState.active[i] = false;
        AppState.timerEnd = 0;
        AppState.timerTotal = 0;
        AppState.saveActive(this);
        updateVibration();

        AudioEngine e = engine;
        if (e != null && e.isRunning()) {
            e.requestStop();
            // Guard timeout: if the engine never reports back within 4000 ms, cleanup runs anyway,
            // unless that engine is no longer current, after its own callback or a new playback.
            main.postDelayed(new Runnable() {
                @Override public void run() { if (e == engine) onStoppedCleanly(); }
            }, 4000);
        } else {
            onStoppedCleanly();
        }
    }

    /** تنظيف نهائي — يُستدعى مرة واحدة فقط سواء من رد المحرّك أو من حارس المهلة. */
    private void onStoppedCleanly() {
        if (finished) { stopSelf(); return; }
        finished = true;
        AppState.playing = false;
        AppState.paused = false;
        for (int i = 0; i < AppState.active.length; i++) AppState.active[i] = false;
        AppState.timerEnd = 0;
        AppState.timerTotal = 0;
        AppState.saveActive(this);
        // Nulling engine also makes any late callback from this engine fail its me == engine
        // check.
        engine = null;
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        abandonFocus();
        updateVibration();
        // Foreground and its notification are dropped before stopSelf so the service can end.
        finishForeground();
        stopSelf();
    }

    private void finishForeground() {
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    // ==================== اهتزاز ====================

    /** اهتزاز خفيف متكرّر (كل ~4 ثوانٍ) أثناء تشغيل الصوت والإعداد مفعّل. لا يعمل عند الإيقاف المؤقّت. */
    private void updateVibration() {
        if (vibrator == null || !vibrator.hasVibrator()) return;
        // Vibration is wanted only while playing, enabled and not paused; the vibrating flag makes
        // repeated calls start or cancel the pattern at most once each.
        boolean want = AppState.playing && AppState.vibrate && !AppState.paused;
        if (want && !vibrating) {
            // One cycle is 0 ms off, 90 ms at amplitude 70, 2100 ms off, 70 ms at 45, then 1600 ms
            // off: 3860 ms in total, which gives the roughly 4-second pulse.
            long[] timings = {0, 90, 2100, 70, 1600};
            int[] amps = {0, 70, 0, 45, 0};
            try {
                vibrator.vibrate(VibrationEffect.createWaveform(timings, amps, 0)); // 0 = تكرار مستمر
                vibrating = true;
            } catch (Throwable ignored) {
            }
        } else if (!want && vibrating) {
            try { vibrator.cancel(); } catch (Throwable ignored) {}
            vibrating = false;
        }
    }

    // ==================== الإشعار ====================

    private void createChannel() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel is created only when absent, so settings the user changed on an existing
        // channel are left alone.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL, "تشغيل أصوات النوم", NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("بيان بالصوت الشغال والمؤقت");
            ch.setShowBadge(false);
            // Low importance with no sound or vibration keeps the ongoing playback notification
            // silent.
            ch.setSound(null, null);
            ch.enableVibration(false);
            nm.createNotificationChannel(ch);
        }
    }

    private PendingIntent serviceIntent(String action, int req) {
        Intent i = new Intent(this, SoundService.class).setAction(action);
        // FLAG_IMMUTABLE is required for PendingIntents on newer Android versions; the distinct
        // request codes keep the toggle and stop intents apart.
        return PendingIntent.getService(this, req, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Notification buildNotification() {
        Intent open = new Intent(this, MainActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent openPi = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        String text;
        if (!AppState.playing) {
            text = "متوقف";
        } else {
            String names = AppState.activeNames();
            if (names.length() == 0) names = "شغال";
            if (AppState.paused) names = "متوقف مؤقتًا · " + names;
            // Example: timerEnd 150,000 ms ahead gives 150000 / 60000 = 2, so "2" minutes is
            // shown; integer division truncates, and no suffix appears once remaining reaches zero
            // or below.
            long remaining = AppState.timerEnd > 0 ? AppState.timerEnd - SystemClock.elapsedRealtime() : 0;
            if (remaining > 0) names += " · باقي " + (remaining / 60000) + " د";
            text = names;
        }

        boolean paused = AppState.paused;
        // One toggle action switches icon, label and target action according to the paused state.
        Notification.Action toggle = new Notification.Action.Builder(
                paused ? R.drawable.ic_play : R.drawable.ic_pause, paused ? "تشغيل" : "إيقاف مؤقت",
                serviceIntent(paused ? ACTION_RESUME : ACTION_PAUSE, 1)).build();
        Notification.Action stop = new Notification.Action.Builder(
                R.drawable.ic_stop, "إيقاف", serviceIntent(ACTION_STOP, 2)).build();

        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle("أصوات النوم")
                .setContentText(text)
                .setContentIntent(openPi)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .addAction(toggle)
                .addAction(stop)
                .setStyle(new Notification.MediaStyle().setShowActionsInCompactView(0, 1))
                .build();
    }

    private void updateNotification() {
        // Posting with NOTIF_ID replaces the foreground notification in place; it is skipped when
        // not in the foreground so no stray notification is posted.
        if (!foreground) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.notify(NOTIF_ID, buildNotification());
    }

    // ==================== تركيز الصوت ====================

    private void requestFocus() {
        if (am == null) return;
        // The request is built once and reused, because abandonAudioFocusRequest must receive the
        // same object that was requested.
        if (focusRequest == null) {
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(attrs)
                    .setWillPauseWhenDucked(false) // يُترك للنظام خفض الصوت تلقائيًا بدل الإيقاف
                    .setOnAudioFocusChangeListener(this).build();
        }
        am.requestAudioFocus(focusRequest);
    }

    private void abandonFocus() {
        if (am != null && focusRequest != null) am.abandonAudioFocusRequest(focusRequest);
    }

    @Override
    public void onAudioFocusChange(int change) {
        // Permanent and transient focus loss both pause. Duck events are not handled here, so the
        // system lowers the volume instead.
        if (change == AudioManager.AUDIOFOCUS_LOSS || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            AppState.paused = true;
            if (engine != null) engine.setPaused(true);
            updateNotification(); updateVibration();
        } else if (change == AudioManager.AUDIOFOCUS_GAIN && AppState.playing) {
            AppState.paused = false;
            if (engine != null) engine.setPaused(false);
            updateNotification(); updateVibration();
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // stopNow is used here rather than requestStop because the service is being destroyed and
        // cannot wait for the engine's callback.
        if (engine != null) engine.stopNow();
        engine = null;
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        if (vibrator != null && vibrating) { try { vibrator.cancel(); } catch (Throwable ignored) {} }
        abandonFocus();
        // playing is cleared in memory only; the saved state is left as it was for a possible
        // sticky restart.
        AppState.playing = false;
        super.onDestroy();
    }

    /**
     * Returning null makes this a started-only service; clients control it with Intents, not
     * binding.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
