/*
 * Moves a SyncTask from Jobs.transferPool to Jobs.scheduler: it is executed on the scheduler only
 * when ThreadPoolExecutor.remove succeeds, so a task that already left the pool's queue is not
 * submitted a second time.
 */
package app.jalvonia.android.dev;

import java.util.concurrent.ThreadPoolExecutor;

import kotlin.Unit;
import kotlin.jvm.internal.Lambda;

final class Jobs$execute$queueTransfer$1$1 extends Lambda implements F1.a_2 {
    public final /* synthetic */ SyncTask $transfer;

    public Jobs$execute$queueTransfer$1$1(SyncTask syncTask) {
        super(0);
        this.$transfer = syncTask;
    }

    @Override // F1.a_2
    public final Object a() {
        ThreadPoolExecutor threadPoolExecutor = Jobs.transferPool;
        SyncTask syncTask = this.$transfer;
        if (threadPoolExecutor.remove(syncTask)) {
            Jobs.scheduler.execute(syncTask);
        }
        return Unit.INSTANCE;
    }
}
