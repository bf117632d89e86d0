// Adapter: the shrunk name q0.v_2 for kotlin.Result (a(r) = exceptionOrNull), which Java can't call
// by its compiled name; it reads the exception of a kotlin.Result.Failure.
package q0;

import kotlin.Result;

public final class v_2 {
    private v_2() {}

    public static Throwable a(Object result) {
        return result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
    }
}
