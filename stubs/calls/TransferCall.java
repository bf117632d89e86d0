// Adapter: the invented name calls.TransferCall for okhttp3.Call (made by http.HttpClient.newCall),
// handing on to it; execute() gives the http.Response adapter.
package calls;

import java.io.IOException;

public final class TransferCall {
    public final okhttp3.Call real;

    public TransferCall(okhttp3.Call real) {
        this.real = real;
    }

    public http.Response execute() throws IOException {
        return new http.Response(real.execute());
    }
}
