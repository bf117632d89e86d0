// Adapter: the invented name intrinsics.Checks for kotlin.jvm.internal.Intrinsics, handing on to it.
// checkParam/checkValue take (text, value): the real checks take (value, text).
package intrinsics;

import kotlin.jvm.internal.Intrinsics;

public final class Checks {
    private Checks() {}

    public static boolean areEqual(Object first, Object second) { return Intrinsics.areEqual(first, second); }

    public static void checkParam(String parameter, Object value) { Intrinsics.checkNotNullParameter(value, parameter); }

    public static void checkValue(String expression, Object value) { Intrinsics.checkNotNullExpressionValue(value, expression); }
}
