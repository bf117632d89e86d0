/*
 * Error callback for the directory walk in totalSize. It never returns a value; it rethrows the
 * IOException it receives.
 */
package app.jalvonia.android.dev;

import java.io.File;
import java.io.IOException;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

final class ErrorHandler extends Lambda implements Function2 {
    public static final ErrorHandler INSTANCE = new ErrorHandler(2);

    public ErrorHandler(int arity) {
        super(arity);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        File file = (File) obj;
        IOException error = (IOException) obj2;
        G1.i.e("<anonymous parameter 0>", file);
        G1.i.e("error", error);
        throw ErrorHandler.<RuntimeException>rethrowUnchecked(error);
    }

    // Throws a checked exception from a method that does not declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // Erasure makes the cast unchecked, so the original IOException escapes unwrapped even
        // though e declares no checked exception.
        throw (T) thrown;
    }
}
