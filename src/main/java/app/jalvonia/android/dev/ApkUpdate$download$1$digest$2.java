/*
 * Formats one boxed byte as two lowercase hex digits for sha256Hex. %02x treats a negative byte as
 * unsigned, so -1 yields "ff" and 10 yields "0a".
 */
package app.jalvonia.android.dev;

import java.util.Arrays;

import kotlin.jvm.internal.Lambda;

final class ApkUpdate$download$1$digest$2 extends Lambda implements F1.l_2 {

    public static final ApkUpdate$download$1$digest$2 INSTANCE = new ApkUpdate$download$1$digest$2(1);

    public ApkUpdate$download$1$digest$2(int arity) {
        super(arity);
    }

    @Override
    public final Object f(Object obj) {
        byte byteValue = ((Number) obj).byteValue();
        return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(byteValue)}, 1));
    }
}
