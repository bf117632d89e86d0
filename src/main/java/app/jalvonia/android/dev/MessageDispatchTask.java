/*
 * Carries a socket close event, with its code and reason, to the BackgroundMessages instance given
 * at construction. That instance handles the event in onConnectionClosed whenever this task runs.
 */
package app.jalvonia.android.dev;

public final class MessageDispatchTask implements Runnable {
    public final BackgroundMessages messages;
    public final R1.C_2 socket;
    public final int code;
    public final String reason;

    public MessageDispatchTask(BackgroundMessages messages, R1.C_2 socket, int code, String reason) {
        this.messages = messages;
        this.socket = socket;
        this.code = code;
        this.reason = reason;
    }

    @Override
    public final void run() {
        R1.C_2 ws = socket;
        G1.i.e("$ws", ws);
        BackgroundMessages service = BackgroundMessages.activeService;
        messages.onConnectionClosed(ws, code, reason);
    }
}
