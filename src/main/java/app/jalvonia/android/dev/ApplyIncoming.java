/*
 * Main-thread step that applies a new set of pending requests. It shows a notification under
 * "request:" plus the key for each request that is not yet in shownRequests. It then stores the
 * full key set as shownRequests and cancels notifications that RequestFilter matches against the
 * new map.
 */
package app.jalvonia.android.dev;

import android.app.NotificationManager;

import java.util.Map;
import java.util.Set;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Lambda;

final class ApplyIncoming extends Lambda implements F1.a_2 {
    public final Map $incoming;
    public final BackgroundMessages $messages;
    public final MessageSession $session;
    public final MessagePolicy $policy;

    public ApplyIncoming(Map incoming, BackgroundMessages messages, MessageSession session, MessagePolicy policy) {
        super(0);
        this.$incoming = incoming;
        this.$messages = messages;
        this.$session = session;
        this.$policy = policy;
    }

    @Override
    public final Object a() {
        MessagePolicy current = BackgroundMessages.currentPolicy;
        // A policy belonging to another account is treated as absent.
        if (current == null || !current.accountId.equals(this.$session.accountId)) {
            current = null;
        }

        // Without a usable policy nothing is shown. The keys are still recorded below, so
        // afterwards they count as already shown.
        if (current != null) {
            for (Map.Entry entry : ((Set<Map.Entry>) $incoming.entrySet())) {
                String key = (String) entry.getKey();
                NotificationPreview preview = (NotificationPreview) entry.getValue();
                if (!current.shownRequests.contains(key)) {
                    MessageNotifications.instance.postMessage($messages, key, "request:" + key, $session.accountId, null, new PreviewValue(preview));
                }
            }
        }

        // The key set, as a set, is stored on top of the current policy, or on $policy
        // when there is none.
        BackgroundMessages.currentPolicy = MessagePolicy.copy(
                current == null ? $policy : current,
                null, null, null,
                CollectionsKt.toSet($incoming.keySet()),
                null,
                47
        );

        MessageNotifications notifications = MessageNotifications.instance;
        NotificationManager manager = $messages.getNotificationManager();
        G1.i.d("access$getNotifications(...)", manager);
        // Request notifications whose key no longer appears in $incoming are selected for
        // cancellation.
        notifications.cancelMatching(manager, $session.accountId, new RequestFilter($incoming));
        return Unit.INSTANCE;
    }
}
