// Adapter: the shrunk name F1.a_2 for kotlin.jvm.functions.Function0 (a() = invoke()), handing on to it.
package F1;

public interface a_2 extends kotlin.jvm.functions.Function0 {
    Object a();

    @Override
    default Object invoke() { return a(); }
}
