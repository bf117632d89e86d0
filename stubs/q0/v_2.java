// Adapter: the shrunk name q0.v_2 for kotlin.Result (a(r) = exceptionOrNull), handing on to it for real
// kotlin.Result.Failure values; s1.c_2 is the code's own name for Result.Failure.
package q0;

import kotlin.Result;

public final class v_2 {
    private v_2() {}

    public static Throwable a(Object result) {
        if (result instanceof s1.c_2) {
            return ((s1.c_2) result).exception;
        }
        return result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
    }
}
