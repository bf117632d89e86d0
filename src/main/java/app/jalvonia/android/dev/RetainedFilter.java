/*
 * Predicate for cancelMatching after read marks change. It returns false for request
 * notifications. Other notifications match when their conversation is missing from incoming or is
 * muted. For a present, unmuted conversation, they match only when their sequence is at or below
 * seenMap's mark. Example: mark 10, sequence 9 matches; sequence 12 or null does not.
 */
package app.jalvonia.android.dev;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

final class RetainedFilter extends Lambda implements Function3 {
    public final Map incoming;
    public final Set muted;
    public final LinkedHashMap seenMap;

    public RetainedFilter(Map incoming, Set muted, LinkedHashMap seenMap) {
        super(3);
        this.incoming = incoming;
        this.muted = muted;
        this.seenMap = seenMap;
    }

    @Override
    public final Object invoke(Object tag, Object conversation, Object seq) {
        String conversationId = (String) conversation;
        Long seen = (Long) seq;
        boolean retained = false;
        if (!StringsKt.startsWith(conversationId, "request:", false)) {
            if (incoming.containsKey(conversationId) && !muted.contains(conversationId)) {
                if (seen != null) {
                    long sequence = seen;
                    Long l = (Long) seenMap.get(conversationId);
                    // A conversation missing from seenMap counts as mark 0, so only sequences at
                    // or below 0 match.
                    if (sequence <= (l != null ? l.longValue() : 0L)) {
                        retained = true;
                    }
                }
            } else {
                retained = true;
            }
        }
        return retained;
    }
}
