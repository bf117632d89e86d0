/*
 * Handles the picker result: takes the list of chosen URIs and queues a BackgroundTask of kind 6,
 * with the owner, activity and invoke, on DraftSources.executor. The picker callback therefore
 * returns at once, and picks are processed in order.
 */
package app.jalvonia.android.dev;

import app.tauri.plugin.Invoke;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.internal.Lambda;

final class DraftSources$pick$1 extends Lambda implements F1.l_2 {
    public final String owner;
    public final MainActivity host;
    public final Invoke invoke;

    public DraftSources$pick$1(String owner, MainActivity host, Invoke invoke) {
        super(1);
        this.owner = owner;
        this.host = host;
        this.invoke = invoke;
    }

    @Override
    public final Object f(Object value) {
        List uris = (List) value;
        DraftSources.executor.execute(new StateRunnable(owner, uris, host, invoke, 6));
        return Unit.INSTANCE;
    }
}
