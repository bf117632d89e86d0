/*
 * Predicate for cancelMatching. It matches notifications whose second argument equals the given
 * conversation and whose id is one of the handled ids; the sequence argument is ignored.
 */
package app.jalvonia.android.dev;

import java.io.Serializable;
import java.util.Set;

import kotlin.jvm.internal.Lambda;

final class RemoveFilter extends Lambda implements F1.q_2 {
    public final String conversation;
    public final Set handled;

    public RemoveFilter(String conversation, Set handled) {
        super(3);
        this.conversation = conversation;
        this.handled = handled;
    }

    @Override
    public final Object g(Object notificationId, Serializable payloadJson, Serializable value) {
        String entityId = (String) payloadJson;
        return entityId.equals(conversation) && handled.contains((String) notificationId);
    }
}
