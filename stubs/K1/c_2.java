// Adapter: the shrunk name K1.c_2 for kotlin.ranges.IntProgression built from (first, last, step),
// handing on to IntProgression.fromClosedRange.
package K1;

import kotlin.ranges.IntProgression;

public class c_2 extends a_2 {
    public c_2(int first, int last, int step) { super(IntProgression.Companion.fromClosedRange(first, last, step)); }
}
