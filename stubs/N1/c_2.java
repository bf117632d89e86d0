// Adapter: the shrunk name N1.c_2 for kotlin.text.StringsKt (M = isBlank, U = trim, Q = removePrefix),
// handing on to it.
package N1;

import kotlin.text.StringsKt;

public final class c_2 {
    private c_2() {}

    public static boolean M(CharSequence text) { return StringsKt.isBlank(text); }

    public static CharSequence U(CharSequence text) { return StringsKt.trim(text); }

    public static String Q(String text, String prefix) { return StringsKt.removePrefix(text, prefix); }
}
