// Adapter: the invented name closing.Closeables for kotlin.io.CloseableKt, handing on to it.
package closing;

import java.io.Closeable;

import kotlin.io.CloseableKt;

public final class Closeables {
    private Closeables() {}

    public static void closeFinally(Closeable closeable, Throwable cause) { CloseableKt.closeFinally(closeable, cause); }
}
