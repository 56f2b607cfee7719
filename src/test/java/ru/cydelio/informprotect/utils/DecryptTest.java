/*
 * Checks that three decrypting readers undo a repeating XOR key indexed by the byte's file offset
 * modulo the key length. The readers are the random-access file, the PDF stream and the local HTTP
 * server. Before each test a fresh 300-byte file is written, with plain[i] = 7i+3 (mod 256) XORed
 * with the key. Every read is compared with the matching slice of plain. Offsets are chosen off
 * key boundaries, so a reader that restarted the key at its buffer or seek position would give
 * wrong bytes.
 */
package ru.cydelio.informprotect.utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.Arrays;

import ru.cydelio.informprotect.DataHolders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DecryptTest {
    /**
     * Five bytes long, so the key repeats every 5 file offsets.
     */
    private static final String KEY = "k3Y!x";
    private final byte[] plain = new byte[300];
    private File file;

    @Before
    public void writeEncryptedFile() throws Exception {
        byte[] enc = new byte[plain.length];
        byte[] key = KEY.getBytes();
        for (int i = 0; i < plain.length; i++) {
            plain[i] = (byte) (i * 7 + 3);
            enc[i] = (byte) (plain[i] ^ key[i % key.length]);
        }
        file = File.createTempFile("book", ".mp4");
        file.deleteOnExit();
        Files.write(file.toPath(), enc);
    }

    private byte[] plain(int from, int to) {
        return Arrays.copyOfRange(plain, from, to);
    }

    @Test
    public void randomAccessFileDecryptsAtOddOffsets() throws Exception {
        try (DecryptRandomAccessFile f = new DecryptRandomAccessFile(file, "r", KEY)) {
            f.seek(36);
            // Offset 36 holds 7*36+3 = 255, which is -1 as a signed byte. read() must return 255,
            // not -1, because -1 would look like end of file.
            assertEquals(255, f.read());
            assertEquals(plain[37] & 0xFF, f.read());
            byte[] b = new byte[21];
            assertEquals(21, f.read(b));
            assertArrayEquals(plain(38, 59), b);
            f.seek(113);
            b = new byte[30];
            // Reads into b[3..19] only. The slots before and after must stay zero, which shows the
            // reader writes just the requested span.
            assertEquals(17, f.read(b, 3, 17));
            assertArrayEquals(plain(113, 130), Arrays.copyOfRange(b, 3, 20));
            assertArrayEquals(new byte[3], Arrays.copyOf(b, 3));
            assertArrayEquals(new byte[10], Arrays.copyOfRange(b, 20, 30));
        }
        // past 2 GB, in a sparse file
        long pos = (1L << 31) + 3;
        // pos = 2^31 + 3 does not fit in an int, so the key index is taken from the long offset. A
        // reader that kept the offset in an int would wrap to a negative value and pick the wrong
        // key byte. The file is sparse, so only these 40 bytes are written.
        byte[] key = KEY.getBytes(), enc = new byte[40];
        for (int i = 0; i < enc.length; i++) enc[i] = (byte) (plain[i] ^ key[(int) ((pos + i) % key.length)]);
        File big = File.createTempFile("big", ".mp4");
        big.deleteOnExit();
        try (RandomAccessFile w = new RandomAccessFile(big, "rw")) {
            w.seek(pos);
            w.write(enc);
        }
        try (DecryptRandomAccessFile f = new DecryptRandomAccessFile(big, "r", KEY)) {
            f.seek(pos);
            assertEquals(plain[0] & 0xFF, f.read());
            byte[] b = new byte[19];
            assertEquals(19, f.read(b));
            assertArrayEquals(plain(1, 20), b);
            // Continues from pos+20 without a seek, so the position must advance across reads.
            assertEquals(20, f.read(b = new byte[25], 5, 20));
            assertArrayEquals(plain(20, 40), Arrays.copyOfRange(b, 5, 25));
        } finally {
            big.delete();
        }
    }

    @Test
    public void pdfStreamDecryptsAfterOddSeek() {
        DataHolders.Book book = new DataHolders.Book(1, 1, false, file, "b", "c", plain.length, 0);
        book.key = KEY;
        PDFDecryptFileStream s = new PDFDecryptFileStream();
        s.open(file.getPath(), book);
        // Offset 201 is 40*5+1, one past a key boundary. After 33 bytes, tell() must report 201+33
        // = 234.
        s.seek(201);
        byte[] b = new byte[33];
        assertEquals(33, s.read(b));
        assertArrayEquals(plain(201, 234), b);
        assertEquals(234, s.tell());
        s.close();
    }

    /**
     * Sends one Range request and checks both the status and the Content-Range header. A body is
     * read only for 206; other codes return null.
     */
    private byte[] fetch(StreamOverHttp server, String range, int code, String contentRange) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new java.net.URL(server.getUri(file.getPath()).toString()).openConnection();
        con.setRequestProperty("Range", range);
        assertEquals(code, con.getResponseCode());
        assertEquals(contentRange, con.getHeaderField("Content-Range"));
        if (code != 206) return null;
        try (InputStream in = con.getInputStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void streamAnswersClosedSuffixAndBadRanges() throws Exception {
        StreamOverHttp server = new StreamOverHttp(file, null, KEY, true);
        server.open();
        assertArrayEquals(plain(7, 20), fetch(server, "bytes=7-19", 206, "bytes 7-19/300"));
        // An end past the file is clipped: 251-999 on 300 bytes gives 251-299, which is 49 bytes.
        assertArrayEquals(plain(251, 300), fetch(server, "bytes=251-999", 206, "bytes 251-299/300"));
        // Suffix form: the last 11 bytes, so 300-11 = 289 through 299.
        assertArrayEquals(plain(289, 300), fetch(server, "bytes=-11", 206, "bytes 289-299/300"));
        fetch(server, "bytes=300-", 416, "bytes */300");
    }
}
