// Adapter: the shrunk name V1.j_2 for okhttp3.internal.connection.RealCall, handing on to the
// okhttp3.Call it holds (made by R1.t_2.newCall). It is itself an okhttp3.Call, so
// TransferProtocol.activeCalls holds only okhttp3.Call objects. e() = execute() (response as
// R1.y_2), d() = cancel().
package V1;

import java.io.IOException;

public class j_2 implements okhttp3.Call {
    public final okhttp3.Call real;

    public j_2(okhttp3.Call real) {
        this.real = real;
    }

    public R1.y_2 e() throws IOException {
        return new R1.y_2(real.execute());
    }

    public void d() {
        cancel();
    }

    @Override
    public okhttp3.Request request() {
        return real.request();
    }

    @Override
    public okhttp3.Response execute() throws IOException {
        return real.execute();
    }

    @Override
    public void enqueue(okhttp3.Callback callback) {
        real.enqueue(callback);
    }

    @Override
    public void cancel() {
        real.cancel();
    }

    @Override
    public boolean isExecuted() {
        return real.isExecuted();
    }

    @Override
    public boolean isCanceled() {
        return real.isCanceled();
    }

    @Override
    public okio.Timeout timeout() {
        return real.timeout();
    }

    @Override
    public okhttp3.Call clone() {
        return new j_2(real.clone());
    }
}
