// Adapter: the invented name http.ResponseBody for okhttp3.ResponseBody, handing on to the real
// body it holds.
package http;

import java.io.IOException;

public final class ResponseBody {
    public final okhttp3.ResponseBody real;

    public ResponseBody(okhttp3.ResponseBody real) {
        this.real = real;
    }

    public String string() throws IOException {
        return real.string();
    }
}
