// Adapter: the invented name outcome.FailureBox for kotlin.Result.Failure (a final class): the failed
// outcome of a runCatching block, holding its exception.
package outcome;

public final class FailureBox implements java.io.Serializable {
    public final Throwable exception;

    public FailureBox(Throwable exception) { this.exception = exception; }
}
