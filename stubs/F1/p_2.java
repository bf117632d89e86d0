// Adapter: the shrunk name F1.p_2 for kotlin.jvm.functions.Function2 (e = invoke), handing on to it.
package F1;

public interface p_2 extends kotlin.jvm.functions.Function2 {
    Object e(Object first, Object second);

    @Override
    default Object invoke(Object first, Object second) { return e(first, second); }
}
