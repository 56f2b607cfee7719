/*
 * Contains no assertions. It prints the server address, builds the splash screen, advances the
 * clock 2.5 s so the splash starts the main screen, signs in as demo through the login dialog and
 * prints each book row. AppCenter network requests are switched off before the splash is built. It
 * passes as long as no step throws and the book list fills within waitFor's time limit.
 */
package ru.cydelio.informprotect;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.microsoft.appcenter.AppCenter;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.cydelio.informprotect.ui.MainActivity;
import ru.cydelio.informprotect.ui.SplashActivity;

import static org.robolectric.Shadows.shadowOf;

/** The README's start: launches the app as its host would and signs in as a sample user. */
public class StartApp extends ScreenTestBase {

    @Test
    public void start() {
        System.out.println("Book server stand-in on http://127.0.0.1:" + port + "/");
        AppCenter.setNetworkRequestsAllowed(false);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        System.out.println("Splash: " + ((TextView) splash.findViewById(R.id.splashVersionText)).getText());
        // 2500 ms is when the splash hands over (see StartTest), so its next activity has been
        // started by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        System.out.println("Signing in as demo through the login dialog");
        signIn(main, "demo", "demo123", false);
        ListView list = main.findViewById(R.id.courses_listview);
        // Waits for at least one row rather than a fixed count, since the rows are only printed.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            DataHolders.Book b = (DataHolders.Book) list.getAdapter().getItem(i);
            // The size is read from a row view freshly built by the adapter, so it shows the same
            // formatted text as the list.
            TextView size = list.getAdapter().getView(i, null, list).findViewById(R.id.item_size);
            System.out.println("  " + b.cources_code + "  " + b.name + "  " + size.getText() + (b.isVideoBook ? "  (video)" : ""));
        }
    }
}
