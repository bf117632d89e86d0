// Adapter: the shrunk name C0.g_2 for two classes R8 merged, handing on to the real ones:
// - kotlin.jvm.internal.Ref.ObjectRef: new g_2(1) (1 is R8's class id), element written j;
// - kotlin.text.Regex: new g_2(pattern), b = matches.
package C0;

import kotlin.text.Regex;

public final class g_2 {
    public Object j;
    private final Regex regex;

    public g_2(int classId) { this.regex = null; }

    public g_2(String pattern) { this.regex = new Regex(pattern); }

    public boolean b(CharSequence input) { return regex.matches(input); }
}
