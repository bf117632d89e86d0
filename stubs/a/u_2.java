// Stand-in for androidx.activity.OnBackPressedCallback (shrunk name a.u_2): a back callback with an
// enabled flag; a() is handleOnBackPressed, b(boolean) is setEnabled.
package a;

public abstract class u_2 {
    private volatile boolean enabled;

    public u_2(boolean enabled) {
        this.enabled = enabled;
    }

    public abstract void a();

    public final void b(boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean isEnabled() {
        return enabled;
    }
}
