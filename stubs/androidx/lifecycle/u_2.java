// Adapter: the shrunk name androidx.lifecycle.u_2 for androidx.lifecycle.LifecycleOwner, handing on to it.
package androidx.lifecycle;

public interface u_2 extends LifecycleOwner {
}
