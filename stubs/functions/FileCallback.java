// Adapter: the invented name functions.FileCallback for kotlin.jvm.functions.Function1 taking a String
// (f = invoke), handing on to it; Kotlin passes lambdas to it as to any Java one-method interface.
package functions;

public interface FileCallback extends kotlin.jvm.functions.Function1 {
    Object f(String value);

    @Override
    default Object invoke(Object value) { return f((String) value); }
}
