/*
 * Shared singleton no-argument callback whose a() has no effect beyond returning s1.g_2.a, for
 * callers that require a callback.
 */
package app.jalvonia.android.dev;

final class Jobs$execute$transfer$4$1 extends G1.j_2 implements F1.a_2 {
    public static final Jobs$execute$transfer$4$1 INSTANCE = new Jobs$execute$transfer$4$1(0);

    @Override // F1.a_2
    public final Object a() {
        return s1.g_2.a;
    }

    public Jobs$execute$transfer$4$1(int arity) {
        super(arity);
    }
}
