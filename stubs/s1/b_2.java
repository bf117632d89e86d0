// Adapter: the shrunk name s1.b_2 for kotlin.Pair (first written i_2, second j), with Pair's value
// equality; toPair() hands it on to a real kotlin.Pair.
package s1;

import java.util.Objects;

public class b_2 implements java.io.Serializable {
    public final Object i_2;
    public final Object j;

    public b_2(Object first, Object second) {
        this.i_2 = first;
        this.j = second;
    }

    public kotlin.Pair toPair() { return new kotlin.Pair(i_2, j); }

    @Override
    public boolean equals(Object other) {
        return other instanceof b_2 && Objects.equals(i_2, ((b_2) other).i_2) && Objects.equals(j, ((b_2) other).j);
    }

    @Override
    public int hashCode() { return toPair().hashCode(); }

    @Override
    public String toString() { return toPair().toString(); }
}
