/*
 * Guards a callback so it runs only while the owner still holds this exact socket and
 * NativeSession confirms the session id is owned by its user. If either check fails,
 * IllegalStateException("Check failed.") is thrown and the callback never runs.
 */
package app.jalvonia.android.dev;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import okhttp3.WebSocket;

import kotlin.Unit;
import kotlin.jvm.internal.Lambda;

public final class SessionCheckCall implements Callable {
    public final BackgroundMessages owner;

    public final WebSocket socket;

    public final MessageSession session;

    public final Lambda callback;

    public SessionCheckCall(BackgroundMessages owner, WebSocket socket, MessageSession session, F1.a_2 callback) {
        this.owner = owner;
        this.socket = socket;
        this.session = session;
        // The callback is stored cast to Lambda and cast back to F1.a_2 when it is invoked.
        this.callback = (Lambda) callback;
    }

    @Override
    public final Object call() {
        BackgroundMessages owner = this.owner;
        WebSocket socket = this.socket;
        MessageSession session = this.session;
        Lambda callback = this.callback;
        BackgroundMessages messages = BackgroundMessages.activeService;
        G1.i.e("$ws", socket);
        G1.i.e("$current", session);
        // Only proceed while this socket is still current and the session is unchanged
        if (owner.connection != socket) {
            throw new IllegalStateException("Check failed.");
        }
        ExecutorService executor = NativeSession.executor;
        if (!NativeSession.isSessionOwnedBy(session.user, session.session)) {
            throw new IllegalStateException("Check failed.");
        }
        ((F1.a_2) callback).a();
        return Unit.INSTANCE;
    }

}
