// Adapter: the shrunk name t1.k_2 for kotlin.collections.CollectionsKt (X = collectionSizeOrDefault with
// the default 10 that R8 folded), handing on to it.
package t1;

import kotlin.collections.CollectionsKt;

public final class k_2 {
    private k_2() {}

    public static int X(Iterable elements) { return CollectionsKt.collectionSizeOrDefault(elements, 10); }
}
