/*
 * Check run before each progress step: it first runs the active check, which throws on
 * cancellation, lost session ownership or a pause request, then at most once every 60000 ms sends
 * a heartbeat PATCH for placeholder messages that already carry a placeholderMessageId.
 */
package app.jalvonia.android.dev;

import android.os.SystemClock;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

final class Jobs$execute$transfer$ensure$1 extends Lambda implements F1.a_2 {
    public final /* synthetic */ F1.a_2 $activeCheck;
    public final /* synthetic */ String $clientMessageId;
    public final /* synthetic */ Ref.LongRef $lastHeartbeatSent;
    public final /* synthetic */ JSONObject $message;
    public final /* synthetic */ Jobs.Run $run;

    public Jobs$execute$transfer$ensure$1(F1.a_2 activeCheck, Ref.LongRef lastHeartbeatSent, JSONObject message, Jobs.Run run, String clientMessageId) {
        super(0);
        this.$activeCheck = activeCheck;
        this.$lastHeartbeatSent = lastHeartbeatSent;
        this.$message = message;
        this.$run = run;
        this.$clientMessageId = clientMessageId;
    }

    @Override // F1.a_2
    public final Object a() {
        ((Jobs$execute$transfer$active$1) this.$activeCheck).a();
        long elapsedRealtime = SystemClock.elapsedRealtime();
        Ref.LongRef lastHeartbeat = this.$lastHeartbeatSent;
        // lastHeartbeat advances only when a heartbeat is actually attempted, so a message that
        // is not a placeholder, or lacks an id, re-checks this gap on every call.
        if (elapsedRealtime - lastHeartbeat.element >= 60000) {
            JSONObject message = this.$message;
            if (message.optBoolean("placeholder")) {
                String optString = message.optString("placeholderMessageId");
                G1.i.d("optString(...)", optString);
                // A missing or empty placeholderMessageId skips the heartbeat and leaves the mark
                // unchanged.
                if (optString.length() > 0) {
                    lastHeartbeat.element = elapsedRealtime;
                    try {
                        // The mark is set before the request, so a failed heartbeat waits another
                        // 60000 ms; request failures are swallowed, and the active check then runs
                        // again so a cancellation or pause that arrived during the request is
                        // raised before returning.
                        SessionApiKt.sessionRequest(this.$run.sessionId, "/conversations/" + message.getString("conversationId") + "/attachment-upload", "PATCH", new JSONObject().put("clientMessageId", this.$clientMessageId).put("failed", false).put("heartbeat", true), this.$activeCheck);
                    } catch (Throwable unused) {
                    }
                    ((Jobs$execute$transfer$active$1) this.$activeCheck).a();
                }
            }
        }
        return Unit.INSTANCE;
    }
}
