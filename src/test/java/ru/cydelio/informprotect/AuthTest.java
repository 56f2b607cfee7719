/*
 * Checks that a sign-in shows the server's first book in the list, stores both of the user's books
 * in the database, and marks the app as signed in.
 */
package ru.cydelio.informprotect;

import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ru.cydelio.informprotect.ui.MainActivity;
import ru.cydelio.informprotect.utils.DbOperations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AuthTest extends ScreenTestBase {

    @Test
    public void signInShowsAndStoresTheServersBooks() {
        MainActivity main = signedInMain();
        ListView list = main.findViewById(R.id.courses_listview);
        assertEquals("Information protection basics", ((DataHolders.Book) list.getAdapter().getItem(0)).name);
        assertEquals(2, new DbOperations().getBooks(App.getDatabase(), "demo").size());
        assertTrue(app.isAuth());
    }
}
