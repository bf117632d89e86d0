/*
 * Holds a BackgroundMessages service together with a MessageSession, and is the listener of
 * that session's background message socket (BackgroundConnectTask): every event is
 * posted to the service's main-looper handler, where the tasks drop it unless the socket is still
 * the service's connection. onOpen sends the auth frame (SessionDispatchTask kind 2), a binary
 * frame goes to handleIncoming (StateRunnable kind 4), text frames are ignored, and a close or a
 * failure goes to onConnectionClosed (MessageDispatchTask). A failure is reported as 1006
 * "connection_failed", which takes the back-off path.
 */
package app.jalvonia.android.dev;

public final class ConnectHandler extends okhttp3.WebSocketListener {
    public final BackgroundMessages messages;
    public final MessageSession session;

    public ConnectHandler(BackgroundMessages service, MessageSession session) {
        this.messages = service;
        this.session = session;
    }

    @Override
    public final void onOpen(okhttp3.WebSocket webSocket, okhttp3.Response response) {
        messages.handler.post(new SessionDispatchTask(messages, webSocket, session));
    }

    @Override
    public final void onMessage(okhttp3.WebSocket webSocket, okio.ByteString bytes) {
        messages.handler.post(new StateRunnable(messages, webSocket, session, this, bytes));
    }

    // The peer started the close: answer it, so okhttp finishes the handshake and calls onClosed.
    @Override
    public final void onClosing(okhttp3.WebSocket webSocket, int code, String reason) {
        webSocket.close(1000, null);
        messages.handler.post(new MessageDispatchTask(messages, webSocket, code, reason));
    }

    @Override
    public final void onClosed(okhttp3.WebSocket webSocket, int code, String reason) {
        messages.handler.post(new MessageDispatchTask(messages, webSocket, code, reason));
    }

    @Override
    public final void onFailure(okhttp3.WebSocket webSocket, Throwable t, okhttp3.Response response) {
        messages.handler.post(new MessageDispatchTask(messages, webSocket, 1006, "connection_failed"));
    }
}
