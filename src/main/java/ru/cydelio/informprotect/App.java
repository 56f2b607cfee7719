/*
 * Application subclass that holds state for the whole process: a lazily opened shared SQLite
 * database, login data restored from private preferences, the app typefaces, a text cache purged
 * every three days, and the list of book downloads in progress. onCreate must run before
 * getDatabase, because it sets sContext, which the open helper needs. It also fills the static
 * typefaces. Only the login, password and save-me flag are written to preferences; the session
 * stays in memory and is lost with the process.
 */
package ru.cydelio.informprotect;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;

import by.idev.android.ownsqlitedb.dbhelper.ExternalDbOpenHelper;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

import ru.cydelio.informprotect.DataHolders.DownBook;
import ru.cydelio.informprotect.common.Constants;
import ru.cydelio.informprotect.common.ConstantsDB;
import ru.cydelio.informprotect.utils.LVT_FileCache;
import ru.cydelio.informprotect.utils.LVT_MemoryCache;

public final class App extends Application {

    // шрифты
    public static Typeface black, bold, light, medium, regular;

    // кэш текстовых данных
    private LVT_FileCache textFileCache = null;
    private LVT_MemoryCache textMemoryCache = new LVT_MemoryCache();

    // данные для авторизации
    private String login = "";
    private String pass = "";
    private String session = "";
    private boolean isAuth = false;
    private boolean isSaveMe = false;

    private static SQLiteDatabase database;

    /**
     * Opens the database on first use, or again after it was closed, and otherwise returns the
     * same static instance. Each open also checks that the books table has the is_video column and
     * adds it as INTEGER DEFAULT 0 if it is missing, so older rows read as not video.
     */
    public static SQLiteDatabase getDatabase() {
        if (database == null || !database.isOpen()) {
            ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(sContext,
                    ConstantsDB.db_name);
            database = dbOpenHelper.openDataBase();

            // A LIMIT 0,1 query is enough here: the cursor knows its column names even when the
            // table is empty, and getColumnIndex returns -1 for a missing column.
            Cursor
            cursor = database.rawQuery
                    ("SELECT * FROM " + ConstantsDB.BOOKS_TABLE + " LIMIT 0,1", null);
            int isVideoIndex = cursor.getColumnIndex(ConstantsDB.BOOKS_isVideo);
            if (isVideoIndex < 0) {
                String query = "ALTER TABLE " + ConstantsDB.BOOKS_TABLE + " ADD COLUMN "
                        + ConstantsDB.BOOKS_isVideo + " INTEGER DEFAULT 0";
                database.execSQL(query);
            }
            cursor.close();
        }
        return database;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics());

        sContext = getApplicationContext();

        // When the save-me flag is stored, the saved login and password are loaded and the user
        // counts as authenticated without signing in again; otherwise both stay empty.
        isSaveMe = getMySharedPreferences().getBoolean(Constants.SAVE_ME, false);
        if (isSaveMe) {
            isAuth = true;
            login = getMySharedPreferences().getString(Constants.LOGIN, "");
            pass = getMySharedPreferences().getString(Constants.PASS, "");
        }

        black = Typeface.createFromAsset(getAssets(), "fonts/DINPro-Black.otf");
        bold = Typeface.createFromAsset(getAssets(), "fonts/DINPro-Bold.otf");
        light = Typeface.createFromAsset(getAssets(), "fonts/DINPro-Light.otf");
        medium = Typeface.createFromAsset(getAssets(), "fonts/DINPro-Medium.otf");
        regular = Typeface.createFromAsset(getAssets(), "fonts/DINPro-Regular.otf");

