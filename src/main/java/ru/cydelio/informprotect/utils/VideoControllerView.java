/*
 * A FrameLayout of media controls that adds itself to the anchor view on show() and removes itself
 * on hide(). One main-looper Handler runs two runnables: showProgress refreshes the seek bar and
 * the times once a second, and fadeOut hides the controls after the timeout. The seek bar runs
 * from 0 to 1000 in thousandths of the duration, and the dragging flag stops the refresh while the
 * user drags. setAnchorView must come before show() for the controls to appear, and the buttons do
 * nothing until setMediaPlayer has been called.
 */
package ru.cydelio.informprotect.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

import ru.cydelio.informprotect.R;

/**
 * Media controls (play/pause, seek bar, current and total time, full screen) shown over an anchor
 * view. The controls drive a MediaPlayerControl and hide themselves after a timeout.
 */
public class VideoControllerView extends FrameLayout {

    /**
     * The player the controls drive; times are in milliseconds.
     */
    public interface MediaPlayerControl {
        void start();

        void pause();

        int getDuration();

        int getCurrentPosition();

        void seekTo(int pos);

        boolean isPlaying();

        int getBufferPercentage();

        boolean canPause();

        boolean canSeekBackward();

        boolean canSeekForward();

        boolean isFullScreen();

        void toggleFullScreen();
    }

    /**
     * Milliseconds before the controls hide after a show or a click.
     */
    private static final int DEFAULT_TIMEOUT = 3000;

    private MediaPlayerControl player;
    private ViewGroup anchor;
    /**
     * Tracks whether this view is attached to the anchor, so that show() never adds it twice.
     */
    private boolean showing = false;
    private boolean dragging = false;
    /**
     * The runnables touch views, so they run on the main thread whichever thread posts them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final ImageButton pauseButton;
    private final ImageButton fullscreenButton;
    private final SeekBar progress;
    private final TextView currentTime;
    private final TextView endTime;

    private final Runnable fadeOut = new Runnable() {
        public void run() {
            hide();
        }
    };

    // Refreshes the progress once a second while the controls show and the video plays.
    private final Runnable showProgress = new Runnable() {
        public void run() {
            int pos = setProgress();
            if (showing && !dragging && player != null && player.isPlaying()) {
                // Schedules the next tick for the next whole second of playback: at position 2300
                // the delay is 700ms.
                handler.postDelayed(showProgress, 1000 - (pos % 1000));
            }
        }
    };

    public VideoControllerView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.media_controller, this, true);
        pauseButton = (ImageButton) findViewById(R.id.controller_pause);
        fullscreenButton = (ImageButton) findViewById(R.id.controller_fullscreen);
        progress = (SeekBar) findViewById(R.id.controller_progress);
        currentTime = (TextView) findViewById(R.id.controller_time_current);
        endTime = (TextView) findViewById(R.id.controller_time);
        // A fixed scale of 1000 steps; setProgress and the drag handler convert between steps and
        // milliseconds.
        progress.setMax(1000);

        pauseButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (player == null) return;
                if (player.isPlaying()) player.pause();
                else player.start();
                // Restarting the timeout keeps the controls visible for 3 seconds after each
                // click.
                show(DEFAULT_TIMEOUT);
            }
        });
        fullscreenButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (player == null) return;
                player.toggleFullScreen();
                show(DEFAULT_TIMEOUT);
            }
        });
        progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar bar) {
                // A one-hour timeout keeps the controls up while the thumb is held. show() posts
                // showProgress, and removeCallbacks below cancels it after dragging is set.
                show(3600000);
                dragging = true;
                handler.removeCallbacks(showProgress);
            }

            public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
                if (!fromUser || player == null) return;
                // Converts steps to milliseconds in long arithmetic: value 250 of a 120000ms
                // duration seeks to 30000.
                int pos = (int) ((long) player.getDuration() * value / 1000L);
                player.seekTo(pos);
                currentTime.setText(stringForTime(pos));
            }

            public void onStopTrackingTouch(SeekBar bar) {
                dragging = false;
                show(DEFAULT_TIMEOUT);
            }
        });
    }

    public void setAnchorView(ViewGroup view) {
        anchor = view;
    }

    public void setMediaPlayer(MediaPlayerControl player) {
        this.player = player;
        updateControls();
    }

    /**
     * Shows the controls on the anchor, refreshes them and hides them after timeoutMs (0: stays).
     */
    public void show(int timeoutMs) {
        if (!showing && anchor != null) {
            // MATCH_PARENT lets the controls cover the whole anchor.
            anchor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            showing = true;
        }
        updateControls();
        // Removing before posting leaves only one refresh chain running, however often show() is
        // called.
        handler.removeCallbacks(showProgress);
        handler.post(showProgress);
        handler.removeCallbacks(fadeOut);
        // A timeout of 0 cancels any pending hide and sets no new one.
        if (timeoutMs != 0) {
            handler.postDelayed(fadeOut, timeoutMs);
        }
    }

    private void hide() {
        if (showing && anchor != null) {
            anchor.removeView(this);
        }
        showing = false;
        // Stopping showProgress ends the once-a-second refresh until the next show().
        handler.removeCallbacks(showProgress);
    }

    private void updateControls() {
        if (player == null) return;
        pauseButton.setImageResource(player.isPlaying() ? android.R.drawable.ic_media_pause
                : android.R.drawable.ic_media_play);
        pauseButton.setEnabled(player.canPause());
        progress.setEnabled(player.canSeekBackward() || player.canSeekForward());
        fullscreenButton.setSelected(player.isFullScreen());
        setProgress();
    }

    private int setProgress() {
        // Returns 0 while dragging, so the thumb is not moved under the user's finger.
        if (player == null || dragging) return 0;
        int pos = player.getCurrentPosition();
        int duration = player.getDuration();
        if (duration > 0) {
            // The duration check avoids dividing by zero before the media is known; position 30000
            // of 120000 gives 250.
            progress.setProgress((int) (1000L * pos / duration));
        }
        // Converts percent to the 1000-step scale: a 45% buffer becomes 450.
        progress.setSecondaryProgress(player.getBufferPercentage() * 10);
        currentTime.setText(stringForTime(pos));
        endTime.setText(stringForTime(duration));
        return pos;
    }

    private static String stringForTime(int ms) {
        // Negative times show as zero. Example: 3725000ms is 3725s, which prints "1:02:05", while
        // 65000ms prints "01:05". Locale.US keeps the digits ASCII.
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
