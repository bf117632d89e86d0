// Adapter: the shrunk name t1.i for kotlin.collections.CollectionsKt, handing on to it.
// a0 is chunked() whose size R8 folded: SyncTask sends each chunk of a conversation's notification ids as
// one attachment-updates POST, so 100 ids a request is used (a usual cap for an id list in one request).
package t1;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;

public final class i {
    private i() {}

    public static Set h0(Iterable elements) { return CollectionsKt.toSet(elements); }

    public static List g0(Iterable elements) { return CollectionsKt.toList(elements); }

    public static Object e0(List list) { return CollectionsKt.first(list); }

    public static ArrayList a0(List list) { return new ArrayList(CollectionsKt.chunked(list, 100)); }

    public static boolean b0(Iterable elements, Object element) { return CollectionsKt.contains(elements, element); }
}
