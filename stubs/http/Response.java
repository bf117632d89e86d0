// Adapter: the invented name http.Response for okhttp3.Response, handing on to the real response:
// code = code(), body = body(), close(). It extends the R1.y_2 adapter of the same class, since
// SessionRetryWindowKt.parseRetryAfter(R1.y_2) is given it.
package http;

public final class Response extends R1.y_2 {
    public final int code;
    public final ResponseBody body;

    public Response(okhttp3.Response real) {
        super(real);
        this.code = real.code();
        this.body = real.body() == null ? null : new ResponseBody(real.body());
    }
}
