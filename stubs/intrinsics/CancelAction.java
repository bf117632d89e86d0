// Adapter: the invented name intrinsics.CancelAction for kotlin.jvm.internal.Lambda, handing on to it.
package intrinsics;

public abstract class CancelAction extends kotlin.jvm.internal.Lambda {
    protected CancelAction(int arity) { super(arity); }
}
