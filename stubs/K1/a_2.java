// Adapter: the shrunk name K1.a_2 for kotlin.ranges.IntProgression / IntRange, handing on to it;
// j is its last element, and its iterator is a K1.b_2.
package K1;

import kotlin.ranges.IntProgression;

public class a_2 implements Iterable<Integer> {
    public final int j;
    private final IntProgression progression;

    public a_2(IntProgression progression) {
        this.progression = progression;
        this.j = progression.getLast();
    }

    @Override
    public b_2 iterator() { return new b_2(progression.iterator()); }
}
