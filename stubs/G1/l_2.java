// Adapter: the shrunk name G1.l_2 for kotlin.jvm.internal.Ref.LongRef (a final class, so this holds
// the same single public field, element written i).
package G1;

public final class l_2 implements java.io.Serializable {
    public long i;
}
