package br.com.velnemex.beberagua.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/**
 * The app's SQLite database, water_amount.db: the water amounts registered, and the file that the
 * Drive backup uploads and the restore replaces.
 */
public class SugarDB extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "water_amount.db";
    public static final String TABLE_WATER_AMOUNT = "water_amount";
    private static final int DATABASE_VERSION = 1;

    private final Context context;

    public SugarDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        // A rollback journal keeps every committed row in the database file itself.
        setWriteAheadLoggingEnabled(false);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_WATER_AMOUNT + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "amount INTEGER NOT NULL, registered_at INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public OutputStream backup() {
        return getDBFile();
    }

    /**
     * The database file's bytes as they are now.
     */
    public OutputStream getDBFile() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(closedFile())) {
            copy(in, bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes;
    }

    /**
     * Replaces the database file with the stream's bytes; the next open reads the restored rows.
     */
    public void setDBFile(InputStream dbFile) {
        try (InputStream in = dbFile; OutputStream out = new FileOutputStream(closedFile())) {
            copy(in, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The database file, created with its schema if there is none yet, with this helper closed.
     */
    private File closedFile() {
        getReadableDatabase();
        close();
        return context.getDatabasePath(DATABASE_NAME);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
