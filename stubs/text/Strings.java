// Adapter: the invented name text.Strings for kotlin.text.StringsKt, handing on to it.
// take takes (n, text); startsWith is startsWith(.., ignoreCase = false); isEmpty is the stdlib's
// isBlank (Kotlin's isEmpty() is inline, so a call left in the shrunk code is isBlank).
package text;

import kotlin.text.StringsKt;

public final class Strings {
    private Strings() {}

    public static CharSequence trim(String text) { return StringsKt.trim((CharSequence) text); }

    public static String take(int n, String text) { return StringsKt.take(text, n); }

    public static int lastIndex(String text) { return StringsKt.getLastIndex(text); }

    public static boolean startsWith(String text, String prefix) { return StringsKt.startsWith(text, prefix, false); }

    public static boolean isEmpty(String text) { return StringsKt.isBlank(text); }
}
