/*
 * Groups a session with its muted and request sets, its read and seen maps and its metadata, and
 * gives value equality over all six fields plus a masked copy helper.
 */
package app.jalvonia.android.dev;

import java.util.Map;
import java.util.Set;

public final class MessagePolicy {
    public final Map metadata;
    public final Set muted;
    public final Map read;
    public final Set requests;
    public final String session;
    public final Map seen;

    /**
     * Only metadata is null-checked here; copy$default also requires muted.
     */
    public MessagePolicy(String str, Set set, Map map, Map map2, Set set2, Map metadata) {
        G1.i.e("metadata", metadata);
        this.session = str;
        this.muted = set;
        this.read = map;
        this.seen = map2;
        this.requests = set2;
        this.metadata = metadata;
    }

    // Copies the policy, taking each field flagged in the mask from the original.
    public static MessagePolicy copy$default(MessagePolicy messagePolicy, Set set, Map map, Map map2, Set set1, Map map4, int i) {
        // session always comes from the original. Example: mask 6 sets bits 2 and 4, so muted and
        // read come from the original while seen, requests and metadata come from the arguments.
        String str = messagePolicy.session;
        Set set2 = set;
        if ((i & 2) != 0) {
            set2 = messagePolicy.muted;
        }
        Map map6 = (i & 4) != 0 ? messagePolicy.read : map;
        Map map8 = (i & 8) != 0 ? messagePolicy.seen : map2;
        Set set4 = (i & 16) != 0 ? messagePolicy.requests : set1;
        Map map9 = (i & 32) != 0 ? messagePolicy.metadata : map4;
        G1.i.e("muted", set2);
        G1.i.e("metadata", map9);
        return new MessagePolicy(str, set2, map6, map8, set4, map9);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof MessagePolicy)) {
            return false;
        }
        MessagePolicy messagePolicy = (MessagePolicy) other;
        if (!G1.i.a(this.session, messagePolicy.session)) {
            return false;
        }
        if (!G1.i.a(this.muted, messagePolicy.muted)) {
            return false;
        }
        if (!G1.i.a(this.read, messagePolicy.read)) {
            return false;
        }
        if (!G1.i.a(this.seen, messagePolicy.seen)) {
            return false;
        }
        if (!G1.i.a(this.requests, messagePolicy.requests)) {
            return false;
        }
        return G1.i.a(this.metadata, messagePolicy.metadata);
    }

    @Override
    public final int hashCode() {
        // Folds the six field hashes with multiplier 31 in the same order equals compares them, so
        // equal policies give equal hashes.
        return (31 * ((31 * ((31 * ((31 * ((31 * this.session.hashCode()) + this.muted.hashCode())) + this.read.hashCode())) + this.seen.hashCode())) + this.requests.hashCode())) + this.metadata.hashCode();
    }

    @Override
    public final String toString() {
        return "MessagePolicy(session=" + this.session + ", muted=" + this.muted + ", read=" + this.read + ", seen=" + this.seen + ", requests=" + this.requests + ", metadata=" + this.metadata + ")";
    }
}
