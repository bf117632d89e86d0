/*
 * Predicate for cancelMatching. It returns true only when the startsWith test on "request:" passes
 * and the value from StringsKt.removePrefix is not a key of incoming.
 */
package app.jalvonia.android.dev;

import java.util.Map;

import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

final class RequestFilter extends Lambda implements Function3 {
    public final Map incoming;

    public RequestFilter(Map incoming) {
        super(3);
        this.incoming = incoming;
    }

    @Override
    public final Object invoke(Object tag, Object conversation, Object seq) {
        boolean isRequest = StringsKt.startsWith((String) conversation, "request:", false);
        boolean incomingContains = incoming.containsKey(StringsKt.removePrefix((String) conversation, "request:"));
        return isRequest && !incomingContains;
    }
}
