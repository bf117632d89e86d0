/*
 * Progress callback fed the count of bytes done. Each call first runs the ensure check, which
 * throws to abort a cancelled, disowned or paused run, then stores the count in Jobs.byteCounts
 * and the message's "bytes" field. At most every 500 ms it derives a percentage, sends a throttled
 * server PATCH for placeholder messages and refreshes the progress notification; rethrow$ lets
 * checked exceptions escape unchanged.
 */
package app.jalvonia.android.dev;

import android.os.SystemClock;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;
import kotlin.ranges.RangesKt;

final class Jobs$execute$transfer$engine$2 extends Lambda implements F1.l_2 {
    public final /* synthetic */ String $clientMessageId;
    public final /* synthetic */ F1.a_2 $ensureCheck;
    public final /* synthetic */ Ref.LongRef $lastPlaceholderSent;
    public final /* synthetic */ Ref.LongRef $lastProgressSent;
    public final /* synthetic */ JSONObject $message;
    public final /* synthetic */ Jobs.Run $run;
    public final /* synthetic */ AttachmentTransfers $transfers;

    public Jobs$execute$transfer$engine$2(F1.a_2 ensureCheck, String clientMessageId, JSONObject message, Ref.LongRef lastProgressSent, Ref.LongRef lastPlaceholderSent, AttachmentTransfers attachmentTransfers, Jobs.Run run) {
        super(1);
        this.$ensureCheck = ensureCheck;
        this.$clientMessageId = clientMessageId;
        this.$message = message;
        this.$lastProgressSent = lastProgressSent;
        this.$lastPlaceholderSent = lastPlaceholderSent;
        this.$transfers = attachmentTransfers;
        this.$run = run;
    }

    @Override // F1.l_2
    public final Object f(Object obj) {
        try {
            long longValue = ((Number) obj).longValue();
            ((Jobs$execute$transfer$ensure$1) this.$ensureCheck).a();
            Long valueOf = Long.valueOf(longValue);
            ConcurrentHashMap concurrentHashMap = Jobs.byteCounts;
            String clientMessageId = this.$clientMessageId;
            concurrentHashMap.put(clientMessageId, valueOf);
            JSONObject message = this.$message;
            message.put("bytes", longValue);
            long elapsedRealtime = SystemClock.elapsedRealtime();
            Ref.LongRef lastProgressSent = this.$lastProgressSent;
            // elapsedRealtime is in milliseconds: with lastProgressSent at 10000, a call at
            // 10400 skips the update and one at 10500 passes and becomes the new mark.
            if (elapsedRealtime - lastProgressSent.element >= 500) {
                lastProgressSent.element = elapsedRealtime;
                long size = message.getLong("size");
                // getLong throws if "size" is missing; a size of 0 or less becomes 1 so the
                // division below cannot divide by zero.
                if (size < 1) {
                    size = 1;
                }
                // 100 * longValue is computed in long before the int cast, e.g. 512 of 2048 bytes
                // gives 51200 / 2048 = 25.
                int percent = RangesKt.coerceAtMost((int) ((100 * longValue) / size), 100);
                boolean optBoolean = message.optBoolean("placeholder");
                Jobs.Run run = this.$run;
                if (optBoolean) {
                    Ref.LongRef lastPlaceholderSent = this.$lastPlaceholderSent;
                    // Server updates for placeholder messages use their own 2000 ms mark in
                    // lastPlaceholderSent, so they stay slower than the 500 ms notification
                    // cadence.
                    if (elapsedRealtime - lastPlaceholderSent.element >= 2000) {
                        lastPlaceholderSent.element = elapsedRealtime;
                        try {
                            // Progress sent to the server is capped at 99 by Math.min; any
                            // Throwable from this request is caught and ignored, so the
                            // notification update below still runs.
                            SessionApiKt.sessionRequest(run.sessionId, "/conversations/" + message.getString("conversationId") + "/attachment-upload", "PATCH", new JSONObject().put("clientMessageId", clientMessageId).put("failed", false).put("progress", Math.min(99, percent)), this.$ensureCheck);
                        } catch (Throwable unused) {
                        }
                    }
                }
                Jobs.showProgressNotification(this.$transfers, clientMessageId, run, percent);
            }
            return Unit.INSTANCE;
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
