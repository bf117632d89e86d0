// Adapter: the shrunk name I1.a_2 for kotlin.random.Random, handing on to it.
// d(from, until) = nextLong(from, until). e() is a nextLong whose bounds R8 folded away; it is used as
// jitter added to retry backoffs that start at 500 ms, so here it is a small bounded jitter,
// nextLong(0, 250).
package I1;

import kotlin.random.Random;

public class a_2 {
    private final Random random;

    protected a_2(Random random) { this.random = random; }

    public long e() { return random.nextLong(0L, 250L); }

    public long d(long from, long until) { return random.nextLong(from, until); }
}
