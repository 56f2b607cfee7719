/*
 * Plain data holders passed between screens and the download code. Book can travel in a Parcel.
 * writeToParcel and the private Parcel constructor must keep the same field order, because the
 * values are read back by position. Bookmark builds on SimpleItem. DownBook pairs a book id with
 * its running DownloadFile for the download list kept in App.
 */
package ru.cydelio.informprotect;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

import ru.cydelio.informprotect.utils.DownloadFile;

public class DataHolders {

    public static class Book implements Parcelable {

        /**
         * Download states of a book file; fileSize below has meaning only in the not-full state.
         */
        public static final int FileStateNone = 0;
        public static final int FileStateFull = 1;
        public static final int FileStateNotFull = 2;
        public static final int FileStateDownloadNow = 3;

        public int id = 0;
        public int ext_id = 0;
        public String name = "";
        public String cources_code = "";
        public String url = "";
        public String key = "";
        public File file = null;
        public long size = 0;
        public long fileSize = 0; // размер уже скачанного файла, если FileState == FileStateNotFull
        public int position = 0;
        public boolean isDel = false;
        public String login = "";
        public Boolean isVideoBook = false;

        /**
         * Leaves url, key, login, fileSize and isDel at their defaults; callers set those fields
         * directly.
         */
        public Book(int id, int ext_id, Boolean isvideo, File file, String name, String cources_code,
                    long size, int position) {
            this.id = id;
            this.ext_id = ext_id;
            this.file = file;
            this.name = name;
            this.cources_code = cources_code;
            this.size = size;
            this.position = position;
            this.isVideoBook = isvideo;
        }

        public Book() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.id);
            dest.writeInt(this.ext_id);
            // isVideoBook must not be null here because it is unboxed; it is written as a single
            // byte, 1 or 0. file and isDel are never written, so a Book read back from a Parcel
            // has a null file and isDel false.
            dest.writeByte((byte) (isVideoBook ? 1 : 0));
            dest.writeString(this.name);
            dest.writeString(this.cources_code);
            dest.writeString(this.url);
            dest.writeString(this.key);
            dest.writeLong(this.size);
            dest.writeLong(this.fileSize);
            dest.writeInt(this.position);
            dest.writeString(this.login);
        }

        /**
         * Reads the fields in exactly the write order: id, ext_id, video byte, name, course code,
         * url, key, size, fileSize, position, login. Only a byte of 1 gives true.
         */
        private Book(Parcel in) {
            this.id = in.readInt();
            this.ext_id = in.readInt();
            this.isVideoBook = in.readByte() == 1;
            this.name = in.readString();
            this.cources_code = in.readString();
            this.url = in.readString();
            this.key = in.readString();
            this.size = in.readLong();
            this.fileSize = in.readLong();
            this.position = in.readInt();
            this.login = in.readString();
        }

        /**
         * Parcelable needs this factory so the platform can rebuild Book objects and arrays from a
         * Parcel.
         */
        public static final Parcelable.Creator<Book> CREATOR = new Parcelable.Creator<Book>() {
            public Book createFromParcel(Parcel source) {
                return new Book(source);
            }

            public Book[] newArray(int size) {
                return new Book[size];
            }
        };
    }

    public static class SimpleItem {
        public int id = 0;
        public String name = "";

        public SimpleItem(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public static class Bookmark extends SimpleItem {
        public int id = 0;
        public int book_id = 0;
        public int position = 0;
        public String name = "";

        /**
         * id and name go both to SimpleItem and to this class's own fields of the same names, so
         * the two copies start with equal values.
         */
        public Bookmark(int id, int book_id, int position, String name) {
            super(id, name);
            this.id = id;
            this.book_id = book_id;
            this.position = position;
            this.name = name;
        }
    }

    public static class Errors {
        public boolean isError = false;
        public String ErrorText = "";
        public boolean isToast = true;
    }

    /**
     * The fields are package-private so App, in the same package, can read book_id and dFile
     * directly.
     */
    public static class DownBook {
        int book_id = 0;
        DownloadFile dFile = null;

        public DownBook(int book_id, DownloadFile dFile) {
            this.book_id = book_id;
            this.dFile = dFile;
        }
    }
}
