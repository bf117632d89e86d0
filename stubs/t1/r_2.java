// Adapter: the shrunk name t1.r_2 for kotlin.collections.EmptyMap (a final object; the code declares
// variables of this type), handing on to emptyMap() for its (empty) entries.
package t1;

import java.util.AbstractMap;
import java.util.Set;

import kotlin.collections.MapsKt;

public final class r_2 extends AbstractMap implements java.io.Serializable {
    public static final r_2 i_2 = new r_2();

    private r_2() {}

    @Override
    public Set entrySet() { return MapsKt.emptyMap().entrySet(); }
}
