// Adapter: the shrunk name F1.a_2 for kotlin.jvm.functions.Function0 (a() = invoke()), handing on to it.
// It extends functions.Action0, the code's other name for Function0, so a cancel action fits both.
package F1;

public interface a_2 extends functions.Action0 {
    Object a();

    @Override
    default Object invoke() { return a(); }
}
