// Adapter: the shrunk name t1.s_2 for kotlin.collections.EmptySet (a final object; the code declares
// variables of this type), handing on to emptySet() for its (empty) iterator.
package t1;

import java.util.AbstractSet;
import java.util.Iterator;

import kotlin.collections.SetsKt;

public final class s_2 extends AbstractSet implements java.io.Serializable {
    public static final s_2 i_2 = new s_2();

    private s_2() {}

    @Override
    public Iterator iterator() { return SetsKt.emptySet().iterator(); }

    @Override
    public int size() { return 0; }
}