        // Чистим кэш
        long cur = System.currentTimeMillis();
        long lastClearTime = getMySharedPreferences().getLong(Constants.CLEAR_CACHE_TIME, 0);
        long delta = cur - lastClearTime;
        // The limit is 1000*60*60*24*3 = 259,200,000 ms, which still fits in an int. With no
        // stored time the default 0 makes delta the full epoch time, so the first launch always
        // clears the cache and records the time.
        if (delta > 1000 * 60 * 60 * 24 * 3 /*3 days*/) {
            if (textFileCache == null) initializeFileCache();
            textFileCache.clearAll();
            SharedPreferences.Editor prefs = getMySharedPreferences().edit();
            prefs.putLong(Constants.CLEAR_CACHE_TIME, cur);
            prefs.commit();
        }
    }

    /**
     * Clears only the stored preferences and the auth flag; the login and password fields in
     * memory keep their values.
     */
    public void removeAuthData() {
        SharedPreferences.Editor prefs = getMySharedPreferences().edit();
        prefs.remove(Constants.LOGIN);
        prefs.remove(Constants.PASS);
        prefs.remove(Constants.SAVE_ME);
        prefs.commit();

        this.isAuth = false;
    }

    /**
     * Stores the current isSaveMe value with the credentials, so setSaveMe must be called first
     * for the user's choice to be kept.
     */
    public void saveAuthData(String login, String password) {
        this.login = login;
        this.pass = password;

        SharedPreferences.Editor prefs = getMySharedPreferences().edit();
        prefs.putString(Constants.LOGIN, login);
        prefs.putString(Constants.PASS, password);
        prefs.putBoolean(Constants.SAVE_ME, isSaveMe);
        prefs.commit();
    }

    public SharedPreferences getMySharedPreferences() {
        return getSharedPreferences(Constants.AUTH, Context.MODE_PRIVATE);
    }

    /**
     * Returns null until initializeFileCache has run, either directly or through the periodic
     * clear in onCreate.
     */
    public LVT_FileCache getTextFileCache() {
        return textFileCache;
    }

    public void initializeFileCache() {
        textFileCache = new LVT_FileCache(getCacheDir());
    }

    public LVT_MemoryCache getTextMemoryCache() {
        return textMemoryCache;
    }

    public String getUserLogin() {
        return login;
    }

    public String getUserPass() {
        return pass;
    }

    public String getSession() {
        return session;
    }

    public void setUserSession(String session) {
        this.session = session;
    }

    public boolean isAuth() {
        return isAuth;
    }

    public void setAuth(boolean auth) {
        isAuth = auth;
    }

    public boolean isSaveMe() {
        return isSaveMe;
    }

    public void setSaveMe(boolean saveMe) {
        isSaveMe = saveMe;
    }

    // функции для работы со скачиваемыми файлами
    private List<DownBook> downsBooks = new ArrayList<>();

    /**
     * Keeps at most one entry per book_id; a second request for a book already in the list is
     * ignored.
     */
    public void addBookToDownloading(DownBook db) {
        if (!isBookDownloadingNow(db.book_id)) {
            downsBooks.add(db);
        }
    }

    /**
     * Stops the first matching download and removes it. The return right after remove matters:
     * going on with the for-each over a list that has just changed would throw
     * ConcurrentModificationException.
     */
    public void delBookFromDownloading(int book_id) {
        for (DownBook db : downsBooks) {
            if (db.book_id == book_id) {
                db.dFile.stopDownload();
                downsBooks.remove(db);
                return;
            }
        }
    }

    public void delAllBooksFromDownloadint() {
        for (DownBook db : downsBooks) {
            db.dFile.stopDownload();
        }
        downsBooks.clear();
    }

    public boolean isBookDownloadingNow(int book_id) {
        for (DownBook db : downsBooks) {
            if (db.book_id == book_id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the bytes downloaded so far for a book in progress, or -1 when the book is not in
     * the list.
     */
    public long getBookDownloadReadySize(int book_id) {
        for (DownBook db : downsBooks) {
            if (db.book_id == book_id) {
                return db.dFile.getCurFileSize();
            }
        }
        return -1;
    }

    @SuppressLint("StaticFieldLeak")
    public static Context sContext;
}
