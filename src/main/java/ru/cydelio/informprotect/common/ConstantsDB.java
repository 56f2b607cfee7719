/*
 * Name of the bundled SQLite database and the table and column names of its books and bookmarks
 * tables, used to build queries such as those in App.getDatabase.
 */
package ru.cydelio.informprotect.common;

public class ConstantsDB {

    public static final String db_name = "informprotect_bd.sqlite";

    // менять с каждым изменением
    public static final int db_version = 2;

    public static final String BOOKS_TABLE = "books";
    /**
     * The row id column uses the Android cursor convention name _id.
     */
    public static final String BOOKS_id = "_id";
    public static final String BOOKS_ext_id = "ext_id";
    public static final String BOOKS_login = "login";
    public static final String BOOKS_name = "name";
    public static final String BOOKS_course_code = "course_code";
    public static final String BOOKS_size = "size";
    public static final String BOOKS_isDel = "is_del";
    public static final String BOOKS_key = "key";
    public static final String BOOKS_position = "position";
    /**
     * App.getDatabase adds this column with default 0 when an older database file lacks it.
     */
    public static final String BOOKS_isVideo = "is_video";

    public static final String BOOKMARKS_TABLE = "bookmarks";
    public static final String BOOKMARKS_id = "_id";
    public static final String BOOKMARKS_book_id = "book_id";
    public static final String BOOKMARKS_position = "position";
    public static final String BOOKMARKS_name = "name";
}
