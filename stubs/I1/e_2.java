// Adapter: the shrunk name I1.e_2 for kotlin.random.Random.Default (i_2 = the default instance),
// handing on to it.
package I1;

public final class e_2 extends a_2 {
    public static final e_2 i_2 = new e_2();

    private e_2() { super(kotlin.random.Random.Default); }
}
