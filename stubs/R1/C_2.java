// Adapter: the shrunk name R1.C_2 for okhttp3.WebSocket. The project only uses it as a type; its
// one implementation is e2.f_2, the wrapper kept once per real socket (see e2.f_2), so socket
// identity checks (connection == ws) hold. A WebSocketListener turns the okhttp3.WebSocket it is
// handed into this type with e2.f_2.of(webSocket).
package R1;

public interface C_2 extends okhttp3.WebSocket {
}
