/*
 * Shared singleton no-argument callback whose a() does nothing except return Unit.INSTANCE, for callers
 * that require a callback.
 */
package app.jalvonia.android.dev;

import kotlin.Unit;
import kotlin.jvm.internal.Lambda;

final class Jobs$execute$transfer$cleaned$1$2 extends Lambda implements F1.a_2 {
    public static final Jobs$execute$transfer$cleaned$1$2 INSTANCE = new Jobs$execute$transfer$cleaned$1$2(0);

    @Override // F1.a_2
    public final Object a() {
        return Unit.INSTANCE;
    }

    public Jobs$execute$transfer$cleaned$1$2(int arity) {
        super(arity);
    }
}
