// Adapter: the shrunk name R1.w_2 for okhttp3.RequestBody, holding the real body (G.e_2.i hands
// it on to Request.Builder.method).
package R1;

public final class w_2 {
    public final okhttp3.RequestBody real;

    public w_2(okhttp3.RequestBody real) {
        this.real = real;
    }
}
