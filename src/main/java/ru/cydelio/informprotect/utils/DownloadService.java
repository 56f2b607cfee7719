/*
 * Started service that downloads one book per start request on a background HandlerThread and
 * reports progress and completion as broadcasts limited to this package. onStartCommand forwards
 * the intent extras and the start id in a Message. ServiceHandler reads the book, skips books the
 * App already lists as downloading, registers a new DownloadFile with App and starts it.
 * BookDownloadListener turns DownloadFile callbacks into broadcasts and decides retries. On finish
 * it removes the book from App and calls stopSelf with the start id carried in the Message.
 */
package ru.cydelio.informprotect.utils;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

import ru.cydelio.informprotect.App;
import ru.cydelio.informprotect.DataHolders;
import ru.cydelio.informprotect.R;
import ru.cydelio.informprotect.common.Constants;

public class DownloadService extends Service {
    private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;

    @Override
    public void onCreate() {
        // handleMessage runs on this looper thread. Because DownloadFile creates its Handler in
        // startDownload, all listener callbacks run here too; the byte transfer itself runs on
        // DownloadFile's own threads.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients reach the service only through start intents and
        // broadcasts.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Message msg = mServiceHandler.obtainMessage();
        // Kept so that downloadFinished, or an ignored repeat, can call stopSelf with this start id.
        msg.arg1 = startId;
        // The extras must hold a Constants.BOOK Parcelable. START_NOT_STICKY means no restart after the
        // process is killed.
        msg.setData(intent.getExtras());
        mServiceHandler.sendMessage(msg);
        return START_NOT_STICKY;
    }

    /**
     * Progress broadcast, limited to this app's package by setPackage. It carries bookid, the
     * progress percent, curSize and isstop=false.
     */
    public void broadcastProgress(int bookid, int progress, long curSize) {
        Intent intent = new Intent();
        intent.setAction(Constants.BROADCAST_DOWNLOAD_PROGRESS);
        intent.setPackage(getApplication().getPackageName());
        intent.putExtra("bookid", bookid);
        intent.putExtra("progress", progress);
        intent.putExtra("isstop", false);
        intent.putExtra("curSize", curSize);
        sendBroadcast(intent);
    }

    /**
     * End-of-download broadcast on the same action. Receivers tell it apart by isstop=true and
     * read the result from "successfull".
     */
    public void broadcastStopDownload(int bookid, boolean isOk) {
        Intent intent = new Intent();
        intent.setAction(Constants.BROADCAST_DOWNLOAD_PROGRESS);
        intent.setPackage(getApplication().getPackageName());
        intent.putExtra("bookid", bookid);
        intent.putExtra("isstop", true);
        intent.putExtra("successfull", isOk);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        Toast.makeText(this, "service done", Toast.LENGTH_SHORT).show();
    }

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {


            Bundle b = msg.getData();
            DataHolders.Book book = b.getParcelable(Constants.BOOK);

            App globals = (App) getApplication();
            // A repeat request for a book that is already downloading is ignored and stops itself.
            if (!globals.isBookDownloadingNow(book.id)) {

                DownloadFile df = new DownloadFile(msg);
                DownloadFile.FDownloadListener fDownloadListener = new BookDownloadListener(book, globals);
                df.setListener(fDownloadListener);
                // The book is registered before its download starts, so a repeated request for the
                // same id, handled later on this same thread, is caught by the check above.
                globals.addBookToDownloading(new DataHolders.DownBook(book.id, df));

                df.startDownload(Utils.getPathToLocalFileFolder(getBaseContext(), book),
                        Utils.getFileNameToBookExtId(book.ext_id, book.isVideoBook),
                        book.url);
            } else {
                stopSelf(msg.arg1);
            }
        }

        class BookDownloadListener implements DownloadFile.FDownloadListener {

            private final DataHolders.Book book;
            private final App globals;

            BookDownloadListener(DataHolders.Book book, App globals) {
                this.book = book;
                this.globals = globals;
            }

            @Override
            public void progressUpdate(long curSize, long fileSize, int percent) {
                broadcastProgress(book.id, percent, curSize);
                Log.d("progressUpdate", "progress=" + curSize + " size=" + fileSize + " " + percent + "% book.id=" + book.id + " " + book.name);
            }

            @Override
            public boolean downloadStop(File file, boolean isUserStop, DownloadFile.Error error) {
                if (file != null && file.exists()) {
                    Log.e("downloadStop", file.getAbsolutePath() + " ERROR: " + error.error + " code: " + error.code);
                }
                // retry on errors, except a missing file or a bad URL
                if (!error.is_error || error.code == DownloadFile.Error.FileNotFoundException || error.code == DownloadFile.Error.MalformedURLException) {
                    // A stop that is not retried removes the book here. DownloadFile then calls
                    // downloadFinished, which removes it again and broadcasts the failure.
                    globals.delBookFromDownloading(book.id);
                    return false;
                }
                return true;
            }

            @Override
            public void downloadFinished(Message msg, boolean is_successful) {
                // Runs after a success, a user stop, an error that is not retried and exhausted
                // retries alike, so in each case the entry is cleared and a stop broadcast is
                // sent.
                globals.delBookFromDownloading(book.id);
                broadcastStopDownload(book.id, is_successful);
                if (is_successful) {
                    Toast.makeText(getBaseContext(), book.name + " " + getResources().getString(R.string.DOWNLOADED_OK), Toast.LENGTH_SHORT).show();
                }
                // stopSelf with a start id stops the service only if no later start request has
                // arrived.
                stopSelf(msg.arg1);
            }
        }

    }
}
