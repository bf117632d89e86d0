// Adapter: the shrunk name G1.j_2 for kotlin.jvm.internal.Lambda, handing on to it (through
// intrinsics.CancelAction, the code's other name for Lambda, so a G1.j_2 value fits both).
package G1;

public abstract class j_2 extends intrinsics.CancelAction {
    public j_2(int arity) { super(arity); }
}
