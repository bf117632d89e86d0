/*
 * Main-thread step for one synced batch of notices in a single conversation. A notice gets a
 * notification only if it isn't from the session user, its id isn't in handledIds and the
 * conversation isn't muted. Its sequence must also be above the read mark. Afterwards
 * latestSequences for the conversation is raised to at least the batch sequence. With no
 * currentPolicy, or one of another account, nothing happens.
 */
package app.jalvonia.android.dev;

import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Lambda;

final class NoticeBatch extends Lambda implements F1.a_2 {
    public final List notices;
    public final MessageSession session;
    public final BackgroundMessages messages;
    public final String conversation;
    public final long sequence;

    public NoticeBatch(List notices, MessageSession session, BackgroundMessages messages, String conversation, long sequence) {
        super(0);
        this.notices = notices;
        this.session = session;
        this.messages = messages;
        this.conversation = conversation;
        this.sequence = sequence;
    }

    @Override
    public final Object a() {
        MessagePolicy current = BackgroundMessages.currentPolicy;

        if (current != null && current.accountId.equals(session.accountId)) {
            for (Object item : notices) {
                Notice notice = (Notice) item;
                String sender = notice.sender;
                String noticeId = notice.id;
                long seq = notice.seq;

                // handledIds holds ids that were deleted or recalled while this sync ran, so those
                // notices stay silent.
                if (!sender.equals(session.userId) &&
                        !messages.handledIds.contains(noticeId) &&
                        !current.mutedConversations.contains(conversation)) {

                    Long known = (Long) current.readSequences.get(conversation);
                    long existingSequence = known != null ? known : 0L;

                    // A conversation without a read mark counts as 0, so every positive sequence
                    // is shown.
                    if (seq > existingSequence) {
                        MessageNotifications.instance.postMessage(messages, noticeId, conversation, session.accountId, Long.valueOf(seq), new NoticeDigest(notice));
                    }
                }
            }

            Map latest = current.latestSequences;
            Long previous = (Long) latest.get(conversation);
            // The value only grows: stored 5 with batch 8 gives 8, and stored 9 stays 9.
            Long next = Math.max(previous != null ? previous : 0L, sequence);
            BackgroundMessages.currentPolicy = MessagePolicy.copy(current, null, null, MapsKt.plus(latest, new Pair(conversation, next)), null, null, 55);
        }

        return Unit.INSTANCE;
    }
}
