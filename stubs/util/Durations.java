// Adapter: the invented name util.Durations for okhttp3.internal.Util, handing on to it:
// of(value, name) = checkDuration(name, value, TimeUnit.SECONDS), in milliseconds.
package util;

import java.util.concurrent.TimeUnit;

public final class Durations {
    public static int of(long seconds, String name) {
        return okhttp3.internal.Util.checkDuration(name, seconds, TimeUnit.SECONDS);
    }
}
