// Adapter: the shrunk name R1.y_2 for okhttp3.Response (a final class), handing on to the real
// response it holds: l = code(), n = headers(), o = body() (as R1.z_2), d(response, name) =
// header(name), close(). http.Response extends it, so either can be passed where R1.y_2 is taken.
package R1;

public class y_2 implements java.io.Closeable {
    public final okhttp3.Response real;
    public final int l;
    public final okhttp3.Headers n;
    public final z_2 o;

    public y_2(okhttp3.Response real) {
        this.real = real;
        this.l = real.code();
        this.n = real.headers();
        this.o = real.body() == null ? null : new z_2(real.body());
    }

    public static String d(y_2 response, String name) {
        return response.real.header(name);
    }

    @Override
    public void close() {
        real.close();
    }
}
