/*
 * Immutable pair of a summary and a plain-text form of a notice, both nullable. equals compares
 * both fields with null-aware checks.
 */
package app.jalvonia.android.dev;

import kotlin.jvm.internal.Intrinsics;

public final class NoticePayload {
    public final String summary;
    public final String plain;

    public NoticePayload(String summary, String plain) {
        this.summary = summary;
        this.plain = plain;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NoticePayload)) {
            return false;
        }
        NoticePayload noticePayload = (NoticePayload) obj;
        if (!Intrinsics.areEqual(this.summary, noticePayload.summary)) {
            return false;
        }
        return Intrinsics.areEqual(this.plain, noticePayload.plain);
    }

    public final int hashCode() {
        String summary = this.summary;
        int plainHash = 0;
        int hashCode = (summary == null ? 0 : summary.hashCode()) * 31;
        String plain = this.plain;
        if (plain != null) {
            plainHash = plain.hashCode();
        }
        // Example: a null summary and plain "a" give 0 * 31 + 97 = 97.
        return hashCode + plainHash;
    }

    public final String toString() {
        return "NoticePayload(summary=" + this.summary + ", plain=" + this.plain + ")";
    }
}
