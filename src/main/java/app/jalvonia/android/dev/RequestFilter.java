/*
 * Predicate for cancelMatching. It returns true only when the startsWith test on "request:" passes
 * and the value from StringsKt.removePrefix is not a key of incoming.
 */
package app.jalvonia.android.dev;

import java.io.Serializable;
import java.util.Map;

import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

final class RequestFilter extends Lambda implements F1.q_2 {
    public final Map incoming;

    public RequestFilter(Map incoming) {
        super(3);
        this.incoming = incoming;
    }

    @Override
    public final Object g(Object notificationId, Serializable payloadJson, Serializable sessionId) {
        boolean v = StringsKt.startsWith((String) payloadJson, "request:", false);
        boolean incomingContains = incoming.containsKey(StringsKt.removePrefix((String) payloadJson, "request:"));
        return v && !incomingContains;
    }
}
