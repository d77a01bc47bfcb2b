/*
 * Shows a near-black full-screen window with a dim clock, a playback status line and a hint. It
 * lowers window brightness to 0.01 and hides the system bars, and a tap anywhere finishes the
 * activity. A self-rescheduling Runnable on the main-thread Handler refreshes the clock and status
 * from AppState.playing every 20 seconds. It is posted in onCreate and onResume and removed in
 * onPause.
 */
package com.zenlatix.sleepai;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Full-screen black dimmer — tap anywhere to go back. */
public class BlackActivity extends Activity {

    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Locale.US keeps Western digits whatever the device locale. HH gives 24-hour time.
     */
    private final SimpleDateFormat fmt = new SimpleDateFormat("HH:mm", Locale.US);
    private TextView clock;
    private TextView state;
    /**
     * Each run reposts itself, so one post starts a chain that lasts until removeCallbacks.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            clock.setText(fmt.format(new Date()));
            // Reads the shared volatile flag, so the text can lag a real change by up to 20
            // seconds.
            state.setText(AppState.playing ? "الصوت شغال" : "الصوت متوقف");
            ui.postDelayed(this, 20000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window w = getWindow();
        // Minimum brightness.
        WindowManager.LayoutParams lp = w.getAttributes();
        // A per-window override on the 0 to 1 scale. It applies only while this window is in
        // front.
        lp.screenBrightness = 0.01f;
        w.setAttributes(lp);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        // The TextViews are not clickable, so taps on them also reach this listener.
        root.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams fl =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        fl.gravity = Gravity.CENTER;

        clock = new TextView(this);
        // Very dark, low-contrast colours keep the screen giving off almost no light.
        clock.setTextColor(0xFF20303F);
        clock.setTextSize(64);
        clock.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        clock.setGravity(Gravity.CENTER);
        col.addView(clock);

        state = new TextView(this);
        state.setTextColor(0xFF1A2A38);
        state.setTextSize(14);
        state.setGravity(Gravity.CENTER);
        // Padding values are raw pixels, not dp.
        state.setPadding(0, 18, 0, 0);
        col.addView(state);

        TextView hint = new TextView(this);
        hint.setText("المس الشاشة للرجوع");
        hint.setTextColor(0xFF16232E);
        hint.setTextSize(12);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(0, 46, 0, 0);
        col.addView(hint);

        root.addView(col, fl);
        setContentView(root);

        hideBars();
        ui.post(tick);
    }

    @SuppressWarnings("deprecation")
    private void hideBars() {
        // API 30 and later use WindowInsetsController. Older versions fall back to the deprecated
        // visibility flags, hence the suppression. In both cases a swipe shows the bars only for a
        // moment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController c = getWindow().getInsetsController();
            if (c != null) {
                c.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    @Override protected void onResume() { super.onResume(); ui.post(tick); }
    /**
     * Removes every pending tick so nothing updates while hidden. onResume posts one at once so a
     * stale clock is refreshed immediately.
     */
    @Override protected void onPause() { super.onPause(); ui.removeCallbacks(tick); }
}
