/*
 * Immutable title and body shown in a notification, both nullable. equals compares both fields,
 * and hashCode uses the same 31-based scheme as NoticePayload.
 */
package app.jalvonia.android.dev;

import kotlin.jvm.internal.Intrinsics;

public final class NotificationPreview {
    public final String title;
    public final String body;

    public NotificationPreview(String title, String body) {
        this.title = title;
        this.body = body;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NotificationPreview)) {
            return false;
        }
        NotificationPreview notificationPreview = (NotificationPreview) obj;
        if (!Intrinsics.areEqual(this.title, notificationPreview.title)) {
            return false;
        }
        return Intrinsics.areEqual(this.body, notificationPreview.body);
    }

    /**
     * Example: a null title and body "a" hash to 0 * 31 + 97 = 97.
     */
    public final int hashCode() {
        String title = this.title;
        int bodyHash = 0;
        int hashCode = (title == null ? 0 : title.hashCode()) * 31;
        String body = this.body;
        if (body != null) {
            bodyHash = body.hashCode();
        }
        return hashCode + bodyHash;
    }

    public final String toString() {
        return "NotificationPreview(title=" + this.title + ", body=" + this.body + ")";
    }
}
