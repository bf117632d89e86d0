// Adapter: the shrunk name G1.i for kotlin.jvm.internal.Intrinsics, handing on to it.
// The shrunk d/e take (text, value): the real checks take (value, text).
package G1;

import kotlin.jvm.internal.Intrinsics;

public final class i {
    private i() {}

    public static boolean a(Object first, Object second) { return Intrinsics.areEqual(first, second); }

    public static void b(Object value) { Intrinsics.checkNotNull(value); }

    public static void d(String expression, Object value) { Intrinsics.checkNotNullExpressionValue(value, expression); }

    public static void e(String parameter, Object value) { Intrinsics.checkNotNullParameter(value, parameter); }

    public static void h(String property) { Intrinsics.throwUninitializedPropertyAccessException(property); }
}
