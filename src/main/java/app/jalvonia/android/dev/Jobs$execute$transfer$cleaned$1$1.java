/*
 * Asserts through NativeSession.isSessionOwnedBy that the Run's owner still owns its session; a()
 * returns Unit.INSTANCE when it does and otherwise throws IllegalStateException, without looking at
 * cancellation or pause flags.
 */
package app.jalvonia.android.dev;

import java.util.concurrent.ExecutorService;

import kotlin.Unit;
import kotlin.jvm.internal.Lambda;

final class Jobs$execute$transfer$cleaned$1$1 extends Lambda implements F1.a_2 {
    public final /* synthetic */ Jobs.Run $run;

    public Jobs$execute$transfer$cleaned$1$1(Jobs.Run run) {
        super(0);
        this.$run = run;
    }

    @Override // F1.a_2
    public final Object a() {
        ExecutorService executorService = NativeSession.executor;
        Jobs.Run run = this.$run;
        if (NativeSession.isSessionOwnedBy(run.owner, run.sessionId)) {
            return Unit.INSTANCE;
        }
        throw new IllegalStateException("Check failed.");
    }
}
