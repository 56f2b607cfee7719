/*
 * Runs DownloadFile and DownloadService against a small local HTTP server that always holds the
 * ten bytes "0123456789". Fields set by each test steer the handler: the status, whether Range is
 * honoured and whether a length is sent. The handler records every Range header in ranges, so
 * tests can count requests and check resume offsets. Listener callbacks are appended to events in
 * call order, and download() blocks until downloadFinished has fired once. serviceDownload()
 * starts the service and returns its stop broadcast for the book.
 */
package ru.cydelio.informprotect.utils;

import android.content.Intent;
import android.os.Message;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.cydelio.informprotect.DataHolders;
import ru.cydelio.informprotect.ScreenTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DownloadFileTest extends ScreenTestBase {
    /**
     * Written on the server's thread and read by the test thread, hence the concurrent list and
     * the volatile switches below.
     */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    private volatile int status = 200;
    private volatile boolean honourRange = true, withLength = true;
    private HttpServer http;
    private String url;
    private final List<Object> events = new ArrayList<>();

    @Before
    public void serve() throws Exception {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            ranges.add(range);
            // Uses the header's digits as the start offset, so "bytes=4-" gives 4. When Range is
            // not honoured, the whole body goes from 0.
            int from = range != null && honourRange ? Integer.parseInt(range.replaceAll("\\D", "")) : 0;
            if (range != null && honourRange) ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-9/10");
            // A forced error status is sent with length -1, which means no body. Otherwise the
            // status is 206 when starting past 0, else 200. Length 0 means a body of unknown
            // length sent in chunks; for example, starting from 4 with a length gives 6.
            ex.sendResponseHeaders(status != 200 ? status : from > 0 ? 206 : 200, status != 200 ? -1 : withLength ? 10 - from : 0);
            if (status == 200) ex.getResponseBody().write("0123456789".getBytes(), from, 10 - from);
            ex.close();
        });
        http.start();
        url = "http://127.0.0.1:" + http.getAddress().getPort() + "/book";
    }

    @After
    public void stopHttp() {
        http.stop(0);
    }

    @Test
    public void resumeWritesFromTheContentRangeOffset() throws Exception {
        File file = new File(app.getFilesDir(), "a.pdf");
        Files.write(file.toPath(), "0123".getBytes());
        // The 4 bytes already on disk must lead to a "bytes=4-" request and the remaining 6 bytes
        // being appended. The last four events must be current size 10, total 10, 100 percent and
        // finished true.
        download(file);
        assertEquals("bytes=4-", ranges.get(0));
        assertEquals("0123456789", new String(Files.readAllBytes(file.toPath())));
        assertEquals(List.of(10L, 10L, 100, true), events.subList(events.size() - 4, events.size()));

        // With Range ignored the server answers 200 from byte 0, so the 12-byte stale file must
        // end up exactly 10 bytes long.
        honourRange = false;
        Files.write(file.toPath(), "xxxxxxxxxxxx".getBytes());
        download(file);
        assertEquals("0123456789", new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void errorStatusStopsAndIsRetriedAndABodyOfUnknownLengthCompletes() throws Exception {
        status = 404;
        // A 404 must give one request, an Error with ErrorInvalidResponseCode as the first event,
        // and then finished false.
        download(new File(app.getFilesDir(), "b.pdf"));
        DownloadFile.Error error = (DownloadFile.Error) events.get(0);
        assertEquals(DownloadFile.Error.ErrorInvalidResponseCode, error.code);
        assertTrue(error.is_error);
        assertEquals(List.of(1, false), List.of(ranges.size(), events.get(1)));

        ranges.clear();
        // Through the service the same 404 is requested 10 times before the stop broadcast reports
        // failure.
        Intent stop = serviceDownload(7);
        assertEquals(10, ranges.size());
        assertFalse(stop.getBooleanExtra("successfull", true));

        status = 200;
        // With no length sent the body comes in chunks. One request must still complete and leave
        // all 10 bytes, and afterwards the book is no longer marked as downloading.
        withLength = false;
        ranges.clear();
        stop = serviceDownload(8);
        assertEquals(1, ranges.size());
        assertTrue(stop.getBooleanExtra("successfull", false));
        assertEquals(10, Utils.getFileToBook(app, new DataHolders.Book(8, 8, false, null, "b", "c", 10, 0)).length());
        assertFalse(app.isBookDownloadingNow(8));
    }

    private void download(File file) {
        // A counter in an array so the listener can signal completion to waitFor.
        int[] done = {0};
        DownloadFile df = new DownloadFile(Message.obtain());
        df.setListener(new DownloadFile.FDownloadListener() {
            public void progressUpdate(long curSize, long fileSize, int percent) {
                events.addAll(List.of(curSize, fileSize, percent));
            }

            public boolean downloadStop(File f, boolean isUserStop, DownloadFile.Error error) {
                events.add(error);
                return false;
            }

            public void downloadFinished(Message msg, boolean ok) {
                events.add(ok);
                done[0]++;
            }
        });
        df.startDownload(file.getParent(), file.getName(), url);
        waitFor(() -> done[0] == 1);
    }

    private Intent serviceDownload(int id) throws Exception {
        DataHolders.Book book = new DataHolders.Book(id, id, false, null, "b", "c", 10, 0);
        book.url = url;
        // The book's file already exists, empty, before the service starts.
        Files.write(Utils.getFileToBook(app, book).toPath(), new byte[0]);
        Robolectric.buildService(DownloadService.class, new Intent().putExtra("book", book)).create().startCommand(0, 1);
        // Waits for a broadcast with isstop true for this book id. The same filter then picks that
        // intent out to return it.
        waitFor(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.getBooleanExtra("isstop", false)
                && i.getIntExtra("bookid", -1) == id));
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> i.getBooleanExtra("isstop", false)
                && i.getIntExtra("bookid", -1) == id).findFirst().get();
    }
}
