/*
 * Shared singleton one-argument callback: f() unboxes its Number argument to long and ignores it,
 * so null or non-Number input throws.
 */
package app.jalvonia.android.dev;

import kotlin.Unit;
import kotlin.jvm.internal.Lambda;

final class Jobs$execute$transfer$cleaned$1$3 extends Lambda implements F1.l_2 {
    public static final Jobs$execute$transfer$cleaned$1$3 INSTANCE = new Jobs$execute$transfer$cleaned$1$3(1);

    @Override // F1.l_2
    public final Object f(Object obj) {
        ((Number) obj).longValue();
        return Unit.INSTANCE;
    }

    public Jobs$execute$transfer$cleaned$1$3(int arity) {
        super(arity);
    }
}
