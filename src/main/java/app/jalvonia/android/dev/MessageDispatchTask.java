/*
 * Carries a socket close event, with its code and reason, to the BackgroundMessages instance given
 * at construction. That instance handles the event in onConnectionClosed whenever this task runs.
 */
package app.jalvonia.android.dev;

import okhttp3.WebSocket;

public final class MessageDispatchTask implements Runnable {
    public final BackgroundMessages messages;
    public final WebSocket socket;
    public final int code;
    public final String reason;

    public MessageDispatchTask(BackgroundMessages messages, WebSocket socket, int code, String reason) {
        this.messages = messages;
        this.socket = socket;
        this.code = code;
        this.reason = reason;
    }

    @Override
    public final void run() {
        WebSocket ws = socket;
        G1.i.e("$ws", ws);
        BackgroundMessages service = BackgroundMessages.activeService;
        messages.onConnectionClosed(ws, code, reason);
    }
}
