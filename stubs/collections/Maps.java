// Adapter: the invented name collections.Maps for kotlin.collections.MapsKt (EMPTY = emptyMap()).
package collections;

import java.util.Map;

import kotlin.collections.MapsKt;

public final class Maps {
    private Maps() {}

    public static final Map EMPTY = MapsKt.emptyMap();
}
