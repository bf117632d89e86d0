// Adapter: the shrunk name p0.h0_2 for classes R8 merged, handing on to them:
// kotlin.ranges.RangesKt (r = until, d = coerceAtMost) and kotlin.io.ByteStreamsKt (h = copyTo).
package p0;

import java.io.InputStream;
import java.io.OutputStream;

import kotlin.io.ByteStreamsKt;
import kotlin.ranges.RangesKt;

public final class h0_2 {
    private h0_2() {}

    public static K1.a_2 r(int from, int until) { return new K1.a_2(RangesKt.until(from, until)); }

    public static int d(int value, int maximum) { return RangesKt.coerceAtMost(value, maximum); }

    public static long h(InputStream in, OutputStream out, int bufferSize) { return ByteStreamsKt.copyTo(in, out, bufferSize); }
}
