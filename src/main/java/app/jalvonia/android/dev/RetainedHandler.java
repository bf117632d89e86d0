/*
 * Callback that receives a muted set, a map of conversation marks and a metadata map. It bundles
 * them into ApplyRetained and runs that through BackgroundMessages.runOnMainThread, so the calling
 * thread blocks until the main looper is done. The constructor takes socket first, unlike the
 * field order.
 */
package app.jalvonia.android.dev;

import java.util.Map;
import java.util.Set;

import okhttp3.WebSocket;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;

final class RetainedHandler extends Lambda implements Function3 {
    public final BackgroundMessages messages;
    public final MessageSession session;
    public final BackgroundMessages target;
    public final WebSocket socket;

    public RetainedHandler(WebSocket socket, BackgroundMessages messages, BackgroundMessages target, MessageSession session) {
        super(3);
        this.messages = messages;
        this.session = session;
        this.target = target;
        this.socket = socket;
    }

    @Override
    public final Object invoke(Object muted, Object incoming, Object metadata) {
        Set mutedSet = (Set) muted;
        Map map = (Map) incoming;
        Map metadataMap = (Map) metadata;
        G1.i.e("muted", mutedSet);
        G1.i.e("metadata", metadataMap);
        ApplyRetained applyRetained = new ApplyRetained(map, mutedSet, metadataMap, messages, session);
        // Must run off the main thread; a failure inside ApplyRetained is rethrown here.
        BackgroundMessages.runOnMainThread(target, socket, session, applyRetained);
        return Unit.INSTANCE;
    }
}
