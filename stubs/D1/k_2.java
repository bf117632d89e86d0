// Adapter: the shrunk name D1.k_2 for kotlin.io.FilesKt (m = deleteRecursively), handing on to it.
package D1;

import java.io.File;

import kotlin.io.FilesKt;

public final class k_2 {
    private k_2() {}

    public static boolean m(File file) { return FilesKt.deleteRecursively(file); }
}
