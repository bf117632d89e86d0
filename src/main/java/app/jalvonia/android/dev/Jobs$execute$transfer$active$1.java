/*
 * Liveness check for a running transfer: a() returns only while the Run is not cancelled, its
 * owner still owns its session and transfers are not stopping; those failures throw
 * CancellationException, a pause request throws Jobs.PauseRequested, and rethrow$ lets any
 * Throwable escape without a throws clause.
 */
package app.jalvonia.android.dev;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;

import kotlin.Unit;
import kotlin.jvm.internal.Lambda;

final class Jobs$execute$transfer$active$1 extends Lambda implements F1.a_2 {
    public final /* synthetic */ Jobs.Run $run;
    public final /* synthetic */ AttachmentTransfers $transfers;

    public Jobs$execute$transfer$active$1(Jobs.Run run, AttachmentTransfers attachmentTransfers) {
        super(0);
        this.$run = run;
        this.$transfers = attachmentTransfers;
    }

    @Override // F1.a_2
    public final Object a() {
        try {
            if (this.$run.cancelled.get()) {
                throw new CancellationException();
            }
            ExecutorService executorService = NativeSession.executor;
            Jobs.Run run = this.$run;
            if (NativeSession.isSessionOwnedBy(run.owner, run.sessionId) && !this.$transfers.stopping) {
                // Pause is checked last, so a cancelled or disowned run reports cancellation even
                // when a pause was also requested.
                if (this.$run.pauseRequested.get()) {
                    throw new Jobs.PauseRequested();
                }
                return Unit.INSTANCE;
            }
            throw new CancellationException();
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
