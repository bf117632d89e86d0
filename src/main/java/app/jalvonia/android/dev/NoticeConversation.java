/*
 * Describes a conversation for notifications, with a title, a history start value and a map from
 * member key to display name, and turns one message into a NotificationPreview. toPreview chooses
 * a display name for the sender, checks whether the content mentions the recipient's display name,
 * and builds the localized body line to match.
 */
package app.jalvonia.android.dev;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public final class NoticeConversation {
    public final String title;
    public final String historyStart;
    public final Map<String, String> members;

    public NoticeConversation(String title, String historyStart, Map<String, String> members) {
        Intrinsics.checkNotNullParameter(members, "members");
        this.title = title;
        this.historyStart = historyStart;
        this.members = members;
    }

    /**
     * Bit 1 of mask keeps the existing title instead of the argument, and bit 4 keeps the existing
     * members; without bit 4 the copy gets an empty map, and historyStart is always carried over.
     * Example: mask 5 copies unchanged, mask 4 replaces only the title.
     */
    public static NoticeConversation copy(NoticeConversation noticeConversation, String title, int mask) {
        if ((mask & 1) != 0) {
            title = noticeConversation.title;
        }
        String historyStart = noticeConversation.historyStart;
        Map members = (mask & 4) != 0 ? noticeConversation.members : MapsKt.emptyMap();
        noticeConversation.getClass();
        Intrinsics.checkNotNullParameter(members, "members");
        return new NoticeConversation(title, historyStart, members);
    }

    /**
     * The name comes from senderName if anything is left after truncate, else from the members
     * entry for sender, capped at 40 characters. A mention counts only when the content has @ plus
     * the recipient's exact name, preceded by start or a character other than a letter, digit,
     * underscore or @, and followed by whitespace or end.
     */
    public final NotificationPreview toPreview(String sender, String recipient, String body, String content, String senderName) {
        Intrinsics.checkNotNullParameter(sender, "sender");
        boolean z = false;
        String truncate = NoticeText.truncate(40, senderName);
        if (truncate == null) {
            truncate = NoticeText.truncate(40, this.members.get(sender));
        }
        String recipientName = this.members.get(recipient);
        if (recipientName != null && content != null) {
            StringBuilder sb = new StringBuilder();
            // Quoting makes regex characters inside a display name match literally.
            String quote = Pattern.quote(recipientName);
            Intrinsics.checkNotNullExpressionValue(quote, "quote(...)");
            sb.append("(?:^|[^A-Za-z0-9_@])@");
            sb.append(quote);
            sb.append("(?=\\s|$)");
            String mentionPattern = sb.toString();
            Intrinsics.checkNotNullParameter(mentionPattern, "pattern");
            Pattern compile = Pattern.compile(mentionPattern);
            Intrinsics.checkNotNullExpressionValue(compile, "compile(...)");
            if (compile.matcher(content).find()) {
                // A mention only counts when the recipient's name is unique among the members.
                Collection<String> names = this.members.values();
                int count;
                if (names != null && names.isEmpty()) {
                    count = 0;
                } else {
                    Iterator<String> iterator = names.iterator();
                    count = 0;
                    while (iterator.hasNext()) {
                        if (Intrinsics.areEqual(iterator.next(), recipientName) && ++count < 0) {
                            throw new ArithmeticException("Count overflow has happened.");
                        }
                    }
                }
                if (count == 1) {
                    z = true;
                }
            }
        }
        // With no usable name the body is returned unchanged. A mention gives the name plus the
        // mentioned-you text, with the body after a full-width colon when present; otherwise the
        // name, a colon and the body or a generic new-message text.
        if (truncate != null) {
            if (z) {
                String suffix = body != null ? "：".concat(body) : null;
                body = truncate + "提到了你" + (suffix == null ? "" : suffix);
            } else {
                body = truncate + '：' + (body == null ? "你收到了一条新消息" : body);
            }
        }
        return new NotificationPreview(this.title, body);
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NoticeConversation)) {
            return false;
        }
        NoticeConversation noticeConversation = (NoticeConversation) obj;
        if (!Intrinsics.areEqual(this.title, noticeConversation.title)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.historyStart, noticeConversation.historyStart)) {
            return false;
        }
        return Intrinsics.areEqual(this.members, noticeConversation.members);
    }

    /**
     * title and historyStart may be null and hash as 0; members is non-null because the
     * constructor checks it.
     */
    public final int hashCode() {
        String title = this.title;
        int historyHash = 0;
        int hashCode = (title == null ? 0 : title.hashCode()) * 31;
        String historyStart = this.historyStart;
        if (historyStart != null) {
            historyHash = historyStart.hashCode();
        }
        return this.members.hashCode() + ((hashCode + historyHash) * 31);
    }

    public final String toString() {
        return "NoticeConversation(title=" + this.title + ", historyStart=" + this.historyStart + ", members=" + this.members + ")";
    }
}
