/*
 * Supplies a filter for cancelMatching that ignores tag, conversation and seq; setEnabled passes
 * it to clear notifications.
 */
package app.jalvonia.android.dev;

import java.io.Serializable;

import kotlin.jvm.internal.Lambda;

// Matches every message notification.
final class ClearFilter extends Lambda implements F1.q_2 {
    public static final ClearFilter INSTANCE = new ClearFilter(3);

    public ClearFilter(int arity) {
        super(arity);
    }

    @Override
    public final Object g(Object tag, Serializable conversation, Serializable seq) {
        return Boolean.TRUE;
    }
}
