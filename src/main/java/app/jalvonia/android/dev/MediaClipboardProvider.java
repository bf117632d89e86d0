/*
 * Read-only provider behind the <package>.media-clipboard authority. It serves only the current
 * MediaClipboard entry, and only while the entry has not expired and its session still belongs to
 * its owner; every other URI is not found. Readers get a descriptor of their own, opened again from
 * the entry's descriptor, so parallel readers do not share a file offset. Paste targets reach it
 * through the read grant the clipboard gives them (the provider is not exported).
 */
package app.jalvonia.android.dev;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class MediaClipboardProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    /** The current entry when it is the one published as uri and still valid, else null. */
    private static MediaClipboard.Entry entryFor(Uri uri) {
        MediaClipboard clipboard = MediaClipboard.INSTANCE;
        synchronized (clipboard) {
            MediaClipboard.Entry entry = MediaClipboard.current;
            if (entry == null || !entry.uri.equals(uri)) {
                return null;
            }
            if (SystemClock.elapsedRealtime() >= entry.expiresAt || !NativeSession.isSessionOwnedBy(entry.owner, entry.sid)) {
                clipboard.release(uri);
                return null;
            }
            return entry;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!"r".equals(mode)) {
            throw new FileNotFoundException("read-only");
        }
        MediaClipboard clipboard = MediaClipboard.INSTANCE;
        synchronized (clipboard) {
            MediaClipboard.Entry entry = entryFor(uri);
            if (entry == null) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File("/proc/self/fd/" + entry.fd.getFd()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Override
    public String getType(Uri uri) {
        MediaClipboard.Entry entry = entryFor(uri);
        return entry != null ? entry.mime : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MediaClipboard.Entry entry = entryFor(uri);
        if (entry == null) {
            return null;
        }
        String[] columns = projection != null ? projection : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) {
                row[i] = entry.name;
            } else if (OpenableColumns.SIZE.equals(columns[i])) {
                row[i] = entry.fd.getStatSize();
            }
        }
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }
}
