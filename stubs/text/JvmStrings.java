// Adapter: the invented name text.JvmStrings for kotlin.text.StringsKt (startsWith), handing on to it.
package text;

import kotlin.text.StringsKt;

public final class JvmStrings {
    private JvmStrings() {}

    public static boolean startsWith(String text, String prefix, boolean ignoreCase) { return StringsKt.startsWith(text, prefix, ignoreCase); }
}
