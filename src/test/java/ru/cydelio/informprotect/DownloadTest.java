/*
 * Downloads the first listed book through the signed-in main screen, then checks that the saved
 * file's length equals the book's size and that the server's download count for user demo and that
 * ext_id is 1.
 */
package ru.cydelio.informprotect;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import ru.cydelio.informprotect.ui.MainActivity;
import ru.cydelio.informprotect.utils.Utils;

import static org.junit.Assert.assertEquals;

public class DownloadTest extends ScreenTestBase {

    @Test
    public void downloadCompletesAndFetchesTheKey() throws Exception {
        MainActivity main = signedInMain();
        DataHolders.Book book = download(main, 0);
        File file = Utils.getFileToBook(main, book);
        assertEquals(book.size, file.length());
        assertEquals(1, server.downloads("demo", book.ext_id));
    }
}
