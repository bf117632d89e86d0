/*
 * Groups a session with its muted and request sets, its read and seen maps and its metadata, and
 * gives value equality over all six fields plus a masked copy helper.
 */
package app.jalvonia.android.dev;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class MessagePolicy {
    public final Map conversations;
    public final Set mutedConversations;
    public final Map readSequences;
    public final Set shownRequests;
    public final String accountId;
    public final Map latestSequences;

    /**
     * Only metadata is null-checked here; copy also requires muted.
     */
    public MessagePolicy(String str, Set set, Map map, Map map2, Set set2, Map metadata) {
        G1.i.e("metadata", metadata);
        this.accountId = str;
        this.mutedConversations = set;
        this.readSequences = map;
        this.latestSequences = map2;
        this.shownRequests = set2;
        this.conversations = metadata;
    }

    // Copies the policy, taking each field flagged in the mask from the original.
    public static MessagePolicy copy(MessagePolicy messagePolicy, Set set, Map map, Map map2, Set set1, Map map4, int i) {
        // session always comes from the original. Example: mask 6 sets bits 2 and 4, so muted and
        // read come from the original while seen, requests and metadata come from the arguments.
        String str = messagePolicy.accountId;
        Set set2 = set;
        if ((i & 2) != 0) {
            set2 = messagePolicy.mutedConversations;
        }
        Map map6 = (i & 4) != 0 ? messagePolicy.readSequences : map;
        Map map8 = (i & 8) != 0 ? messagePolicy.latestSequences : map2;
        Set set4 = (i & 16) != 0 ? messagePolicy.shownRequests : set1;
        Map map9 = (i & 32) != 0 ? messagePolicy.conversations : map4;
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
        if (!G1.i.a(this.accountId, messagePolicy.accountId)) {
            return false;
        }
        if (!G1.i.a(this.mutedConversations, messagePolicy.mutedConversations)) {
            return false;
        }
        if (!G1.i.a(this.readSequences, messagePolicy.readSequences)) {
            return false;
        }
        if (!G1.i.a(this.latestSequences, messagePolicy.latestSequences)) {
            return false;
        }
        if (!G1.i.a(this.shownRequests, messagePolicy.shownRequests)) {
            return false;
        }
        return G1.i.a(this.conversations, messagePolicy.conversations);
    }

    @Override
    public final int hashCode() {
        // Folds the six field hashes with multiplier 31 in the same order equals compares them, so
        // equal policies give equal hashes; an absent field hashes as 0.
        return (31 * ((31 * ((31 * ((31 * ((31 * Objects.hashCode(this.accountId)) + Objects.hashCode(this.mutedConversations))) + Objects.hashCode(this.readSequences))) + Objects.hashCode(this.latestSequences))) + Objects.hashCode(this.shownRequests))) + this.conversations.hashCode();
    }

    @Override
    public final String toString() {
        return "MessagePolicy(session=" + this.accountId + ", muted=" + this.mutedConversations + ", read=" + this.readSequences + ", seen=" + this.latestSequences + ", requests=" + this.shownRequests + ", metadata=" + this.conversations + ")";
    }
}
