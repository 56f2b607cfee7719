package ru.cydelio.informprotect;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import bookserver.BookServer;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import ru.cydelio.informprotect.ui.MainActivity;
import ru.cydelio.informprotect.utils.BooksAdapter;
import ru.cydelio.informprotect.utils.DbOperations;
import ru.cydelio.informprotect.utils.DownloadService;
import ru.cydelio.informprotect.utils.Utils;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Shared set-up: the book-server stand-in on 127.0.0.1, permissions granted, screen helpers. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase {
    protected static final File BOOKS = new File("stubs/bookserver/books");
    protected static int port;
    protected static BookServer server;
    protected App app;

    @Before
    public void startServer() throws Exception {
        if (server != null) server.stop();
        server = new BookServer(BOOKS);
        port = server.start(port);
        System.setProperty("informprotect.server", "http://127.0.0.1:" + port + "/");
        app = (App) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_SETTINGS,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void closeDatabase() {
        App.getDatabase().close();
    }

    /** Runs the main looper until the condition holds, while background tasks go on. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not reached");
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Signs in through the main screen's login dialog. */
    protected static void signIn(MainActivity main, String login, String password, boolean remember) {
        main.findViewById(R.id.button_authoriz).performClick();
        Dialog d = dialog();
        ((EditText) d.findViewById(R.id.dialog_login)).setText(login);
        ((EditText) d.findViewById(R.id.dialog_password)).setText(password);
        if (remember) d.findViewById(R.id.auth_rememberme).performClick();
        d.findViewById(R.id.dialog_ok).performClick();
    }

    /** The main screen after a good sign-in, with the server's book list shown. */
    protected MainActivity signedInMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        signIn(main, "demo", "demo123", false);
        ListView list = main.findViewById(R.id.courses_listview);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        return main;
    }

    /** Taps a book row, confirms the download dialog and runs the service that the app starts. */
    protected static DownloadService startDownload(MainActivity main, int row) {
        ListView list = main.findViewById(R.id.courses_listview);
        list.performItemClick(null, row, 0);
        dialog().findViewById(R.id.dialog_ok).performClick();
        return runStartedService(main).get();
    }

    /** Waits for the service that the app starts next and runs its start command. */
    protected static ServiceController<DownloadService> runStartedService(MainActivity main) {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(main).getNextStartedService()) != null);
        return Robolectric.buildService(DownloadService.class, started[0]).create().startCommand(0, 1);
    }

    /** The book in a row of the main screen's list. */
    protected static DataHolders.Book item(ListView list, int row) {
        return ((BooksAdapter) list.getAdapter()).getItem(row);
    }

    /** The book as the database holds it now. */
    protected static DataHolders.Book stored(DataHolders.Book book) {
        return new DbOperations().getBooks(App.getDatabase(), "demo").stream()
                .filter(b -> b.id == book.id).findFirst().get();
    }

    /** Downloads a book through the app and waits until its file is complete and its key fetched. */
    protected static DataHolders.Book download(MainActivity main, int row) {
        DataHolders.Book book = item(main.findViewById(R.id.courses_listview), row);
        startDownload(main, row);
        waitFor(() -> Utils.getBookState(main, book) == DataHolders.Book.FileStateFull && !stored(book).key.isEmpty());
        return stored(book);
    }
}
