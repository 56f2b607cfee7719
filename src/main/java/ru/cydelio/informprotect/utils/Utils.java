/*
 * Static helpers shared by the screens. getBookState works out a book's download state from its
 * file, which getFileToBook places under getPathToLocalFileFolder. md5 and sha1 both go through
 * one hex digest routine. getDeviceID supplies a stable id, and fromHtml picks the Html API that
 * the running SDK offers.
 */
package ru.cydelio.informprotect.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;

import java.io.File;
import java.security.MessageDigest;
import java.util.UUID;

import ru.cydelio.informprotect.App;
import ru.cydelio.informprotect.DataHolders;

/**
 * Static helpers: sizes, book files and their states, digests, device id, HTML.
 */
public class Utils {

    public static int dp2px(int dp, Context context) {
        // Example: 16dp at density 2.0 gives 32px; 3dp at density 1.5 gives 4.5, which rounds to
        // 5.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * One of DataHolders.Book.FileState*. Stores the length of the book's file in book.fileSize.
     */
    public static int getBookState(Context context, DataHolders.Book book) {
        File file = getFileToBook(context, book);
        // This runs before any check, so a missing file stores a fileSize of 0.
        book.fileSize = file.length();
        // The downloading check comes first, so a partial file that is still being written reports
        // DownloadNow rather than NotFull.
        if (((App) context.getApplicationContext()).isBookDownloadingNow(book.id)) {
            return DataHolders.Book.FileStateDownloadNow;
        }
        if (!file.exists()) {
            return DataHolders.Book.FileStateNone;
        }
        // A file at least book.size bytes long, including a longer one, counts as Full.
        return book.fileSize < book.size ? DataHolders.Book.FileStateNotFull : DataHolders.Book.FileStateFull;
    }

    /**
     * The app-private folder of the downloaded books; created if missing.
     */
    public static String getPathToLocalFileFolder(Context context, DataHolders.Book book) {
        // All books share one folder, files/books, and each call creates it if it is missing.
        File folder = new File(context.getFilesDir(), "books");
        folder.mkdirs();
        return folder.getAbsolutePath();
    }

    public static String getFileNameToBookExtId(int ext_id, boolean isVideo) {
        // Example: ext_id 7 for a video gives "7.mp4", and for a document "7.pdf".
        return ext_id + (isVideo ? ".mp4" : ".pdf");
    }

    public static File getFileToBook(Context context, DataHolders.Book book) {
        return new File(getPathToLocalFileFolder(context, book) + "/" + getFileNameToBookExtId(book.ext_id, book.isVideoBook));
    }

    public static String md5(String s) {
        return digest("MD5", s);
    }

    public static String sha1(String s) {
        return digest("SHA-1", s);
    }

    // lower-case hex of the digest of the UTF-8 bytes
    private static String digest(String algorithm, String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(s.getBytes("UTF-8"))) {
                // Two lower-case hex digits per byte, so MD5 gives 32 characters and SHA-1 gives
                // 40.
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (Exception e) {
            // Checked exceptions, such as an unknown algorithm, come out unchecked, so callers
            // need no try block.
            throw new RuntimeException(e);
        }
    }

    /**
     * ANDROID_ID, or an id made from the device's build data where there is none; never null.
     */
    public static String getDeviceID(Activity activity) {
        String id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null || id.length() == 0) {
            // nameUUIDFromBytes builds a type-3 UUID, so the same build data always gives the same
            // id. getBytes() uses the platform default charset.
            id = UUID.nameUUIDFromBytes((Build.MANUFACTURER + Build.MODEL + Build.FINGERPRINT).getBytes()).toString();
        }
        return id;
    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        // N is API 24, where the one-argument fromHtml is deprecated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }
}
