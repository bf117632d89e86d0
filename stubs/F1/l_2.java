// Adapter: the shrunk name F1.l_2 for kotlin.jvm.functions.Function1 (f = invoke), handing on to it.
package F1;

public interface l_2 extends kotlin.jvm.functions.Function1 {
    Object f(Object value);

    @Override
    default Object invoke(Object value) { return f(value); }
}
