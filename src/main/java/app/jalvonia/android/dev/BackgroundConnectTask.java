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

import Z1.n_2;

import java.net.ProtocolException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import t1.o_2;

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
                            G.e_2 builder = new G.e_2();
                            builder.p(session.url);
                            result = builder.a();
                        } catch (Throwable e) {
                            result = new s1.c_2(e);
                        }
                        R1.v_2 request = (R1.v_2) (result instanceof s1.c_2 ? null : result);
                        if (request != null) {
                            R1.t_2 client = owner.client;
                            BackgroundMessages$connect$1 listener = new BackgroundMessages$connect$1(owner, session);
                            client.getClass();
                            e2.f_2 webSocket = new e2.f_2(U1.d.h, request, listener, new Random(), client.H, client.I);
                            // A caller-supplied extensions header is refused because the handshake
                            // sets that header itself below. The ProtocolException goes to the
                            // socket and no call is queued, but the socket is still stored and
                            // timed below.
                            if (request.c.a("Sec-WebSocket-Extensions") != null) {
                                webSocket.c(new ProtocolException("Request header not permitted: 'Sec-WebSocket-Extensions'"),
                                        null);
                            } else {
                                // Copy the client settings, restricted to the WebSocket protocols
                                R1.s_2 clientBuilder = new R1.s_2();
                                clientBuilder.a = client.i_2;
                                clientBuilder.b = client.j;
                                o_2.Y(clientBuilder.c, client.k);
                                o_2.Y(clientBuilder.d_2, client.l);
                                clientBuilder.f = client.n;
                                clientBuilder.g = client.o;
                                clientBuilder.h = client.p;
                                clientBuilder.i_2 = client.q;
                                clientBuilder.j = client.r;
                                clientBuilder.k = client.s;
                                clientBuilder.l = client.t;
                                clientBuilder.m = client.u;
                                clientBuilder.n = client.v;
                                clientBuilder.o = client.w;
                                clientBuilder.p = client.x;
                                clientBuilder.q = client.y;
                                clientBuilder.r = client.z;
                                clientBuilder.s = client.A;
                                clientBuilder.t = client.B;
                                clientBuilder.u = client.C;
                                clientBuilder.v = client.D;
                                clientBuilder.w = client.E;
                                clientBuilder.x = client.F;
                                clientBuilder.y = client.G;
                                clientBuilder.z = client.H;
                                clientBuilder.A = client.I;
                                clientBuilder.B = client.J;
                                clientBuilder.e = new J.h(2);
                                List protocols = e2.f_2.w;
                                G1.i.e("protocols", protocols);
                                // The checks run on a copy, so the shared protocol list is never
                                // changed.
                                ArrayList list = new ArrayList<>(protocols);
                                R1.u_2 priorKnowledge = R1.u_2.H2_PRIOR_KNOWLEDGE;
                                // Example: [http/1.1] passes every check, while
                                // [h2_prior_knowledge, http/1.1] fails the next check.
                                if (!list.contains(priorKnowledge) && !list.contains(R1.u_2.HTTP_1_1)) {
                                    String s = "protocols must contain h2_prior_knowledge or http/1.1: " + list;
                                    throw new IllegalArgumentException(s.toString());
                                }
                                if (list.contains(priorKnowledge) && list.size() > 1) {
                                    String s = "protocols containing h2_prior_knowledge cannot use other protocols: "
                                            + list;
                                    throw new IllegalArgumentException(s.toString());
                                }
                                if (list.contains(R1.u_2.HTTP_1_0)) {
                                    String s = "protocols must not contain http/1.0: " + list;
                                    throw new IllegalArgumentException(s.toString());
                                }
                                if (list.contains(null)) {
                                    throw new IllegalArgumentException("protocols must not contain null");
                                }
                                // SPDY_3 is removed from the list without error instead of being
                                // rejected.
                                list.remove(R1.u_2.SPDY_3);
                                // When the final list differs from the protocols copied from the
                                // client, the builder's B value is reset to null.
                                if (!list.equals(clientBuilder.r)) {
                                    clientBuilder.B = null;
                                }
                                List protocolList = Collections.unmodifiableList(list);
                                G1.i.d("unmodifiableList(protocolsCopy)", protocolList);
                                clientBuilder.r = protocolList;
                                R1.t_2 socketClient = new R1.t_2(clientBuilder);
                                // Upgrade handshake headers
                                G.e_2 requestBuilder = request.a();
                                requestBuilder.h("Upgrade", "websocket");
                                requestBuilder.h("Connection", "Upgrade");
                                // The key is taken from the socket object, so this handshake
                                // belongs to this socket.
                                requestBuilder.h("Sec-WebSocket-Key", webSocket.f);
                                requestBuilder.h("Sec-WebSocket-Version", "13");
                                requestBuilder.h("Sec-WebSocket-Extensions", "permessage-deflate");
                                R1.v_2 upgradeRequest = requestBuilder.a();
                                V1.j_2 call = new V1.j_2(socketClient, upgradeRequest, true);
                                // The call is attached to the socket before it is queued.
                                webSocket.g = call;
                                A.j_2 responseCallback = new A.j_2(15, webSocket, upgradeRequest);
                                // Each call can be queued only once; a second attempt throws.
                                if (!call.n.compareAndSet(false, true)) {
                                    throw new IllegalStateException("Already Executed");
                                }
                                n_2 platform = n_2.a;
                                call.o = n_2.a.g();
                                R1.j_2 dispatcher = socketClient.i_2;
                                V1.g_2 asyncCall = new V1.g_2(call, responseCallback);
                                dispatcher.getClass();
                                // Only the deque add is done under the dispatcher's lock; s() runs
                                // after the lock is released.
                                synchronized (dispatcher) {
                                    ((ArrayDeque) dispatcher.j).add(asyncCall);
                                }
                                dispatcher.s();
                            }
                            // The socket is stored on both paths, including the refused-header
                            // one, so connection stays non-null and the check at the top skips
                            // reconnects until something clears it.
                            owner.connection = webSocket;
                            e2.f_2 connection = owner.connection;
                            if (connection != null) {
                                // Connection timeout after 12 seconds
                                A.o_2 timeout = new A.o_2(2, owner, connection);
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
