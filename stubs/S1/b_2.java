// Adapter: the shrunk name S1.b_2 for okhttp3.internal.Util, handing on to it:
// b(value, name) = checkDuration(name, value, TimeUnit.SECONDS), in milliseconds.
package S1;

import java.util.concurrent.TimeUnit;

public final class b_2 {
    public static int b(long seconds, String name) {
        return okhttp3.internal.Util.checkDuration(name, seconds, TimeUnit.SECONDS);
    }
}
