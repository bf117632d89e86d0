// Adapter: the shrunk name N1.a_2 for kotlin.text.Charsets (a = UTF_8), handing on to it.
package N1;

import java.nio.charset.Charset;

public final class a_2 {
    private a_2() {}

    public static final Charset a = kotlin.text.Charsets.UTF_8;
}
