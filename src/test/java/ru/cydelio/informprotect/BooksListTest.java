package ru.cydelio.informprotect;

import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;
import android.widget.TextView;

import bookserver.BookServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import ru.cydelio.informprotect.ui.MainActivity;
import ru.cydelio.informprotect.utils.ApiGateway;
import ru.cydelio.informprotect.utils.DbOperations;
import ru.cydelio.informprotect.utils.DialogUtility.DialogError;
import ru.cydelio.informprotect.utils.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class BooksListTest extends ScreenTestBase {

    // A swipe refresh drops a book the server removed and adds one it added, in list and database.
    @Test
    public void swipeRefreshFollowsTheServersList() throws Exception {
        MainActivity main = signedInMain();
        server.removeBook("demo", 2);
        refreshTo(main, 1);
        server.addBook("demo", 2);
        refreshTo(main, 1, 2);
    }

    // Error 4 (book no longer given) reaches the user as a toast, the download limit as a dialog.
    @Test
    public void serverErrorsReachTheUser() {
        MainActivity main = signedInMain();
        server.removeBook("demo", 1);
        tapAndConfirm(main, 0);
        waitFor(() -> main.getString(R.string.error_4).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(main).getNextStartedService());
        server.addBook("demo", 1);
        server.setLimit(0);
        startDownload(main, 0);
        waitFor(() -> dialog() instanceof DialogError && dialog().isShowing());
        assertEquals(main.getString(R.string.error_download_limit_reached),
                ((TextView) dialog().findViewById(R.id.dialog_error_text)).getText().toString());
    }

    // After the server forgets the session, a refresh signs in again and loads the list.
    @Test
    public void forgottenSessionIsRenewed() throws Exception {
        MainActivity main = signedInMain();
        String old = app.getSession();
        server.forgetSessions();
        server.removeBook("demo", 2);
        refreshTo(main, 1);
        assertNotEquals(old, app.getSession());
    }

    // Fault: without the server a refresh and a download toast no connection and keep the list.
    @Test
    public void withoutTheServerCallsToastNoConnection() throws Exception {
        MainActivity main = signedInMain();
        String none = main.getString(R.string.toast_no_connection);
        server.stop();
        refreshTo(main, 1, 2);
        waitFor(() -> none.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
        tapAndConfirm(main, 1);
        waitFor(() -> none.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(main).getNextStartedService());
    }

    // Fault: lost sessions (7) before the link, the key and the delete are renewed; a release the server lacks (12) counts as done.
    @Test
    public void lostSessionsAndUnknownReleaseAreHandled() throws Exception {
        MainActivity main = signedInMain();
        server.forgetSessions();
        server.setDelayPerKb(200);
        DataHolders.Book book = item(main.findViewById(R.id.courses_listview), 0);
        startDownload(main, 0);
        server.forgetSessions();
        DbOperations db = new DbOperations();
        waitFor(() -> !stored(book).key.isEmpty());
        server.stop();
        server = new BookServer(BOOKS);
        server.start(port);
        ListView list = main.findViewById(R.id.courses_listview);
        list.getAdapter().getView(0, null, list).findViewById(R.id.delete).performClick();
        dialog().findViewById(R.id.dialog_ok).performClick();
        assertFalse(Utils.getFileToBook(main, book).exists());
        waitFor(() -> db.getDelBooks(App.getDatabase()).isEmpty() && db.getBooks(App.getDatabase(), "demo").size() == 2);
    }

    // Fault: answers are cached without the session, so a renewed one still finds them offline; error answers are not cached.
    @Test
    public void cacheOutlivesTheSessionButKeepsNoErrors() {
        MainActivity main = signedInMain();
        ApiGateway api = new ApiGateway(main);
        server.removeBook("demo", 1);
        DataHolders.Errors errors = new DataHolders.Errors();
        assertNull(api.getBookLink(app.getSession(), 1, false, errors));
        assertEquals(main.getString(R.string.error_4), errors.ErrorText);
        server.addBook("demo", 1);
        String url = api.getBookLink(app.getSession(), 1, false, new DataHolders.Errors());
        assertNotNull(url);
        server.stop();
        assertEquals(url, api.getBookLink("renewed", 1, false, new DataHolders.Errors()));
    }

    private static void tapAndConfirm(MainActivity main, int row) {
        ((ListView) main.findViewById(R.id.courses_listview)).performItemClick(null, row, 0);
        dialog().findViewById(R.id.dialog_ok).performClick();
    }

    /** Swipes the list as a user would and waits until list and database hold exactly these books. */
    static void refreshTo(MainActivity main, Integer... extIds) throws Exception {
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(main.findViewById(R.id.swiperefresh))).onRefresh();
        List<Integer> want = Arrays.asList(extIds);
        ListView list = main.findViewById(R.id.courses_listview);
        waitFor(() -> want.equals(IntStream.range(0, list.getAdapter().getCount()).mapToObj(i ->
                ((DataHolders.Book) list.getAdapter().getItem(i)).ext_id).sorted().collect(Collectors.toList()))
                && want.equals(new DbOperations().getBooks(App.getDatabase(), "demo").stream()
                .map(b -> b.ext_id).sorted().collect(Collectors.toList())));
    }
}
