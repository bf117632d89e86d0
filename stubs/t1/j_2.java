// Adapter: the shrunk name t1.j_2 for kotlin.collections.CollectionsKt (W = listOf(vararg)), handing on to it.
package t1;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class j_2 {
    private j_2() {}

    public static List W(Object[] elements) { return CollectionsKt.listOf(elements); }
}
