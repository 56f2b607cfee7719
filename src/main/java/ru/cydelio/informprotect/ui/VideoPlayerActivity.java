/*
 * Plays a stored video through a local StreamOverHttp server, which is opened on the file with the
 * book's key, and resumes at the position saved for that book. The position is saved on every
 * pause and reset to 0 when playback completes. isVideoStopped keeps a pause after completion from
 * overwriting that 0 until start runs again. The activity also serves as the MediaPlayerControl
 * for VideoControllerView and passes each call on to the VideoView.
 */
package ru.cydelio.informprotect.ui;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.io.IOException;

import ru.cydelio.informprotect.App;
import ru.cydelio.informprotect.DataHolders;
import ru.cydelio.informprotect.R;
import ru.cydelio.informprotect.common.Constants;
import ru.cydelio.informprotect.utils.DbOperations;
import ru.cydelio.informprotect.utils.StreamOverHttp;
import ru.cydelio.informprotect.utils.VideoControllerView;

public class VideoPlayerActivity extends Activity implements VideoControllerView.MediaPlayerControl {


    /**
     * True from completion until the next start(); while it is true, onPause saves nothing.
     */
    private boolean isVideoStopped = false;
    private VideoControllerView mVideoControllerView;

    private App mApp;
    private VideoView mVideoView;
    private DataHolders.Book book;
    /**
     * Opened in onCreate and closed in onDestroy; the video URI points at it.
     */
    private StreamOverHttp server;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videoplayer);

        mApp = (App) getApplication();

        mVideoView = (VideoView) findViewById(R.id.mainVideoView);

        // The intent must carry the extras Constants.PATH and Constants.BOOK; without them this line throws.
        final String videoPath = getIntent().getExtras().getString(Constants.PATH);
        book = getIntent().getExtras().getParcelable(Constants.BOOK);

        mVideoControllerView = new VideoControllerView(this);
        // The controller is attached to its container here, but it gets this activity as its
        // player only once the video is prepared.
        mVideoControllerView.setAnchorView((RelativeLayout) findViewById(R.id.videoControllerContainer));

        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Binding the controls only after preparation means their duration and position
                // queries have a prepared player behind them.
                mVideoControllerView.setMediaPlayer(VideoPlayerActivity.this);

            }
        });

        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Resets the saved position to 0. The flag stops onPause from overwriting that
                // reset until playback starts again.
                isVideoStopped = true;
                DbOperations.setPositionToBookId(mApp.getDatabase(), book.id, 0);
            }
        });


        // The server is opened before its URI is requested. Playback starts, then seeks to the
        // saved position, which is 0 after a completed play.
        try {
            server = new StreamOverHttp(new File(videoPath),null, book.key, true);
            server.open();

            mVideoView.setVideoURI(server.getUri(videoPath));

            mVideoView.start();

            mVideoView.seekTo(DbOperations.getPositionToBookId(mApp.getDatabase(), book.id));
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(VideoPlayerActivity.this, R.string.error_video, Toast.LENGTH_LONG).show();
            finish();
        }

    }

    @Override
    protected void onPause() {
        // Saves the current position under the book id, so the next open resumes there.
        if (!isVideoStopped) {
            DbOperations.setPositionToBookId(mApp.getDatabase(), book.id, mVideoView.getCurrentPosition());
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        try {
            server.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch shows the controller for 5000 ms; returning false leaves the event unconsumed.
        mVideoControllerView.show(5000);
        return false;
    }

    /**
     * These three return true, so the controller enables pause and seeking in both directions.
     */
    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getBufferPercentage() {
        // Always 0, so no buffering progress is reported to the controller.
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        return mVideoView.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return mVideoView.getDuration();
    }

    @Override
    public boolean isPlaying() {
        return mVideoView.isPlaying();
    }

    @Override
    public void pause() {
        mVideoView.pause();
    }

    @Override
    public void seekTo(int pos) {
        mVideoView.seekTo(pos);

    }

    @Override
    public void start() {
        // Clears the completion flag, so onPause saves positions again.
        isVideoStopped = false;
        mVideoView.start();

    }

    @Override
    public boolean isFullScreen() {
        return false;
    }

    @Override
    public void toggleFullScreen() {

    }

}
