// Adapter: the shrunk name G.e_2 for okhttp3.Request.Builder, handing on to it: p = url(String),
// h = header, n = tag(Object), i = method(method, body), a() = build() (as R1.v_2).
package G;

public final class e_2 {
    private final okhttp3.Request.Builder real = new okhttp3.Request.Builder();

    public e_2 p(String url) {
        real.url(url);
        return this;
    }

    public e_2 h(String name, String value) {
        real.header(name, value);
        return this;
    }

    public e_2 n(Object tag) {
        real.tag(tag);
        return this;
    }

    public e_2 i(String method, R1.w_2 body) {
        real.method(method, body == null ? null : body.real);
        return this;
    }

    public R1.v_2 a() {
        return new R1.v_2(real.build());
    }
}
