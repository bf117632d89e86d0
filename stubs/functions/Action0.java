// Adapter: the invented name functions.Action0 for kotlin.jvm.functions.Function0 (cancel() = invoke()).
package functions;

public interface Action0 extends kotlin.jvm.functions.Function0 {
    default Object cancel() { return invoke(); }
}
