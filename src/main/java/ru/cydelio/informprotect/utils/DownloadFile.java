/*
 * Downloads one URL into a folder on a background thread, resuming a partial file with an HTTP
 * Range request and reporting to an FDownloadListener. startDownload must come first: it records
 * the URL, folder and name, and it creates the Handler on the calling thread, which needs a
 * Looper. All listener callbacks are posted to that thread. The worker thread writes through a
 * RandomAccessFile and posts progress, finish or stop events. On a stop, the listener's answer and
 * a count of consecutive identical error codes decide the next step: either resumeDownload starts
 * a new thread on the same output file, or downloadFinished(msg, false) ends the download. The
 * constructor's Message is handed back unchanged in downloadFinished.
 */
package ru.cydelio.informprotect.utils;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadFile {

    private String in_filename = null;
    private String in_folder;
    private String in_url;
    /**
     * Bytes read per loop step.
     */
    private int buffSize = 1024;
    private Handler handler;

    /**
     * Timeouts in milliseconds: 14 s to connect and 20 s between reads.
     */
    private int connectTimeout = 14000;
    private int readTimeout = 20000;

    /**
     * Volatile because stopDownload sets it from the caller's thread while the worker thread
     * checks it on each pass of the read loop.
     */
    private volatile boolean isStopped = true;
    private String fileExtension = "pdf";
    /**
     * Resolved once on the first run and then kept, so resumeDownload appends to the same file
     * instead of choosing a new name.
     */
    private File outputFile = null;
    private long curFileSize = -1;
    /**
     * Last percent sent to the listener. Because it starts at 0, the initial 0% report from
     * startDownload is not delivered.
     */
    private int prevPercent = 0;
    private Message msg;

    /**
     * lastErrorCode and countError track a run of identical nonzero error codes; reaching
     * maxCountErrorToStop ends the retries.
     */
    private int lastErrorCode = 0;
    private int countError = 0;
    private int maxCountErrorToStop = 10;

    private FDownloadListener listener = null;

    public long getCurFileSize() {
        return curFileSize;
    }

    DownloadFile(Message msg) {
        this.msg = msg;
    }

    /**
     * Must be called before resumeDownload, since it sets the URL, the folder and the handler that
     * resumeDownload and the callbacks rely on.
     */
    public void startDownload(final String folder, final String in_filename, final String url) {
        this.in_url = url;
        this.in_folder = folder;
        this.handler = new Handler();
        this.isStopped = false;
        this.in_filename = in_filename;
        this.progressUpdate(0, 0);
        Thread t = new Thread(new Runnable() {
            public void run() {
                startDownloadThread(url, folder);
            }
        });
        t.start();
    }

    public void stopDownload() {
        isStopped = true;
    }

    public void resumeDownload() {
        this.isStopped = false;
        Thread t = new Thread(new Runnable() {
            public void run() {
                startDownloadThread(in_url, in_folder);
            }
        });
        t.start();
    }

    public void setListener(FDownloadListener listener) {
        this.listener = listener;
    }

    public static interface FDownloadListener {

        public void progressUpdate(long curSize, long fileSize, int percent);

        public boolean downloadStop(File file, boolean isUserStop, Error error);

        public void downloadFinished(Message msg, boolean is_successful);
    }

    /**
     * Runs on the handler thread: it asks the listener whether to retry, then counts the error
     * code. For example, the same IOException code on successive runs with no progress between
     * them gives countError 1, 2 and so on. Runs 1 to 9 resume, and the tenth ends with
     * downloadFinished(msg, false). A stop without error has code 0, which resets the count to 1.
     */
    protected void downloadStop(final File outputFile, final boolean isUserStop, final Error error) {
        handler.post(new Runnable() {
            public void run() {
                boolean resume = listener.downloadStop(outputFile, isUserStop, error);
                addErrorCode(error.code);
                if (resume) {
                    if (countError < maxCountErrorToStop) {
                        resumeDownload();
                    } else {
                        listener.downloadFinished(msg, false);
                    }
                } else {
                    listener.downloadFinished(msg, false);
                }
            }
        });
    }

    protected void downloadFinish(final boolean is_successful) {
        handler.post(new Runnable() {
            public void run() {
                listener.downloadFinished(msg, is_successful);
            }
        });
    }

    protected void progressUpdate(final long progress, final long size) {

        handler.post(new Runnable() {
            public void run() {
                int percent = 0;
                if (size != 0) {
                    // Integer division happens before rounding: 1536 of 4096 bytes gives
                    // 153600/4096 = 37. A size of 0, as in the initial call, leaves the percent at
                    // 0.
                    percent = Math.round((progress * 100) / (size));
                }
                // Only changes in percent reach the listener, so many 1024-byte steps report
                // nothing.
                if (prevPercent != percent) {
                    prevPercent = percent;
                    listener.progressUpdate(progress, size, percent);
                }
                // Any progress event resets the error run, so retries count only across
                // consecutive runs that made no progress.
                addErrorCode(0);
            }
        });
    }

    /**
     * Error codes start at 2. The no-argument constructor gives code 0 with is_error false, which
     * marks a stop that was not a failure.
     */
    public static class Error {
        public boolean is_error = false;
        public static int MalformedURLException = 2;
        public static int FileNotFoundException = 3;
        public static int IOException = 4;
        public static int ErrorInvalidResponseCode = 5;
        public static int NumberFormatException = 6;
        public static int Exception = 7;

        public int code = 0;
        public String error = "";

        public Error() {

        }

        public Error(int code, String error) {
            this.code = code;
            this.error = error;
            this.is_error = true;
        }

    }

    /**
     * A repeated nonzero code increments countError. Any other code, including 0, starts a new run
     * at 1.
     */
    private void addErrorCode(int code) {
        if (code == lastErrorCode && code != 0) {
            countError++;
        } else {
            lastErrorCode = code;
            countError = 1;
        }
    }

    private void startDownloadThread(String inputURL, String outputPath) {
        // outputPath is the target folder; it is created with its parents if missing.
        File file = new File(outputPath);
        if (!file.exists()) {
            file.mkdirs();
        }

        BufferedInputStream in = null;
        RandomAccessFile raf = null;

        try {
            URL url = new URL(inputURL);

            long existLenght = 0;

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            if (outputFile == null) {
                // The name is chosen once through getFileName; later attempts reuse the same file.
                outputFile = new File(outputPath + "/" + getFileName(connection));
            }

            // continue a partial download from the end of the existing file
            if (outputFile.exists()) {
                connection.setAllowUserInteraction(true);
                // Example: with 500 bytes on disk the request asks for "bytes=500-".
                connection.setRequestProperty("Range", "bytes=" + outputFile.length() + "-");
            }

            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            connection.connect();

            // Any non-2xx status is reported as a failed stop with code 5, which the listener may
            // turn into a retry.
            if (connection.getResponseCode() / 100 != 2) {
                downloadStop(outputFile, false, new Error(Error.ErrorInvalidResponseCode, "Invalid response code!"));
            } else {
                String connectionField = connection.getHeaderField("content-range");
                if (connectionField != null) {
                    // Takes the start offset from Content-Range. After skipping the first six
                    // characters, the text up to the first '-' is parsed: "bytes 500-999/1000"
                    // gives 500. A non-numeric value lands in the NumberFormatException handler.
                    String[] connectionRanges = connectionField.substring("bytes=".length()).split("-");
                    existLenght = Long.valueOf(connectionRanges[0]);
                }

                // A reply without Content-Range is treated as a full response, so a partial file
                // is deleted and writing starts again at offset 0.
                if (connectionField == null && outputFile.exists())
                    outputFile.delete();

                // -1 if the server did not report the length; read as a long, so over 2 GB too
                String contentLength = connection.getHeaderField("content-length");
                // The expected total is the body length plus the resume offset. For example, a
                // content-length of 500 after offset 500 gives 1000.
                long fileLength = (contentLength != null ? Long.parseLong(contentLength) : -1) + existLenght;

                in = new BufferedInputStream(connection.getInputStream());
                raf = new RandomAccessFile(outputFile, "rw");
                // Writing starts at the offset the server reported, overwriting any bytes already
                // in the file from there on.
                raf.seek(existLenght);

                int len = 1;
                byte buffer[] = new byte[buffSize];
                // Each chunk is written, then curFileSize and a progress event follow. The loop
                // ends at end of stream, at the expected total, or when isStopped is set.
                while ((len = in.read(buffer, 0, buffSize)) != -1 && existLenght != fileLength && !isStopped) {
                    existLenght += len;
                    raf.write(buffer, 0, len);
                    curFileSize = existLenght;
                    progressUpdate(existLenght, fileLength);
                }

                // An exact match with the expected length, or the end of a body of unknown length,
                // counts as finished. Anything short is reported as a stop without error.
                if (existLenght == fileLength || (contentLength == null && len == -1)) {
                    downloadFinish(true);
                } else {
                    downloadStop(outputFile, true, new Error());
                }
            }
        } catch (NumberFormatException e) {
            // Every exception becomes a stop carrying its own code and message. The finally block
            // closes the file and the stream and ignores close failures.
            downloadStop(outputFile, false, new Error(Error.NumberFormatException, e.getMessage()));
        } catch (MalformedURLException e) {
            downloadStop(outputFile, false, new Error(Error.MalformedURLException, e.getMessage()));
        } catch (FileNotFoundException e) {
            downloadStop(outputFile, false, new Error(Error.FileNotFoundException, e.getMessage()));
        } catch (IOException e) {
            downloadStop(outputFile, false, new Error(Error.IOException, e.getMessage()));
        } catch (Exception e) {
            downloadStop(outputFile, false, new Error(Error.Exception, e.getMessage()));
        } finally {
            if (raf != null)
                try {
                    raf.close();
                } catch (IOException e) {
                }

            if (in != null)
                try {
                    in.close();
                } catch (IOException e) {
                }
        }
    }

    /**
     * Name precedence: the caller's name comes first. Next is the text after the first '=' of
     * Content-Disposition, with quotes removed and any path dropped, so 'filename="a/b.pdf"' gives
     * b.pdf. Otherwise the name is the current milliseconds plus ".pdf".
     */
    private String getFileName(HttpURLConnection conn) {
        if (in_filename != null) {
            return in_filename;
        }
        String contentDisposition = conn.getHeaderField("Content-Disposition");
        if (contentDisposition != null && contentDisposition.indexOf("=") != -1) {
            String fileName = contentDisposition.substring(contentDisposition.indexOf("=") + 1).replace("\"", "");
            return new File(fileName).getName();
        }
        return System.currentTimeMillis() + "." + fileExtension;
    }
}
