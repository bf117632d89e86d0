// Adapter: the shrunk name N1.j_2 for kotlin.text.StringsKt (z = toLongOrNull), handing on to it.
package N1;

import kotlin.text.StringsKt;

public final class j_2 {
    private j_2() {}

    public static Long z(String text) { return StringsKt.toLongOrNull(text); }
}
