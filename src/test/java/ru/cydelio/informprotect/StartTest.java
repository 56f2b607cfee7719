/*
 * Covers app start: the splash screen's timing, version text and fonts, its hand-off to a
 * signed-out main screen, the age-based clearing of the text cache in App.onCreate, and the
 * developer logo's link. AppCenter network requests are turned off before each splash is built.
 * The cache test calls app.onCreate again after backdating CLEAR_CACHE_TIME, so it can trigger the
 * age check at will.
 */
package ru.cydelio.informprotect;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import com.microsoft.appcenter.AppCenter;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ru.cydelio.informprotect.common.Constants;
import ru.cydelio.informprotect.ui.MainActivity;
import ru.cydelio.informprotect.ui.SplashActivity;
import ru.cydelio.informprotect.utils.LVT_FileCache;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends ScreenTestBase {

    private SplashActivity splash() {
        AppCenter.setNetworkRequestsAllowed(false);
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    // Version text, fonts, MainActivity only once 2.5 s have passed, splash finishes and its dots stop
    @Test
    public void splashOpensMainAfterTimer() {
        AppCenter.setNetworkRequestsAllowed(false);
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        assertEquals(app.getString(R.string.app_version_text) + " 1.0",
                ((TextView) splash.findViewById(R.id.splashVersionText)).getText().toString());
        // The five typefaces held in App's static fields are loaded by the time the splash is set
        // up.
        assertNotNull(App.black);
        assertNotNull(App.bold);
        assertNotNull(App.light);
        assertNotNull(App.medium);
        assertNotNull(App.regular);
        // Nothing has started at 2400 ms, and at 2500 ms MainActivity has started and the splash
        // is finishing, which places the timer between the two.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2400));
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        controller.pause().stop().destroy();
        // After destroy the dots are sampled 100 times, 10 ms apart. LayoutParams are compared by
        // identity here, so at most three distinct objects means no dot receives new params once
        // the splash is gone.
        Set<ViewGroup.LayoutParams> sizes = new HashSet<>();
        for (int i = 0; i < 100; i++) {
            for (int id : new int[] {R.id.splashDot1, R.id.splashDot2, R.id.splashDot3})
                sizes.add(splash.findViewById(id).getLayoutParams());
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(sizes.size() <= 3);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The main screen built from the splash's intent starts signed out, with not_auth shown.
        assertTrue(main.findViewById(R.id.not_auth).isShown());
    }

    // First start records the time; a start within 3 days keeps the cache, a later one clears it
    @Test
    public void textCacheClearedAfterThreeDays() {
        SharedPreferences prefs = app.getMySharedPreferences();
        long now = System.currentTimeMillis();
        // The app's set-up on this run stored the current time as CLEAR_CACHE_TIME, so that value
        // is under a minute old.
        assertTrue(now - prefs.getLong(Constants.CLEAR_CACHE_TIME, 0) < 60000);
        LVT_FileCache cache = app.getTextFileCache();
        cache.putContent("k", "text");
        // Two days back is 2 * 24 * 3600 * 1000 = 172,800,000 ms, under the three-day limit, so
        // onCreate keeps the text; commit() writes synchronously, so onCreate sees the new value.
        prefs.edit().putLong(Constants.CLEAR_CACHE_TIME, now - 2L * 24 * 3600 * 1000).commit();
        app.onCreate();
        assertEquals("text", app.getTextFileCache().getContent("k").content);
        // Four days back is past the limit, so onCreate empties the cache and stores a time no
        // earlier than now.
        prefs.edit().putLong(Constants.CLEAR_CACHE_TIME, now - 4L * 24 * 3600 * 1000).commit();
        app.onCreate();
        assertEquals("", app.getTextFileCache().getContent("k").content);
        assertTrue(prefs.getLong(Constants.CLEAR_CACHE_TIME, 0) >= now);
    }

    // Tapping the developer logo opens digi_link
    @Test
    public void logoTapOpensLink() {
        SplashActivity splash = splash();
        splash.findViewById(R.id.splashCydelioLogo).performClick();
        // The logo click is expected to start a VIEW intent whose data is the parsed digi_link
        // string.
        Intent view = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(app.getString(R.string.digi_link)), view.getData());
    }
}
