/*
 * Runnable that NativeSession.revoke queues on NativeSession.executor after the first revoke of a
 * session id (kind 0, arg = that id). It is the local tear-down of a revoked session: the forget
 * callback that startSession stored in loginCallback (CredentialPlugin.forgetSession with the
 * WebView event) is captured first, the session fields are cleared when the revoked id is the
 * active one (clearSession also nulls loginCallback), and then the callback runs for the id.
 * No request goes to the auth gateway here; markRevoked has already cancelled the id's calls and
 * job runs. The constructor keeps the (kind, arg) shape of the code that builds it; no other kind
 * is built.
 */
package app.jalvonia.android.dev;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class RevokeTask implements Runnable {
    public final int kind;
    public final Object arg;

    public RevokeTask(int kind, Object arg) {
        this.kind = kind;
        this.arg = arg;
    }

    @Override
    public final void run() {
        if (kind != 0) {
            throw new UnsupportedOperationException("RevokeTask kind " + kind);
        }
        String session = (String) arg;
        Function1<? super String, Unit> forget = NativeSession.loginCallback;
        if (session.equals(NativeSession.sessionId)) {
            NativeSession.clearSession();
        }
        if (forget != null) {
            forget.invoke(session);
        }
    }
}
