// Adapter: the shrunk name t1.o_2 for kotlin.collections.CollectionsKt (Y = addAll), handing on to it.
package t1;

import java.util.Collection;

import kotlin.collections.CollectionsKt;

public final class o_2 {
    private o_2() {}

    public static boolean Y(Collection target, Iterable elements) { return CollectionsKt.addAll(target, elements); }
}
