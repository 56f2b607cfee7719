/*
 * Exercises the PDF reader screen end to end. Each test signs in, downloads the first book, taps
 * its row to get the reader's intent, and builds PDFReaderActivity from that intent. The tests
 * cover restoring the saved page and refusing a wrong key, text search with its counters,
 * bookmarks, and an in-document link with the back button. The tap, click and open helpers idle
 * the main looper after acting, so assertions see the UI after posted work has run. Background
 * results such as search counts are awaited with waitFor.
 */
package ru.cydelio.informprotect;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.radaee.pdf.Document;
import com.radaee.view.PDFVPage;
import com.radaee.view.PDFView;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ru.cydelio.informprotect.ui.MainActivity;
import ru.cydelio.informprotect.ui.PDFReaderActivity;
import ru.cydelio.informprotect.utils.DbOperations;
import ru.cydelio.informprotect.utils.PDFReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PdfReaderTest extends ScreenTestBase {

    /** Taps the book row as a reader would and returns the started reader's intent. */
    private static Intent openIntent(MainActivity main) {
        ((ListView) main.findViewById(R.id.courses_listview)).performItemClick(null, 0, 0);
        Intent[] started = new Intent[1];
        // The started intent is polled with waitFor rather than read once, so the test does not
        // depend on the reader starting synchronously with the click.
        waitFor(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
        return started[0];
    }

    private static ActivityController<PDFReaderActivity> open(Intent intent) {
        ActivityController<PDFReaderActivity> c = Robolectric.buildActivity(PDFReaderActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    private static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart and with meta state 0, form a tap.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(PDFReaderActivity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(PDFReaderActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static PDFReader reader(PDFReaderActivity a) {
        // The view with id view is the app's PDFReader widget, which gives the tests its page and
        // document methods.
        return a.findViewById(R.id.view);
    }

    @Test
    public void opensRestoresSavedPageAndClosesOnWrongKey() {
        MainActivity main = signedInMain();
        DataHolders.Book book = download(main, 0);
        Intent intent = openIntent(main);
        ActivityController<PDFReaderActivity> c = open(intent);
        PDFReaderActivity a = c.get();
        assertEquals(book.name, text(a, R.id.title));
        assertEquals("3", text(a, R.id.count_page));
        assertEquals("1", text(a, R.id.cur_page));
        View thumbs = a.findViewById(R.id.thumbs);
        // x is 9/4 of the strip's height (225 px for a 100 px strip) and y is mid-height; the tap
        // is expected to select the third page.
        tap(thumbs, thumbs.getHeight() * 9 / 4f, thumbs.getHeight() / 2f);
        assertEquals("3", text(a, R.id.cur_page));
        // Destroying the activity has to save the position, so a new reader opened from the list
        // starts on page 3.
        c.pause().stop().destroy();
        a = open(openIntent(main)).get();
        assertEquals("3", text(a, R.id.cur_page));
        // getCurPage is zero-based, so index 2 is the page shown as "3" in cur_page.
        assertEquals(2, reader(a).getCurPage());
        assertFalse(a.isFinishing());
        DataHolders.Book wrong = intent.getParcelableExtra("book");
        // Reversing the key and appending x makes it differ from the real key even when the key
        // reads the same backwards.
        wrong.key = new StringBuilder(wrong.key).reverse().toString() + "x";
        ActivityController<PDFReaderActivity> bad = open(new Intent(intent).putExtra("book", wrong));
        // A reader opened with the wrong key finishes itself instead of showing the book.
        assertTrue(bad.get().isFinishing());
        bad.pause().stop().destroy();
        // The stored position is still 2 after the failed open, so closing a reader with a bad key
        // leaves the saved page alone.
        assertEquals(2, DbOperations.getPositionToBookId(App.getDatabase(), book.id));
    }

    @Test
    public void searchCountsAndSteps() throws Exception {
        MainActivity main = signedInMain();
        download(main, 0);
        ActivityController<PDFReaderActivity> c = open(openIntent(main));
        PDFReaderActivity a = c.get();
        click(a, R.id.find);
        ((EditText) a.findViewById(R.id.txt_find)).setText("device");
        click(a, R.id.btn_next);
        // The total match count is filled in asynchronously, so the test waits until it reads 3.
        waitFor(() -> text(a, R.id.find_all).equals("3"));
        assertEquals("1", text(a, R.id.find_cur));
        assertEquals(1, reader(a).getCurPage());
        click(a, R.id.btn_next);
        click(a, R.id.btn_next);
        assertEquals("3", text(a, R.id.find_cur));
        assertEquals(2, reader(a).getCurPage());
        click(a, R.id.btn_next);
        // Stepping past the last match shows the no_more_found toast and keeps the counter at 3.
        // The first prev click after that also stays at 3, and only the second one steps back to
        // match 2 on page index 1.
        assertEquals(a.getString(R.string.no_more_found), ShadowToast.getTextOfLatestToast());
        assertEquals("3", text(a, R.id.find_cur));
        click(a, R.id.btn_prev);
        assertEquals("3", text(a, R.id.find_cur));
        click(a, R.id.btn_prev);
        assertEquals("2", text(a, R.id.find_cur));
        assertEquals(1, reader(a).getCurPage());

        // leaving while a new count still waits: the document stays open until the count has stopped
        CountDownLatch gate = new CountDownLatch(1);
        // A task that waits on the latch occupies AsyncTask's serial executor, so the new count
        // stays queued while the activity is destroyed.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException ignored) {
            }
        });
        // The document is captured before destroy so its page count can still be read afterwards.
        Document doc = reader(a).PDFGetDoc();
        try {
            ((EditText) a.findViewById(R.id.txt_find)).setText("protection");
            click(a, R.id.btn_next);
            c.pause().stop().destroy();
            // Three readable pages show that the document is still open while the count waits.
            assertEquals(3, doc.GetPageCount());
        } finally {
            // Releasing the latch in finally unblocks the executor even if an assertion fails, so
            // queued async tasks can run.
            gate.countDown();
        }
        // The page count dropping to 0 is how the test sees that the document was closed once the
        // count finished.
        waitFor(() -> doc.GetPageCount() == 0);
    }

    @Test
    public void bookmarksAddRefuseJumpDelete() {
        MainActivity main = signedInMain();
        DataHolders.Book book = download(main, 0);
        PDFReaderActivity a = open(openIntent(main)).get();
        ListView list = a.findViewById(R.id.bookmarks_list);
        EditText name = a.findViewById(R.id.bookmark_name_new);
        // Opens the bookmarks panel; each loop round then opens the new-bookmark form, types a
        // name and saves.
        a.findViewById(R.id.bookmark).performClick();
        for (String s : new String[] {"Intro", "", "Intro"}) {
            a.findViewById(R.id.add_bookmark_btn).performClick();
            name.setText(s);
            a.findViewById(R.id.bookmark_save_new).performClick();
        }
        // The adapter shows 2 rows while the database holds 1 bookmark, so the list has one row
        // beyond the stored bookmarks; the saved Intro is row 1. The last toast is the error
        // raised by the rejected saves.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(a.getString(R.string.toast_addBookmark_error), ShadowToast.getTextOfLatestToast());
        assertEquals(1, new DbOperations().getBookmarks(App.getDatabase(), book.id).size());
        // Moving to page index 2 first shows that clicking row 1 jumps back to index 0, the page
        // where Intro was saved.
        reader(a).PDFGotoPage(2);
        list.performItemClick(null, 1, 0);
        assertEquals(0, reader(a).getCurPage());
        // The delete button is reached through a row view freshly built by the adapter, not
        // through the one on screen.
        list.getAdapter().getView(1, null, list).findViewById(R.id.bookmark_item_del).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(0, new DbOperations().getBookmarks(App.getDatabase(), book.id).size());
    }

    @Test
    public void linkJumpsAndBackReturns() throws Exception {
        MainActivity main = signedInMain();
        download(main, 0);
        PDFReaderActivity a = open(openIntent(main)).get();
        PDFReader r = reader(a);
        // m_view is private in PDFReader, so reflection is used to reach the view whose page
        // offsets turn PDF coordinates into touch coordinates.
        Field f = PDFReader.class.getDeclaredField("m_view");
        f.setAccessible(true);
        PDFView v = (PDFView) f.get(r);
        PDFVPage p = v.vGetPage(0);
        // centre of the link rect [38 446 278 462] on page 1
        tap(r, p.GetVX(v.vGetX()) + p.ToDIBX(158), p.GetVY(v.vGetY()) + p.ToDIBY(454));
        // The link leads to page index 2, and toBack returns to index 0, where the tap was made.
        assertEquals(2, r.getCurPage());
        a.findViewById(R.id.toBack).performClick();
        assertEquals(0, r.getCurPage());
    }
}
