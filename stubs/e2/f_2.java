// Adapter: the shrunk name e2.f_2 for okhttp3.internal.ws.RealWebSocket, handing on to the public
// okhttp3.WebSocket that OkHttpClient.newWebSocket returns.
//
// Design: the project compares sockets by identity (connection == ws, syncingConnection ==
// socket) between the socket R1.t_2.newWebSocket returned and the sockets its WebSocketListener
// is handed. So exactly one wrapper exists per real socket: of(webSocket) returns it, creating it
// on first use (whichever comes first, newWebSocket or a listener callback). The listener passes
// e2.f_2.of(webSocket) wherever project code takes an R1.C_2. The registry holds the wrappers
// weakly, so a socket nobody refers to any more is not kept.
package e2;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

public final class f_2 implements R1.C_2 {
    private static final Map<okhttp3.WebSocket, WeakReference<f_2>> WRAPPERS = new WeakHashMap<>();

    public static f_2 of(okhttp3.WebSocket webSocket) {
        synchronized (WRAPPERS) {
            WeakReference<f_2> ref = WRAPPERS.get(webSocket);
            f_2 wrapper = ref == null ? null : ref.get();
            if (wrapper == null) {
                wrapper = new f_2(webSocket);
                WRAPPERS.put(webSocket, new WeakReference<>(wrapper));
            }
            return wrapper;
        }
    }

    public final okhttp3.WebSocket real;
    /** RealWebSocket's upgrade call; its only use, d(), cancels the socket (WebSocket.cancel()). */
    public final V1.j_2 g;

    private f_2(okhttp3.WebSocket real) {
        this.real = real;
        this.g = new V1.j_2(null) {
            @Override
            public void cancel() {
                f_2.this.real.cancel(); // the inherited field j_2.real (null here) would shadow the parameter
            }
        };
    }

    /** close(code, reason). */
    public boolean b(int code, String reason) {
        return real.close(code, reason);
    }

    /** send(ByteString) for the f2.k_2 adapter. */
    public boolean send(f2.k_2 bytes) {
        return real.send(bytes.real);
    }

    @Override
    public okhttp3.Request request() {
        return real.request();
    }

    @Override
    public long queueSize() {
        return real.queueSize();
    }

    @Override
    public boolean send(String text) {
        return real.send(text);
    }

    @Override
    public boolean send(okio.ByteString bytes) {
        return real.send(bytes);
    }

    @Override
    public boolean close(int code, String reason) {
        return real.close(code, reason);
    }

    @Override
    public void cancel() {
        real.cancel();
    }
}
