// Adapter: the shrunk name t1.t_2 for kotlin.collections.MapsKt (m = mapCapacity, o = plus(map, pair)),
// handing on to it.
package t1;

import java.util.Map;

import kotlin.collections.MapsKt;

public final class t_2 {
    private t_2() {}

    public static int m(int expectedSize) { return MapsKt.mapCapacity(expectedSize); }

    public static Map o(Map map, s1.b_2 pair) { return MapsKt.plus(map, pair.toPair()); }
}
