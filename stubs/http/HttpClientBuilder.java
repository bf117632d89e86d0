// Adapter: the invented name http.HttpClientBuilder for okhttp3.OkHttpClient.Builder, handing on
// to it when http.HttpClient is built. timeout (ms) is applied as the call timeout: connect, read
// and write timeouts already default to 10 s, the call timeout is the one without a limit.
package http;

import java.util.concurrent.TimeUnit;

public final class HttpClientBuilder {
    public boolean followRedirects = true;
    public boolean followSslRedirects = true;
    public boolean retryOnFailure = true;
    public int timeout;

    okhttp3.OkHttpClient.Builder toReal() {
        return new okhttp3.OkHttpClient.Builder().followRedirects(followRedirects)
                .followSslRedirects(followSslRedirects).retryOnConnectionFailure(retryOnFailure)
                .callTimeout(timeout, TimeUnit.MILLISECONDS);
    }
}
