// Adapter: the shrunk name R1.v_2 for okhttp3.Request (a final class), handing on to the real
// request it holds. b() = tag().
package R1;

public final class v_2 {
    public final okhttp3.Request real;

    public v_2(okhttp3.Request real) {
        this.real = real;
    }

    public Object b() {
        return real.tag();
    }
}
