// Adapter: the shrunk name R1.t_2 for okhttp3.OkHttpClient, handing on to it. It is a real
// OkHttpClient (the class is open), built from the R1.s_2 builder adapter; the newCall and
// newWebSocket overloads take the R1.v_2 request adapter and return the call and socket adapters
// the project code is typed with (V1.j_2, e2.f_2).
package R1;

public class t_2 extends okhttp3.OkHttpClient {
    public t_2(s_2 builder) {
        super(builder.toReal());
    }

    public V1.j_2 newCall(v_2 request) {
        return new V1.j_2(newCall(request.real));
    }

    public e2.f_2 newWebSocket(v_2 request, okhttp3.WebSocketListener listener) {
        return e2.f_2.of(newWebSocket(request.real, listener));
    }
}
