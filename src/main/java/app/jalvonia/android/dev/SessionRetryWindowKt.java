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

public final class SessionRetryWindowKt {
    public static final Long parseRetryAfter(R1.y_2 response) {
        boolean allDigits;
        String dateHeader;
        Long seconds;
        G1.i.e("<this>", response);
        String header = R1.y_2.d(response, "Retry-After");
        Long delay = null;
        if (header != null) {
            String string = N1.c_2.U(header).toString();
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
                        // For example, "120" becomes 120000. When N1.j_2.z yields null,
                        // Long.MAX_VALUE is used, and TimeUnit.toMillis saturates rather than
                        // overflowing.
                        return Long.valueOf(timeUnit.toMillis(((seconds = N1.j_2.z(string)) != null ? seconds.longValue() : Long.MAX_VALUE)));
                    }
                }
                dateHeader = response.n.a("Retry-After");
            }
            Date date = null;
            if (dateHeader != null && dateHeader.length() != 0) {
                // Try the standard HTTP date format first, then the fallback formats
                ParsePosition position = new ParsePosition(0);
                date = ((DateFormat) W1.c_2.a.get()).parse(dateHeader, position);
                // The first format must consume the whole string. Otherwise each fallback pattern
                // is tried in order.
                if (position.getIndex() != dateHeader.length()) {
                    date = null;
                    String[] patterns = W1.c_2.b;
                    // The fallback formats are created lazily in Locale.US, given the zone
                    // S1.b_2.e, and cached in W1.c_2.c. The lock on the patterns array guards that
                    // cache and the non-thread-safe SimpleDateFormat instances.
                    synchronized (patterns) {
                        int length = patterns.length;
                        for (int i = 0; i < length; i++) {
                            DateFormat[] formats = W1.c_2.c;
                            DateFormat format = formats[i];
                            if (format == null) {
                                format = new SimpleDateFormat(W1.c_2.b[i], Locale.US);
                                format.setTimeZone(S1.b_2.e);
                                formats[i] = format;
                            }
                            position.setIndex(0);
                            Date candidate = format.parse(dateHeader, position);
                            // Unlike the first format, a fallback succeeds on any partial parse.
                            // The first pattern that consumes at least one character wins.
                            if (position.getIndex() != 0) {
                                date = candidate;
                                break;
                            }
                        }
                    }
                }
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
