/*
 * Implementation of F1.a_2 whose a() only returns s1.g_2.a; the static initializer builds one
 * instance with arity 0.
 */
package app.jalvonia.android.dev;

final class DefaultCheck extends G1.j_2 implements F1.a_2 {
    static {
        new DefaultCheck(0);
    }

    @Override
    public final Object a() {
        return s1.g_2.a;
    }

    public DefaultCheck(int arity) {
        super(arity);
    }
}
