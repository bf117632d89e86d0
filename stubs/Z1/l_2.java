// Stand-in for androidx.core's WindowInsetsControllerCompat.Impl (shrunk name Z1.l_2), the declared
// type of the insets controllers (J.y0_2, J.w0_2): r() hides the input method; those subclasses
// override it.
package Z1;

public class l_2 {
    public l_2() {}

    public void r() { throw new UnsupportedOperationException("hide(ime) is provided by the controller subclass"); }
}
