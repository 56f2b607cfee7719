/*
 * Robolectric tests of a book download from start to delete: progress in the list row, pause and
 * resume from a partial file, the offer after sign-in to continue, and delete. setDelayPerKb slows
 * the test server so that the states in the middle can be seen, and is set back to 0 to let a
 * download finish. broadcasts() picks from the app's sent intents those for one book. The resumed
 * file is checked by XORing it with the stored key and comparing it with the source PDF.
 */
package ru.cydelio.informprotect;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import ru.cydelio.informprotect.ui.MainActivity;
import ru.cydelio.informprotect.utils.DialogUtility;
import ru.cydelio.informprotect.utils.DownloadService;
import ru.cydelio.informprotect.utils.Utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DownloadFlowTest extends ScreenTestBase {

    @Test
    public void progressBroadcastsReachTheDownloadingRow() {
        // Slows the transfer so that the row can be caught mid-download.
        server.setDelayPerKb(1000);
        MainActivity main = signedInMain();
        ListView list = main.findViewById(R.id.courses_listview);
        DataHolders.Book book = item(list, 0);
        DownloadService service = startDownload(main, 0);
        // A second start command for the same book with startId 2 must end with stopSelf(2), while
        // the first download goes on, as the checks below show.
        service.onStartCommand(new Intent().putExtra("book", book), 0, 2);
        waitFor(() -> shadowOf(service).getStopSelfId() == 2);
        waitFor(() -> {
            List<Intent> p = broadcasts(book.id, i -> !i.getBooleanExtra("isstop", true));
            // The last progress value of the broadcasts that are not stops; an isstop default of
            // true leaves out intents that lack the extra.
            int last = p.isEmpty() ? 0 : p.get(p.size() - 1).getIntExtra("progress", 0);
            View row = list.getChildAt(0);
            // 0 and 100 are excluded so that the row is checked mid-download: its text "N%", its
            // bar at N and the load view shown.
            return last > 0 && last < 100 && text(row, R.id.item_progress).equals(last + "%")
                    && ((ProgressBar) row.findViewById(R.id.progressbar)).getProgress() == last
                    && row.findViewById(R.id.item_load).getVisibility() == View.VISIBLE;
        });
        assertEquals(DataHolders.Book.FileStateDownloadNow, Utils.getBookState(main, book));
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.download_iv).getVisibility());
        server.setDelayPerKb(0);
        // Once the download has finished, the row shows the delete button.
        waitFor(() -> list.getChildAt(0).findViewById(R.id.delete).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.item_load).getVisibility());
    }

    @Test
    public void stoppedDownloadResumesFromThePartialFile() throws Exception {
        server.setDelayPerKb(1000);
        MainActivity main = signedInMain();
        ListView list = main.findViewById(R.id.courses_listview);
        DataHolders.Book book = item(list, 0);
        startDownload(main, 0);
        // At least 1KB must be written before pausing, so that a partial file exists.
        waitFor(() -> app.getBookDownloadReadySize(book.id) >= 1024);
        list.performItemClick(null, 0, 0);
        // Tapping a row that is downloading offers to pause.
        assertEquals(main.getString(R.string.DOWNLOAD_PAUSE), text(dialog().getWindow().getDecorView(), R.id.dialog_title));
        dialog().findViewById(R.id.dialog_ok).performClick();
        waitFor(() -> !broadcasts(book.id, i -> i.getBooleanExtra("isstop", false)).isEmpty()
                && list.getChildAt(0).findViewById(R.id.stop).getVisibility() == View.VISIBLE);
        // The first stop broadcast reports that the download did not succeed.
        assertFalse(broadcasts(book.id, i -> i.getBooleanExtra("isstop", false)).get(0).getBooleanExtra("successfull", true));
        File file = Utils.getFileToBook(main, book);
        long partial = file.length();
        assertTrue(partial >= 1024 && partial < book.size);
        assertEquals(DataHolders.Book.FileStateNotFull, Utils.getBookState(main, book));
        // The row shows the partial share in whole percent: 2048 of 10240 bytes gives "20%".
        assertEquals(partial * 100 / book.size + "%", text(list.getChildAt(0), R.id.item_progress));

        server.setDelayPerKb(0);
        // Records the count so that only the broadcasts after the resume are checked.
        int before = shadowOf(app).getBroadcastIntents().size();
        list.performItemClick(null, 0, 0);
        assertEquals(main.getString(R.string.DOWNLOAD_RELOAD), text(dialog().getWindow().getDecorView(), R.id.dialog_title));
        dialog().findViewById(R.id.dialog_ok).performClick();
        runStartedService(main);
        waitFor(() -> !stored(book).key.isEmpty() && Utils.getBookState(main, book) == DataHolders.Book.FileStateFull);
        // Every later size is above the partial length, which shows that the download went on from
        // the partial file and did not start again at 0.
        shadowOf(app).getBroadcastIntents().subList(before, shadowOf(app).getBroadcastIntents().size()).stream()
                .filter(i -> i.getIntExtra("bookid", -1) == book.id && i.hasExtra("curSize"))
                .forEach(i -> assertTrue(i.getLongExtra("curSize", 0) > partial));
        byte[] bytes = Files.readAllBytes(file.toPath()), key = stored(book).key.getBytes();
        // Byte i is XORed with key[i % key length], which must give back the source PDF byte for
        // byte.
        for (int i = 0; i < bytes.length; i++) bytes[i] ^= key[i % key.length];
        assertArrayEquals(Files.readAllBytes(new File(BOOKS, "1_IP-101_Information protection basics.pdf").toPath()), bytes);
    }

    @Test
    public void signInOffersToContinueAPartialDownload() throws Exception {
        MainActivity main = signedInMain();
        DataHolders.Book book = item(main.findViewById(R.id.courses_listview), 0);
        // 100 zero bytes stand in for a partial download that the next sign-in finds.
        Files.write(Utils.getFileToBook(main, book).toPath(), new byte[100]);
        main.findViewById(R.id.exit_btn).performClick();
        dialog().findViewById(R.id.dialog_ok).performClick();
        signIn(main, "demo", "demo123", false);
        waitFor(() -> dialog() instanceof DialogUtility.DialogContinue);
        assertEquals(main.getString(R.string.dialog_con_title), text(dialog().getWindow().getDecorView(), R.id.dialog_title));
        dialog().findViewById(R.id.dialog_ok).performClick();
        // The started service intent carries the book as a parcelable, so its ext_id can be
        // compared.
        DataHolders.Book started = runStartedService(main).getIntent().getParcelableExtra("book");
        assertEquals(book.ext_id, started.ext_id);
        waitFor(() -> !broadcasts(book.id, i -> i.getBooleanExtra("isstop", false)).isEmpty());
    }

    @Test
    public void deleteRemovesTheFileAndReleasesTheBook() {
        MainActivity main = signedInMain();
        ListView list = main.findViewById(R.id.courses_listview);
        DataHolders.Book book = download(main, 0);
        File file = Utils.getFileToBook(main, book);
        waitFor(() -> list.getChildAt(0).findViewById(R.id.delete).getVisibility() == View.VISIBLE);
        list.getChildAt(0).findViewById(R.id.delete).performClick();
        assertEquals(main.getString(R.string.DOWNLOAD_DELETE), text(dialog().getWindow().getDecorView(), R.id.dialog_title));
        dialog().findViewById(R.id.dialog_ok).performClick();
        // The server's download count returns to 0, while the list keeps both books with this one
        // back at its download icon.
        waitFor(() -> server.downloads("demo", book.ext_id) == 0 && list.getAdapter().getCount() == 2
                && item(list, 0).ext_id == book.ext_id
                && list.getChildAt(0).findViewById(R.id.download_iv).getVisibility() == View.VISIBLE);
        assertFalse(file.exists());
        assertEquals(DataHolders.Book.FileStateNone, Utils.getBookState(main, item(list, 0)));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private List<Intent> broadcasts(int bookId, Predicate<Intent> filter) {
        // A bookid default of -1 leaves out intents that lack the extra.
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> i.getIntExtra("bookid", -1) == bookId && filter.test(i)).collect(Collectors.toList());
    }

}
