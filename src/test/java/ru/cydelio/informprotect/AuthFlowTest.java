/*
 * Robolectric tests of signing in and remember-me against the test book server. Each test drives
 * MainActivity as a user would, changes the server's book list or stops the server, then waits for
 * the toast, the list or the session it expects. Removing or adding a book before a sign-in or a
 * refresh shows whether the list came fresh from the server. restart() imitates a new process by
 * clearing App's fields and rerunning App.onCreate before building a new main screen.
 */
package ru.cydelio.informprotect;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import ru.cydelio.informprotect.ui.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AuthFlowTest extends ScreenTestBase {

    // An empty field keeps the dialog open with its toast; a wrong password shows error 1 and no list.
    @Test
    public void emptyFieldAndWrongPasswordAreRefused() {
        // setup() takes the activity through create, start and resume.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        signIn(main, "demo", "", false);
        Dialog d = dialog();
        // The empty password gives the login-error toast, and the dialog stays open for another
        // try.
        assertEquals(main.getString(R.string.toast_login_error), ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        ((EditText) d.findViewById(R.id.dialog_password)).setText("wrong");
        d.findViewById(R.id.dialog_ok).performClick();
        // Submitting closes the dialog at once; the result arrives later as a toast.
        assertFalse(d.isShowing());
        waitFor(() -> main.getString(R.string.error_1).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.courses_listview).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.not_auth).getVisibility());
        assertFalse(app.isAuth());
    }

    // Without remember-me a new start asks to sign in; with it a new start signs in and loads the list.
    @Test
    public void rememberMeSignsInAtTheNextStart() throws Exception {
        signedInMain();
        // The first sign-in was made without remember-me, so the new start shows the not-signed-in
        // view.
        MainActivity main = restart();
        assertEquals(View.VISIBLE, main.findViewById(R.id.not_auth).getVisibility());
        // With book 2 removed, a list of one proves that this sign-in loaded from the server.
        // Adding the book back means the next start must fetch again to show two.
        server.removeBook("demo", 2);
        signIn(main, "demo", "demo123", true);
        ListView first = main.findViewById(R.id.courses_listview);
        waitFor(() -> first.getAdapter().getCount() == 1);
        server.addBook("demo", 2);
        ListView list = restart().findViewById(R.id.courses_listview);
        // A non-empty session shows that the new start signed in by itself.
        waitFor(() -> !app.getSession().isEmpty() && list.getAdapter().getCount() == 2);
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    // Fault: a remembered start without the server toasts no connection; a refresh once it is back signs in.
    @Test
    public void rememberedStartOfflineSignsInOnRefresh() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        signIn(main, "demo", "demo123", true);
        ListView list = main.findViewById(R.id.courses_listview);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        server.stop();
        MainActivity next = restart();
        waitFor(() -> next.getString(R.string.toast_no_connection).equals(ShadowToast.getTextOfLatestToast()));
        // Offline, the remembered start leaves the session empty.
        assertEquals("", app.getSession());
        // The changed list lets refreshTo prove that the refresh reached the restarted server.
        server.removeBook("demo", 2);
        server.start(port);
        BooksListTest.refreshTo(next, 1);
        assertFalse(app.getSession().isEmpty());
    }

    // Fault: a progress broadcast before any list is ignored; the storage answer does not sign in a second time.
    @Test
    public void earlyProgressAndTheStorageAnswerStartNothing() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        app.sendBroadcast(new Intent("ru.cydelio.informprotect.DOWNLOADPROGRESS").putExtra("bookid", 1));
        // Idling the main looper delivers the broadcast before any list exists; the test checks
        // that nothing fails.
        shadowOf(Looper.getMainLooper()).idle();
        // Denying storage makes the sign-in request the permissions, so that the answer can be
        // sent back below.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        signIn(main, "demo", "demo123", false);
        ListView list = main.findViewById(R.id.courses_listview);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // A zeroed array is PERMISSION_GRANTED for every permission.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        // A hidden loading indicator shows that the answer started no second sign-in.
        assertEquals(View.GONE, main.findViewById(R.id.mainLoadingIndicatorHolder).getVisibility());
    }

    /** A new process: the app's state gone, App.onCreate reading the stored prefs, a new main screen. */
    private MainActivity restart() throws Exception {
        for (String name : new String[] {"login", "pass", "session", "isAuth", "isSaveMe"}) {
            Field f = App.class.getDeclaredField(name);
            f.setAccessible(true);
            // Fields whose names begin with "is" are set to false and the rest to an empty string,
            // so App starts as if nothing had been loaded.
            f.set(app, name.startsWith("is") ? (Object) false : "");
        }
        app.onCreate();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }
}
