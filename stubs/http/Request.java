// Adapter: the invented name http.Request for okhttp3.Request (a final class), holding the real
// request (made by builders.RequestBuilder).
package http;

public final class Request {
    public final okhttp3.Request real;

    public Request(okhttp3.Request real) {
        this.real = real;
    }
}
