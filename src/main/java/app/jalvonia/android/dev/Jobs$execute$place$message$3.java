/*
 * Shared no-op one-argument callback: f() unboxes its argument as a Number and discards the long,
 * so a null or non-Number argument throws.
 */
package app.jalvonia.android.dev;

import kotlin.Unit;
import kotlin.jvm.internal.Lambda;

final class Jobs$execute$place$message$3 extends Lambda implements F1.l_2 {
    public static final Jobs$execute$place$message$3 INSTANCE = new Jobs$execute$place$message$3(1);

    @Override // F1.l_2
    public final Object f(Object obj) {
        ((Number) obj).longValue();
        return Unit.INSTANCE;
    }

    public Jobs$execute$place$message$3(int arity) {
        super(arity);
    }
}
