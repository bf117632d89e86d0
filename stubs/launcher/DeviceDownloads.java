/*
 * The device's MediaStore, for the start and the tests: the Downloads collection (content://media/<volume>/downloads,
 * rows content://media/<volume>/downloads/<id>) over an in-memory SQLite table, each row's bytes in a file of its
 * own. As on a device, relative_path is kept with a trailing slash, and a collection query leaves out pending rows
 * unless the uri asks for them (MediaStore.setIncludePending); a row's own uri always finds it.
 */
package launcher;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

public final class DeviceDownloads extends ContentProvider {
    public static final String AUTHORITY = "media";
    SQLiteDatabase db;
    /** Where the rows' bytes are; taking it away plays a volume that cannot be written. */
    public File dir;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE downloads (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, mime_type TEXT,"
            + " relative_path TEXT, is_pending INTEGER DEFAULT 0, _data TEXT)");
        try {
            dir = Files.createTempDirectory("downloads").toFile();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    /** The row selection of uri (its id for a row uri) and'ed with the caller's. */
    static String where(Uri uri, String selection) {
        boolean row = uri.getPathSegments().size() == 3;
        String own = row ? "_id=" + ContentUris.parseId(uri)
            : "1".equals(uri.getQueryParameter("includePending")) ? null : "is_pending=0";
        if (selection == null || selection.isEmpty()) {
            return own;
        }
        return own == null ? selection : own + " AND (" + selection + ")";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        String path = row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        if (path != null && !path.endsWith("/")) {
            row.put(MediaStore.MediaColumns.RELATIVE_PATH, path + "/");
        }
        long id = db.insert("downloads", null, row);
        File file = new File(dir, String.valueOf(id));
        ContentValues data = new ContentValues();
        data.put("_data", file.getPath());
        db.update("downloads", data, "_id=" + id, null);
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor cursor = db.query("downloads", new String[] {"_data"}, where(uri, null), null, null, null, null)) {
            if (!cursor.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        return db.query("downloads", projection, where(uri, selection), args, null, null, sort);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update("downloads", values, where(uri, selection), args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        try (Cursor cursor = db.query("downloads", new String[] {"_data"}, where(uri, selection), args, null, null, null)) {
            while (cursor.moveToNext()) {
                new File(cursor.getString(0)).delete();
            }
        }
        return db.delete("downloads", where(uri, selection), args);
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor cursor = db.query("downloads", new String[] {"mime_type"}, where(uri, null), null, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
