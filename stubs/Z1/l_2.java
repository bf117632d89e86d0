// Adapter: the shrunk name Z1.l_2 for two classes R8 merged:
// - kotlin.text.CharsKt: static d = checkRadix, handing on to it;
// - androidx.core's WindowInsetsControllerCompat.Impl, the declared type of the insets controllers
//   (J.y0_2, J.w0_2): r() hides the input method; those subclasses override it.
package Z1;

import kotlin.text.CharsKt;

public class l_2 {
    public l_2() {}

    public static int d(int radix) { return CharsKt.checkRadix(radix); }

    public void r() { throw new UnsupportedOperationException("hide(ime) is provided by the controller subclass"); }
}
