/*
 * Turns a response's Retry-After value into a non-negative delay in milliseconds. The value may be
 * a whole number of seconds or a date. The result is null when no usable value is present.
 */
package app.jalvonia.android.dev;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;

import kotlin.text.StringsKt;

public final class SessionRetryWindowKt {
    public static final Long parseRetryAfter(Response response) {
        boolean allDigits;
        String dateHeader;
        Long seconds;
        G1.i.e("<this>", response);
        String header = response.header("Retry-After");
        Long delay = null;
        if (header != null) {
            String string = StringsKt.trim(header).toString();
            if (string == null) {
                dateHeader = null;
            } else {
                // An empty string skips the digit check and goes straight to date parsing.
                if (string.length() > 0) {
                    int index = 0;
                    while (true) {
                        if (index >= string.length()) {
                            allDigits = true;
                            break;
                        }
                        char charAt = string.charAt(index);
                        // Accepts only '0' through '9', so a sign, space or fraction makes the
                        // value be treated as a date.
                        if ('0' <= charAt && charAt < ':') {
                            index++;
                        } else {
                            allDigits = false;
                            break;
                        }
                    }
                    if (allDigits) {
                        TimeUnit timeUnit = TimeUnit.SECONDS;
                        // For example, "120" becomes 120000. When toLongOrNull yields null,
                        // Long.MAX_VALUE is used, and TimeUnit.toMillis saturates rather than
                        // overflowing.
                        return Long.valueOf(timeUnit.toMillis(((seconds = StringsKt.toLongOrNull(string)) != null ? seconds.longValue() : Long.MAX_VALUE)));
                    }
                }
                dateHeader = response.headers().get("Retry-After");
            }
            Date date = null;
            if (dateHeader != null && dateHeader.length() != 0) {
                // Try the standard HTTP date format first, then the fallback formats
                date = response.headers().getDate("Retry-After");
            }
            if (date != null) {
                // The delay is measured from the current wall clock. A date ten seconds ahead
                // gives about 10000.
                delay = Long.valueOf(date.getTime() - System.currentTimeMillis());
            }
        }
        if (delay != null) {
            long longValue = delay.longValue();
            // A date already in the past is clamped to 0, not returned as a negative delay.
            if (longValue < 0) {
                return 0L;
            }
            return Long.valueOf(longValue);
        }
        return null;
    }
}
