// Adapter: the shrunk name R1.s_2 for okhttp3.OkHttpClient.Builder, handing on to it. The fields
// the code sets (z = ping interval in ms, h = followRedirects, i_2 = followSslRedirects) are
// applied to a real Builder when R1.t_2 is built.
package R1;

import java.util.concurrent.TimeUnit;

public final class s_2 {
    public int z;
    public boolean h = true;
    public boolean i_2 = true;

    okhttp3.OkHttpClient.Builder toReal() {
        return new okhttp3.OkHttpClient.Builder().pingInterval(z, TimeUnit.MILLISECONDS)
                .followRedirects(h).followSslRedirects(i_2);
    }
}
