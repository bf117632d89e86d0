/*
 * Main-thread step that applies a refreshed set of read marks and muted conversations. Each
 * incoming mark is raised to at least the stored one, so marks never go back: stored 9 with
 * incoming 7 stays 9. Only incoming keys survive. The result, together with $muted and $seen, goes
 * into a new policy copy, and RetainedFilter then picks notifications to cancel with the merged
 * marks. With no currentPolicy, or one of another account, nothing changes.
 */
package app.jalvonia.android.dev;

import android.app.NotificationManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Lambda;

final class ApplyRetained extends Lambda implements F1.a_2 {
    public final Map $incoming;
    public final Set $muted;
    public final Map $seen;
    public final BackgroundMessages $messages;
    public final MessageSession $session;

    public ApplyRetained(Map incoming, Set muted, Map seen, BackgroundMessages messages, MessageSession session) {
        super(0);
        this.$incoming = incoming;
        this.$muted = muted;
        this.$seen = seen;
        this.$messages = messages;
        this.$session = session;
    }

    @Override
    public final Object a() {
        MessagePolicy policy = BackgroundMessages.currentPolicy;
        if (policy != null && policy.accountId.equals($session.accountId)) {
            LinkedHashMap merged = new LinkedHashMap(MapsKt.mapCapacity($incoming.size()));
            for (Map.Entry entry : (Set<Map.Entry>) $incoming.entrySet()) {
                long value = ((Number) entry.getValue()).longValue();
                Long known = (Long) policy.readSequences.get((String) entry.getKey());
                merged.put(entry.getKey(), Math.max(known != null ? known : 0L, value));
            }

            // The merged map, not the raw $incoming, is stored, and the same map is handed to
            // RetainedFilter.
            BackgroundMessages.currentPolicy = MessagePolicy.copy(policy, $muted, merged, null, null, $seen, 25);

            MessageNotifications notifications = MessageNotifications.instance;
            NotificationManager manager = $messages.getNotificationManager();
            G1.i.d("access$getNotifications(...)", manager);
            notifications.cancelMatching(manager, $session.accountId, new RetainedFilter($incoming, $muted, merged));
        }
        return Unit.INSTANCE;
    }
}
