// Adapter: the shrunk name K1.b_2 for kotlin.ranges.IntProgressionIterator, handing on to the real
// iterator; k is its hasNext flag, which the code reads as a field.
package K1;

import java.util.Iterator;

import kotlin.collections.IntIterator;

public final class b_2 implements Iterator<Integer> {
    public boolean k;
    private final IntIterator iterator;

    b_2(IntIterator iterator) {
        this.iterator = iterator;
        this.k = iterator.hasNext();
    }

    public int nextInt() {
        int value = iterator.nextInt();
        k = iterator.hasNext();
        return value;
    }

    @Override
    public boolean hasNext() { return k; }

    @Override
    public Integer next() { return nextInt(); }
}
