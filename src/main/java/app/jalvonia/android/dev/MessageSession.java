/*
 * Holds a session's url, access, session and user values, compared, hashed and printed over all
 * four fields.
 */
package app.jalvonia.android.dev;

import java.util.Objects;

public final class MessageSession {
    public final String access;
    public final String session;
    public final String url;
    public final String user;
    public final String accountId, sessionId, userId; // the names the callers use for session and user

    /**
     * Only access is null-checked; the other fields are stored as given.
     */
    public MessageSession(String url, String access, String session, String user) {
        G1.i.e("access", access);
        this.url = url;
        this.access = access;
        this.session = session;
        this.user = user;
        this.accountId = this.sessionId = session;
        this.userId = user;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof MessageSession)) {
            return false;
        }
        MessageSession messageSession = (MessageSession) other;
        if (!G1.i.a(this.url, messageSession.url)) {
            return false;
        }
        if (!G1.i.a(this.access, messageSession.access)) {
            return false;
        }
        if (!G1.i.a(this.session, messageSession.session)) {
            return false;
        }
        return G1.i.a(this.user, messageSession.user);
    }

    @Override
    public final int hashCode() {
        // Uses the same 31-based fold over url, access, session and user, in the order equals
        // compares them; an absent field hashes as 0.
        return (31 * ((31 * ((31 * Objects.hashCode(this.url)) + this.access.hashCode())) + Objects.hashCode(this.session))) + Objects.hashCode(this.user);
    }

    @Override
    public final String toString() {
        return "MessageSession(url=" + this.url + ", access=" + this.access + ", session=" + this.session + ", user=" + this.user + ")";
    }
}
