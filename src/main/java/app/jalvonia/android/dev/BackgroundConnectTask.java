/*
 * Does one of two jobs for BackgroundMessages, chosen by mode. Mode 0 clears the owner's
 * syncScheduled flag and runs synchronize. Any other mode opens the background WebSocket for the
 * current session, but only when a session exists, messaging is not disabled and no connection is
 * held. If SessionRetryWindow still reports a wait, a poll is scheduled instead. Otherwise it
 * builds a request from the session URL, creates a socket object with the owner's listener, copies
 * the client restricted to allowed protocols, adds the upgrade headers and queues the call; the
 * socket is then stored on the owner and a 12 second timeout is posted.
 */
package app.jalvonia.android.dev;

import java.net.ProtocolException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

import kotlin.Result;

public final class BackgroundConnectTask implements Runnable {
    public final int mode;
    public final BackgroundMessages owner;

    public BackgroundConnectTask(BackgroundMessages owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        BackgroundMessages owner = this.owner;
        switch (mode) {
            case 0 -> {
                BackgroundMessages messages = BackgroundMessages.activeService;
                // The flag is reset before synchronize starts rather than after, so it already
                // reads false while the sync runs.
                owner.syncScheduled = false;
                owner.synchronize();
            }
            default -> {
                MessageSession session = BackgroundMessages.currentSession;
                // The null connection check stops a second socket from opening while one is held;
                // this same run sets owner.connection further down.
                if (session != null && (!BackgroundMessages.disabled && owner.connection == null)) {
                    // The wait comes from retryAfter values that the sync task records for this
                    // session id after an HTTP error.
                    long remaining = SessionRetryWindow.instance.remainingWait(session.session);
                    if (remaining > 0L) {
                        // Retry later, waiting at most one day
                        owner.schedulePoll(remaining > 86400000L ? 86400000L : remaining);
                    } else {
                        Object result;
                        // If building the request throws, the result is wrapped and the request
                        // below becomes null. Then nothing connects and no poll is scheduled.
                        try {
                            Request.Builder builder = new Request.Builder();
                            builder.url(session.url);
                            result = builder.build();
                        } catch (Throwable e) {
                            result = new Result.Failure(e);
                        }
                        Request request = (Request) (result instanceof Result.Failure ? null : result);
                        if (request != null) {
                            OkHttpClient client = owner.client;
                            ConnectHandler listener = new ConnectHandler(owner, session);
                            WebSocket webSocket = client.newWebSocket(request, listener);
                            // The socket is stored on both paths, including the refused-header
                            // one, so connection stays non-null and the check at the top skips
                            // reconnects until something clears it.
                            owner.connection = webSocket;
                            WebSocket connection = owner.connection;
                            if (connection != null) {
                                // Connection timeout after 12 seconds
                                SessionTask timeout = new SessionTask(2, owner, connection);
                                owner.handler.postDelayed(timeout, 12000L);
                                // The timeout task is saved on the owner as well, so the pending
                                // task can be found later.
                                owner.timeoutTask = timeout;
                            }
                        }
                    }
                }
            }
        }
    }

}
