/*
 * Predicate for cancelMatching. It returns true only when the N1.k_2.E test on "request:" passes
 * and the value from N1.c_2.Q is not a key of incoming.
 */
package app.jalvonia.android.dev;

import java.io.Serializable;
import java.util.Map;

import kotlin.jvm.internal.Lambda;

final class RequestFilter extends Lambda implements F1.q_2 {
    public final Map incoming;

    public RequestFilter(Map incoming) {
        super(3);
        this.incoming = incoming;
    }

    @Override
    public final Object g(Object notificationId, Serializable payloadJson, Serializable sessionId) {
        boolean v = N1.k_2.E((String) payloadJson, "request:", false);
        boolean incomingContains = incoming.containsKey(N1.c_2.Q((String) payloadJson, "request:"));
        return v && !incomingContains;
    }
}
