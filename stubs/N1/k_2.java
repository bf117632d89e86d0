// Adapter: the shrunk name N1.k_2 for kotlin.text.StringsKt (E = startsWith), handing on to it.
package N1;

import kotlin.text.StringsKt;

public final class k_2 {
    private k_2() {}

    public static boolean E(String text, String prefix, boolean ignoreCase) { return StringsKt.startsWith(text, prefix, ignoreCase); }
}
