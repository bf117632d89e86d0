/*
 * Callback that receives a map of pending requests, keyed by id with NotificationPreview values.
 * It wraps the map in ApplyIncoming and runs it through BackgroundMessages.runOnMainThread, so the
 * calling thread blocks until the main looper has applied it. A failure on the main looper is
 * rethrown to the caller.
 */
package app.jalvonia.android.dev;

import java.util.Map;

import okhttp3.WebSocket;

import kotlin.Unit;
import kotlin.jvm.internal.Lambda;

final class IncomingHandler extends Lambda implements F1.l_2 {
    public final BackgroundMessages messages;
    public final MessageSession session;
    public final MessagePolicy policy;
    public final BackgroundMessages target;
    public final WebSocket socket;

    public IncomingHandler(BackgroundMessages messages, MessageSession session, MessagePolicy policy, BackgroundMessages target, WebSocket socket) {
        super(1);
        this.messages = messages;
        this.session = session;
        this.policy = policy;
        this.target = target;
        this.socket = socket;
    }

    @Override
    public final Object f(Object obj) {
        Map map = (Map) obj;
        G1.i.e("incoming", map);
        ApplyIncoming apply = new ApplyIncoming(map, messages, session, policy);
        // Must run off the main thread; runOnMainThread waits for a task queued on that thread.
        BackgroundMessages.runOnMainThread(target, socket, session, apply);
        return Unit.INSTANCE;
    }
}
