// Adapter: the shrunk name s1.c_2 for kotlin.Result.Failure (a final class): the failed outcome of a
// runCatching block, holding its exception; q0.v_2.a reads it back.
package s1;

public final class c_2 implements java.io.Serializable {
    public final Throwable exception;

    public c_2(Throwable exception) { this.exception = exception; }
}
