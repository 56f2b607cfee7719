/*
 * Drives the video screen end to end under Robolectric. A book is downloaded through the signed-in
 * main screen, and a click on its list row starts the player. The player's local HTTP address is
 * then fetched to check that it serves the unencrypted source file, both whole and from a byte
 * range. The test then checks the saved playback position across a rebuilt screen, the controller
 * shown on touch and its pause toggle, the reset to zero after completion, and the error path for
 * a path extra that cannot be read. The steps share one method because later checks reuse the
 * book, the intent and the stored position.
 */
package ru.cydelio.informprotect;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import ru.cydelio.informprotect.ui.MainActivity;
import ru.cydelio.informprotect.ui.VideoPlayerActivity;
import ru.cydelio.informprotect.utils.DbOperations;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VideoPlayerTest extends ScreenTestBase {

    /**
     * Looks the shadow up on the controller passed in, so calls made after c is rebuilt see the
     * new screen's view and not the destroyed one.
     */
    private static ShadowVideoView video(ActivityController<VideoPlayerActivity> c) {
        return shadowOf((VideoView) c.get().findViewById(R.id.mainVideoView));
    }

    /**
     * Sets the status assertion before reading the body. When nothing listens on the address,
     * getResponseCode throws IOException, and the check after destroy relies on that.
     */
    private static byte[] fetch(String uri, String range, int code) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(uri).openConnection();
        if (range != null) con.setRequestProperty("Range", range);
        assertEquals(code, con.getResponseCode());
        try (InputStream in = con.getInputStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void videoStreamsPlainBytesSavesPositionAndShowsControls() throws Exception {
        MainActivity main = signedInMain();
        DataHolders.Book book = download(main, 1);
        ((ListView) main.findViewById(R.id.courses_listview)).performItemClick(null, 1, 0);
        // A one-slot array, so the polling lambda can store the intent it finds for use
        // afterwards.
        Intent[] intent = new Intent[1];
        waitFor(() -> (intent[0] = shadowOf(main).getNextStartedActivity()) != null);
        ActivityController<VideoPlayerActivity> c = Robolectric.buildActivity(VideoPlayerActivity.class, intent[0]).setup();
        // The bytes served over HTTP must equal this unencrypted source file from the test book
        // folder.
        byte[] plain = Files.readAllBytes(BOOKS.toPath().resolve("2_IP-102_Workplace protection video.mp4"));
        String uri = video(c).getVideoURIString();
        assertTrue(uri.startsWith("http://127.0.0.1:"));
        assertArrayEquals(plain, fetch(uri, null, 200));
        // A "bytes=1001-" request must get 206 and every byte from offset 1001 on; for example, a
        // 5000-byte file gives 3999 bytes.
        assertArrayEquals(Arrays.copyOfRange(plain, 1001, plain.length), fetch(uri, "bytes=1001-", 206));
        assertEquals(ShadowVideoView.START, video(c).getCurrentVideoState());
        // Position 1234 must be stored by the time the screen is torn down, and the local server
        // must be gone, so the next fetch fails.
        c.get().seekTo(1234);
        c.pause().stop().destroy();
        assertThrows(IOException.class, () -> fetch(uri, null, 200));
        assertEquals(1234, DbOperations.getPositionToBookId(App.getDatabase(), book.id));
        // Rebuilding from the same intent must restore the stored 1234 before anything plays.
        c = Robolectric.buildActivity(VideoPlayerActivity.class, intent[0]).setup();
        assertEquals(1234, c.get().getCurrentPosition());
        // Prepared is fired by hand here. The controller container stays empty until the touch
        // below adds exactly one controller.
        video(c).getOnPreparedListener().onPrepared(null);
        ViewGroup container = c.get().findViewById(R.id.videoControllerContainer);
        assertEquals(0, container.getChildCount());
        c.get().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(1, container.getChildCount());
        container.findViewById(R.id.controller_pause).performClick();
        assertEquals(ShadowVideoView.PAUSE, video(c).getCurrentVideoState());
        container.findViewById(R.id.controller_pause).performClick();
        assertEquals(ShadowVideoView.START, video(c).getCurrentVideoState());
        // Completion followed by pause must store 0, so a finished video starts from the beginning
        // when reopened.
        video(c).getOnCompletionListener().onCompletion(null);
        c.pause();
        assertEquals(0, DbOperations.getPositionToBookId(App.getDatabase(), book.id));
        // a file that cannot be read: error toast, the screen closes and is destroyed cleanly
        c = Robolectric.buildActivity(VideoPlayerActivity.class, new Intent(intent[0]).putExtra("path", "/missing.mp4")).setup();
        assertEquals(c.get().getString(R.string.error_video), ShadowToast.getTextOfLatestToast());
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();
    }
}
