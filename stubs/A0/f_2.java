// Adapter: the shrunk name A0.f_2 for kotlin.io.CloseableKt (i = closeFinally), handing on to it.
package A0;

import java.io.Closeable;

import kotlin.io.CloseableKt;

public final class f_2 {
    private f_2() {}

    public static void i(Closeable closeable, Throwable cause) { CloseableKt.closeFinally(closeable, cause); }
}
