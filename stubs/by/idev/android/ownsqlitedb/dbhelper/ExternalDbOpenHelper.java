// Stand-in for by.idev's ExternalDbOpenHelper: opens a database shipped in the app's assets,
// copying it to the app's database path on first use.
package by.idev.android.ownsqlitedb.dbhelper;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ExternalDbOpenHelper {
    private final Context context;
    private final String dbName;

    public ExternalDbOpenHelper(Context context, String dbName) {
        this.context = context;
        this.dbName = dbName;
    }

    public SQLiteDatabase openDataBase() {
        File file = context.getDatabasePath(dbName);
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            try (InputStream in = context.getAssets().open(dbName);
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            } catch (IOException e) {
                file.delete();
                throw new SQLException("Cannot copy database " + dbName + " from assets", e);
            }
        }
        return SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    }
}
