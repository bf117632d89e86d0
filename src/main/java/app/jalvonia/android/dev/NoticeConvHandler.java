/*
 * Callback that receives a conversation id, the batch's sequence and its notices. It builds a
 * NoticeBatch and runs it through BackgroundMessages.runOnMainThread, so the calling thread blocks
 * until the main looper has shown the notifications and advanced the sequence. A failure there is
 * rethrown to the caller.
 */
package app.jalvonia.android.dev;

import java.util.List;

import okhttp3.WebSocket;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;

final class NoticeConvHandler extends Lambda implements Function3 {
    public final BackgroundMessages messages;
    public final MessageSession session;
    public final BackgroundMessages target;
    public final WebSocket socket;

    public NoticeConvHandler(WebSocket socket, BackgroundMessages messages, BackgroundMessages target, MessageSession session) {
        super(3);
        this.messages = messages;
        this.session = session;
        this.target = target;
        this.socket = socket;
    }

    @Override
    public final Object invoke(Object conv, Object sequence, Object notices) {
        String conversation = (String) conv;

        // The sequence arrives as a Number and is narrowed to long.
        long sequenceFinal = ((Number) sequence).longValue();
        List noticesList = (List) notices;

        G1.i.e("conv", conversation);
        G1.i.e("notices", noticesList);

        NoticeBatch batch = new NoticeBatch(noticesList, session, messages, conversation, sequenceFinal);

        BackgroundMessages.runOnMainThread(target, socket, session, batch);
        return Unit.INSTANCE;
    }
}
