// Stand-in for androidx.activity.result.ActivityResultLauncher (shrunk name c.f_2): m(input) is
// launch(input); launch(input) is kept for the Kotlin caller.
package c;

public abstract class f_2 {
    public abstract void m(Object input);

    public final void launch(Object input) {
        m(input);
    }
}
