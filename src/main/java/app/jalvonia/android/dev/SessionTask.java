/*
 * The app's session Runnables, one class for three (first argument = which one):
 * - kind 2 (BackgroundMessages owner, WebSocket connection): the 12 s connect timeout that
 *   BackgroundConnectTask posts and keeps in owner.timeoutTask. If that socket is still the
 *   owner's connection and no ready frame came, the socket is cancelled; its listener then reports
 *   the failure and onConnectionClosed backs off.
 * - kind 3 (BackgroundMessages service, MessageSession ctrl): run on NativeSession.executor after
 *   close 4003 authentication_failed. Refreshes the session against the access the socket used
 *   and posts the new access token, or the failure, to the service as SessionDispatchTask kind 0.
 * - kind 6 (String sid, String rejectedAccessToken): submitted to NativeSession.executor by
 *   SessionApiKt after a 401. Refreshes the session and drops the result; a Rejected escapes so
 *   Future.get() reports it.
 */
package app.jalvonia.android.dev;

import okhttp3.WebSocket;

import kotlin.Result;

public final class SessionTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    public SessionTask(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 2 -> {
                BackgroundMessages owner = (BackgroundMessages) first;
                WebSocket connection = (WebSocket) second;
                if (owner.connection == connection && !owner.ready) {
                    connection.cancel();
                }
            }
            case 3 -> {
                BackgroundMessages service = (BackgroundMessages) first;
                MessageSession ctrl = (MessageSession) second;
                Object result;
                try {
                    result = NativeSession.refreshSession(ctrl.session, ctrl.access).getString("accessToken");
                } catch (Throwable e) {
                    result = new Result.Failure(e);
                }
                service.handler.post(new SessionDispatchTask(service, ctrl, result, 0));
            }
            case 6 -> NativeSession.refreshSession((String) first, (String) second);
            default -> throw new UnsupportedOperationException("SessionTask kind " + kind);
        }
    }
}
