/*
 * Shared singleton one-argument callback that only unboxes its Number argument to long and
 * discards it; null or non-Number input throws.
 */
package app.jalvonia.android.dev;

import kotlin.Unit;
import kotlin.jvm.internal.Lambda;

final class Jobs$execute$transfer$4$2 extends Lambda implements F1.l_2 {
    public static final Jobs$execute$transfer$4$2 INSTANCE = new Jobs$execute$transfer$4$2(1);

    @Override // F1.l_2
    public final Object f(Object obj) {
        ((Number) obj).longValue();
        return Unit.INSTANCE;
    }

    public Jobs$execute$transfer$4$2(int arity) {
        super(arity);
    }
}
