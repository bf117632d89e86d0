// Adapter: the shrunk name androidx.lifecycle.f_2 for androidx.lifecycle.DefaultLifecycleObserver,
// handing on to it: e(owner) is onCreate(owner).
package androidx.lifecycle;

public interface f_2 extends DefaultLifecycleObserver {
    void e(u_2 owner);

    @Override
    default void onCreate(LifecycleOwner owner) {
        e((u_2) owner);
    }
}
