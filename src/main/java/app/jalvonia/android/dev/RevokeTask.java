/*
 * Runnable that NativeSession.revoke queues on NativeSession.executor after the first revoke of a
 * session id (kind 0, arg = that id). It is the tear-down of a revoked session: the forget
 * callback that startSession stored in loginCallback (CredentialPlugin.forgetSession with the
 * WebView event) is captured first, the session fields are cleared when the revoked id is the
 * active one (clearSession also nulls loginCallback, so its refresh token is captured too), the
 * callback runs for the id, and then, as logout does, the auth gateway's revoke action is called
 * with that refresh token. markRevoked has already cancelled the id's calls and job runs, so the
 * revoke holds locally whatever the gateway answers. The constructor keeps the (kind, arg) shape
 * of the code that builds it; no other kind is built.
 */
package app.jalvonia.android.dev;

import java.io.IOException;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;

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
        String refresh = null;
        if (session.equals(NativeSession.sessionId)) {
            refresh = NativeSession.refreshToken;
            NativeSession.clearSession();
        }
        try {
            if (forget != null) {
                forget.invoke(session);
            }
        } finally {
            if (refresh != null && refresh.length() > 0) {
                try {
                    NativeSession.postAuthRequest("revoke", new JSONObject().put("sessionId", session).put("refreshToken", refresh));
                } catch (NativeSession.Rejected | IOException | JSONException ignored) {
                    // Already revoked here; a gateway that refuses or cannot be reached changes nothing.
                }
            }
        }
    }
}
