// Adapter: the shrunk name R1.z_2 for okhttp3.ResponseBody, handing on to the real body it holds.
// v() = string().
package R1;

import java.io.IOException;

public final class z_2 {
    public final okhttp3.ResponseBody real;

    public z_2(okhttp3.ResponseBody real) {
        this.real = real;
    }

    public String v() throws IOException {
        return real.string();
    }
}
