// Adapter: the shrunk name G1.g_2 for kotlin.jvm.internal.FunctionReferenceImpl (a reference to a local
// function), handing on to it. R8 shrank its constructor to (name, signature) and folded the owner and
// arity away: every subclass is a Function0 (F1.a_2), so the arity is 0, and Object stands for the owner.
package G1;

public abstract class g_2 extends kotlin.jvm.internal.FunctionReferenceImpl {
    public g_2(String name, String signature) { super(0, Object.class, name, signature, 0); }
}
