/*
 * Shared constants: timings in milliseconds, the preference keys and preference file name used by
 * App, a broadcast action for download progress, and the server base address with its endpoint
 * path suffixes.
 */
package ru.cydelio.informprotect.common;

public class Constants {

    /**
     * Not final, unlike the other timings, so it can be changed while the app runs.
     */
    public static long anim_hide_duration = 500;

    public static final int TIME_SPLASH = 2500;
    public static final int TIMEOUT_FULLSCREEN = 3000;

    /**
     * Keys inside the preferences file that AUTH names; App.getMySharedPreferences opens that file
     * in private mode.
     */
    public static final String CLEAR_CACHE_TIME = "clear_cache";
    public static final String PATH = "path";
    public static final String BOOK = "book";
    public static final String LOGIN = "login";
    public static final String PASS = "pass";
    public static final String SAVE_ME = "save_me";
    public static final String AUTH = "auth";

    public static final String BROADCAST_DOWNLOAD_PROGRESS = "ru.cydelio.informprotect.DOWNLOADPROGRESS";

    public static final int TIMEOUT_MILLISEC = 15000;
    /**
     * Taken from the informprotect.server system property when it is set, otherwise from a fixed
     * default that ends in a slash, like each endpoint suffix below.
     */
    public static final String SERVER_NAME = System.getProperty("informprotect.server", "http://203.0.113.10:8888/");
    public static final String AUTHENTIFICATION = "auth/";
    public static final String GET_ALL_BOOKS = "get_all_books/";
    public static final String GET_BOOK_KEY = "get_book_key/";
    public static final String GET_BOOK_LINK = "get_book_link/";
    public static final String GET_DEL_BOOK = "del_book/";
    public static final String ENC_BOOKS = "enc_books/";
    public static final String SESSION = "session";
    public static final String WRONG_CODE = "wrong_code";
    public static final String AUTO_BRIGHT = "auto_bright";
    public static final String BRIGTH = "bright";
}
