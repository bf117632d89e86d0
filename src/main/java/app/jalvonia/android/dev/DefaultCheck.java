/*
 * Implementation of F1.a_2 whose a() only returns Unit.INSTANCE; the static initializer builds one
 * instance with arity 0.
 */
package app.jalvonia.android.dev;

import kotlin.Unit;

final class DefaultCheck extends G1.j_2 implements F1.a_2 {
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
