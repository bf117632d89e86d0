// Adapter: the shrunk name G1.j_2 for kotlin.jvm.internal.Lambda, handing on to it.
package G1;

public abstract class j_2 extends kotlin.jvm.internal.Lambda {
    public j_2(int arity) { super(arity); }
}
