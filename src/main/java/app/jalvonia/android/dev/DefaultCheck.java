/*
 * Implementation of F1.a_2 whose a() only returns Unit.INSTANCE; the static initializer builds one
 * instance with arity 0.
 */
package app.jalvonia.android.dev;

import kotlin.Unit;
import kotlin.jvm.internal.Lambda;

final class DefaultCheck extends Lambda implements F1.a_2 {
    static {
        new DefaultCheck(0);
    }

    @Override
    public final Object a() {
        return Unit.INSTANCE;
    }

    public DefaultCheck(int arity) {
        super(arity);
    }
}
