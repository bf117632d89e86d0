/*
 * Shared singleton no-argument callback whose a() has no effect beyond returning Unit.INSTANCE, for
 * callers that require a callback.
 */
package app.jalvonia.android.dev;

import kotlin.Unit;
import kotlin.jvm.internal.Lambda;

final class Jobs$execute$transfer$4$1 extends Lambda implements F1.a_2 {
    public static final Jobs$execute$transfer$4$1 INSTANCE = new Jobs$execute$transfer$4$1(0);

    @Override // F1.a_2
    public final Object a() {
        return Unit.INSTANCE;
    }

    public Jobs$execute$transfer$4$1(int arity) {
        super(arity);
    }
}
