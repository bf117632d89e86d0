/*
 * Holds the one media file that copy-media put on the system clipboard: its content URI under
 * <package>.media-clipboard, the owner, session and file it belongs to, a read-only descriptor of
 * its decrypted copy, its name and type, and when it expires (elapsedRealtime). INSTANCE is also
 * the lock for current; AttachmentCache takes its own lock before this one, never the other way.
 * MediaClipboardProvider serves the entry to paste targets.
 */
package app.jalvonia.android.dev;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

public final class MediaClipboard {
    public static final MediaClipboard INSTANCE = new MediaClipboard();
    /** The entry on the clipboard, or null; read and replaced only while holding INSTANCE. */
    public static Entry current;

    private MediaClipboard() {
    }

    /** Drops the current entry and closes its descriptor when it is the one published as uri. */
    public synchronized void release(Uri uri) {
        Entry entry = current;
        if (entry == null || !entry.uri.equals(uri)) {
            return;
        }
        current = null;
        try {
            entry.fd.close();
        } catch (IOException ignored) {
            // already unusable
        }
    }

    public static final class Entry {
        public final Uri uri;
        public final String owner;
        public final String sid;
        public final String fid;
        public final ParcelFileDescriptor fd;
        public final String name;
        public final String mime;
        public final long expiresAt;

        public Entry(Uri uri, String owner, String sid, String fid, ParcelFileDescriptor fd, String name, String mime, long expiresAt) {
            this.uri = uri;
            this.owner = owner;
            this.sid = sid;
            this.fid = fid;
            this.fd = fd;
            this.name = name;
            this.mime = mime;
            this.expiresAt = expiresAt;
        }
    }
}
