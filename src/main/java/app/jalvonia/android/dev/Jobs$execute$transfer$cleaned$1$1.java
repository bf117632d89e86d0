/*
 * Asserts through NativeSession.isSessionOwnedBy that the Run's owner still owns its session; a()
 * returns s1.g_2.a when it does and otherwise throws IllegalStateException, without looking at
 * cancellation or pause flags.
 */
package app.jalvonia.android.dev;

import java.util.concurrent.ExecutorService;

final class Jobs$execute$transfer$cleaned$1$1 extends G1.j_2 implements F1.a_2 {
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
            return s1.g_2.a;
        }
        throw new IllegalStateException("Check failed.");
    }
}
