// Adapter: the invented name builders.RequestBuilder for okhttp3.Request.Builder, handing on to
// it; build() gives the http.Request adapter.
package builders;

public final class RequestBuilder {
    private final okhttp3.Request.Builder real = new okhttp3.Request.Builder();

    public RequestBuilder url(String url) {
        real.url(url);
        return this;
    }

    public RequestBuilder method(String method, okhttp3.RequestBody body) {
        real.method(method, body);
        return this;
    }

    public http.Request build() {
        return new http.Request(real.build());
    }
}
