/*
 * Cancels the captured ScheduledFuture with false, so a run already in progress is not
 * interrupted, then submits the captured JobRetryTask to Jobs.scheduler so it starts without
 * waiting on that future.
 */
package app.jalvonia.android.dev;

import java.util.concurrent.ScheduledFuture;

import kotlin.Unit;
import kotlin.jvm.internal.Lambda;

final class Jobs$execute$place$2$1 extends Lambda implements F1.a_2 {
    public final /* synthetic */ ScheduledFuture $future;
    public final /* synthetic */ JobRetryTask $task;

    public Jobs$execute$place$2$1(ScheduledFuture scheduledFuture, JobRetryTask jobRetryTask) {
        super(0);
        this.$future = scheduledFuture;
        this.$task = jobRetryTask;
    }

    @Override // F1.a_2
    public final Object a() {
        this.$future.cancel(false);
        Jobs.scheduler.execute(this.$task);
        return Unit.INSTANCE;
    }
}
