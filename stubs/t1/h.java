// Adapter: the shrunk name t1.h for kotlin.collections.ArraysKt, handing on to it.
// w(bytes, n) is copyOfRange(bytes, 0, n): R8 folded the start index 0.
package t1;

import java.util.Set;

import kotlin.collections.ArraysKt;

public final class h {
    private h() {}

    public static Set z(Object[] elements) { return ArraysKt.toSet(elements); }

    public static byte[] w(byte[] bytes, int toIndex) { return ArraysKt.copyOfRange(bytes, 0, toIndex); }
}
