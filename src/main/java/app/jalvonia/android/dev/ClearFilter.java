/*
 * Supplies a filter for cancelMatching that ignores tag, conversation and seq; setEnabled passes
 * it to clear notifications.
 */
package app.jalvonia.android.dev;

import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;

// Matches every message notification.
final class ClearFilter extends Lambda implements Function3 {
    public static final ClearFilter INSTANCE = new ClearFilter(3);

    public ClearFilter(int arity) {
        super(arity);
    }

    @Override
    public final Object invoke(Object tag, Object conversation, Object seq) {
        return Boolean.TRUE;
    }
}
