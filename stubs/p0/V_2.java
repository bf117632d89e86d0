// Adapter: the shrunk name p0.V_2 for okhttp3.RequestBody's companion, handing on to it:
// i(content, type) = RequestBody.create(content, type), as the R1.w_2 adapter.
package p0;

public final class V_2 {
    public static R1.w_2 i(String content, okhttp3.MediaType type) {
        return new R1.w_2(okhttp3.RequestBody.create(content, type));
    }
}
