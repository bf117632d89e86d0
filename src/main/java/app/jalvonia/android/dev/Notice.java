/*
 * Immutable value for one incoming notice: its id, sender, sequence number and the preview to
 * display. equals compares all four fields and hashCode chains them with multiplier 31, so two
 * notices match only when every field matches.
 */
package app.jalvonia.android.dev;

import kotlin.jvm.internal.Intrinsics;

public final class Notice {
    public final String id;
    public final String sender;
    public final long seq;
    public final NotificationPreview preview;

    public Notice(String id, String sender, long seq, NotificationPreview preview) {
        this.id = id;
        this.sender = sender;
        this.seq = seq;
        this.preview = preview;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Notice)) {
            return false;
        }
        Notice notice = (Notice) obj;
        if (!Intrinsics.areEqual(this.id, notice.id)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.sender, notice.sender)) {
            return false;
        }
        if (this.seq != notice.seq) {
            return false;
        }
        return Intrinsics.areEqual(this.preview, notice.preview);
    }

    public final int hashCode() {
        // Every field is dereferenced here, so hashing requires id, sender and preview to be
        // non-null.
        return this.preview.hashCode() + ((Long.hashCode(this.seq) + ((this.sender.hashCode() + (this.id.hashCode() * 31)) * 31)) * 31);
    }

    public final String toString() {
        return "Notice(id=" + this.id + ", sender=" + this.sender + ", seq=" + this.seq + ", preview=" + this.preview + ")";
    }
}
