// Adapter: the shrunk name M1.f_2 for the iterator of kotlin.sequences.FilteringSequence, handing on
// to that sequence's iterator.
package M1;

import java.util.Iterator;

public final class f_2 implements Iterator {
    private final Iterator iterator;

    public f_2(g_2 sequence) { this.iterator = sequence.iterator(); }

    @Override
    public boolean hasNext() { return iterator.hasNext(); }

    @Override
    public Object next() { return iterator.next(); }
}
