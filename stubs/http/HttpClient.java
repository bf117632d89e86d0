// Adapter: the invented name http.HttpClient for okhttp3.OkHttpClient, handing on to it. It is a
// real OkHttpClient built from http.HttpClientBuilder; newCall takes the http.Request adapter and
// returns the calls.TransferCall adapter.
package http;

public final class HttpClient extends okhttp3.OkHttpClient {
    public HttpClient(HttpClientBuilder builder) {
        super(builder.toReal());
    }

    public calls.TransferCall newCall(Request request) {
        return new calls.TransferCall(newCall(request.real));
    }
}
