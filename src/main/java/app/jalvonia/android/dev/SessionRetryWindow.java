/*
 * Holds one process-wide retry deadline tied to the current session. The static state is changed
 * only through the synchronized methods of the single instance.
 */
package app.jalvonia.android.dev;

import android.os.SystemClock;

public final class SessionRetryWindow {
    public static String session;
    public static long retryUntil;
    public static final SessionRetryWindow instance = new SessionRetryWindow();

    /**
     * Switching to a different session clears any pending deadline. Setting the same session again
     * keeps it.
     */
    public final synchronized void setSession(String newSession) {
        if (!G1.i.a(session, newSession)) {
            session = newSession;
            retryUntil = 0L;
        }
    }

    /**
     * Hints for sessions other than the current one, and null or non-positive delays, are ignored.
     */
    public final synchronized void recordRetryAfter(String session, Long retryAfterMillis) {
        long until;
        G1.i.e("session", session);
        if (session.equals(SessionRetryWindow.session) && retryAfterMillis != null && retryAfterMillis.longValue() > 0) {
            long elapsedRealtime = SystemClock.elapsedRealtime();
            long longValue = retryAfterMillis.longValue();
            // Clamp the delay so the deadline cannot overflow
            long limit = Long.MAX_VALUE - elapsedRealtime;
            // For example, elapsedRealtime 1000 and a delay of 5000 give a candidate of 6000.
            long candidate = elapsedRealtime + (longValue > limit ? limit : longValue);
            long current = retryUntil;
            // The deadline only moves later, so a shorter hint never cuts an existing wait. With
            // current at 8000 and a candidate of 6000, the deadline stays 8000.
            if (current < candidate) {
                until = candidate;
            } else {
                until = current;
            }
            retryUntil = until;
        }
    }

    /**
     * Returns the milliseconds left until the deadline, or 0 when the session is not current or
     * the deadline has passed.
     */
    public final synchronized long remainingWait(String session) {
        G1.i.e("session", session);
        if (session.equals(SessionRetryWindow.session)) {
            long remaining = retryUntil - SystemClock.elapsedRealtime();
            if (remaining >= 0) {
                return remaining;
            }
        }
        return 0L;
    }
}
