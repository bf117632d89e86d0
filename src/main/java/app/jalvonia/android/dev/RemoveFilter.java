/*
 * Predicate for cancelMatching. It matches notifications whose second argument equals the given
 * conversation and whose id is one of the handled ids; the sequence argument is ignored.
 */
package app.jalvonia.android.dev;

import java.util.Set;

import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;

final class RemoveFilter extends Lambda implements Function3 {
    public final String conversation;
    public final Set handled;

    public RemoveFilter(String conversation, Set handled) {
        super(3);
        this.conversation = conversation;
        this.handled = handled;
    }

    @Override
    public final Object invoke(Object tag, Object conversationId, Object seq) {
        return conversationId.equals(conversation) && handled.contains((String) tag);
    }
}
