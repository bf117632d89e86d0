/*
 * Sends an authenticated JSON request for a session and returns the parsed response body. Each
 * call is registered in the shared TransferProtocol.activeCalls set while it runs. A 401 on the
 * first attempt triggers a token refresh through NativeSession.executor and then one more attempt.
 * A refresh that loses a race with another refresh (409 "refresh_raced") is retried after
 * exponential backoff.
 */
package app.jalvonia.android.dev;

import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import kotlin.io.CloseableKt;

public final class SessionApiKt {
    /**
     * json may be null for a bodyless request. check is invoked before every attempt, every
     * refresh try and every backoff step. An empty 2xx body yields an empty JSONObject.
     */
    public static final JSONObject sessionRequest(String sid, String path, String method, JSONObject json, F1.a_2 check) {
        try {
            Call call;
            String string;
            G1.i.e("sid", sid);
            G1.i.e("path", path);
            G1.i.e("method", method);
            G1.i.e("check", check);
            // There are at most two attempts, and only attempt 0 can take the 401-refresh path.
            for (int attempt = 0; attempt < 2; attempt++) {
                check.a();
                // The token is read again on each attempt, so the second attempt sends whatever
                // token the refresh produced.
                String accessToken = NativeSession.getAccessToken(sid);
                Request.Builder builder = new Request.Builder();
                builder.tag(sid);
                builder.url("https://gateway.example/api".concat(path));
                builder.header("Authorization", "Bearer ".concat(accessToken));
                RequestBody requestBody = null;
                // A body is attached only when json is non-null; otherwise builder.method receives the
                // method with a null body.
                if (json != null && (string = json.toString()) != null) {
                    requestBody = RequestBody.create(string, MediaType.get("application/json"));
                }
                builder.method(method, requestBody);
                Request request = builder.build();
                Set set = TransferProtocol.activeCalls;
                // The call is added under the set's lock and removed on both the success path and
                // the failure path, so the set only ever holds calls that are still in progress.
                synchronized (set) {
                    Object obj = request.tag();
                    if (obj != null) {
                        NativeSession.getAccessToken((String) obj);
                        call = TransferProtocol.client.newCall(request);
                        set.add(call);
                    } else {
                        // A null result from request.tag() aborts before any call is created or
                        // registered.
                        throw new IllegalStateException("Required value was null.");
                    }
                }
                JSONObject result = null;
                try {
                    Response response = call.execute();
                    try {
                        int code = response.code();
                        // A 401 on attempt 0 leaves result null to request a refresh. A 401 on
                        // attempt 1, or any other non-2xx code, throws TransferProtocol.Http.
                        if (code != 401 || attempt != 0) {
                            if (!(200 <= code && code < 300)) {
                                throw new TransferProtocol.Http(response, false);
                            }
                            String body = null;
                            ResponseBody responseBody = response.body();
                            if (responseBody != null) {
                                body = responseBody.string();
                            }
                            if (body == null) {
                                body = "";
                            }
                            result = new JSONObject(body.length() == 0 ? "{}" : body);
                        }
                    } catch (Throwable th) {
                        CloseableKt.closeFinally(response, th);
                        throw th;
                    }
                    // The response is closed on success. A throw goes through closeFinally with
                    // the throwable first.
                    response.close();
                } catch (Throwable th4) {
                    synchronized (set) {
                        set.remove(call);
                    }
                    throw th4;
                }
                synchronized (set) {
                    set.remove(call);
                }
                // A non-null result means a 2xx was parsed; null means the first attempt got a
                // 401.
                if (result != null) {
                    return result;
                }
                // The first attempt was rejected with 401: refresh the session and try again
                for (int refreshTry = 0; refreshTry < 4; refreshTry++) {
                    check.a();
                    try {
                        // Submits the refresh task with the session and the rejected token, then
                        // blocks until it finishes. On success, the break at the end of this loop
                        // hands control to the second attempt.
                        NativeSession.executor.submit(new SessionTask(6, sid, accessToken)).get();
                    } catch (ExecutionException e5) {
                        // The cause is unwrapped so the original failure is what gets inspected
                        // and rethrown.
                        Throwable cause = e5.getCause();
                        if (cause == null) {
                            cause = e5;
                        }
                        if (cause instanceof NativeSession.Rejected) {
                            NativeSession.Rejected rejected = (NativeSession.Rejected) cause;
                            // Only a 409 with reason "refresh_raced" is retried. Every other
                            // failure propagates as-is.
                            if (rejected.code == 409 && G1.i.a(rejected.reason, "refresh_raced")) {
                                if (refreshTry == 3) {
                                    throw new IllegalStateException("登录刷新暂时冲突，请稍后继续传输", cause);
                                }
                                // Another refresh won the race: back off exponentially before retrying
                                int waits = 1 << refreshTry;
                                // The waits are 1, 2 and 4 steps of 250 ms after tries 0, 1 and 2
                                // (250 ms, 500 ms, 1 s). A race on the fourth try throws instead.
                                for (int wait = 0; wait < waits; wait++) {
                                    check.a();
                                    NativeSession.getAccessToken(sid);
                                    Thread.sleep(250);
                                }
                                continue;
                            }
                        }
                        throw cause;
                    }
                    break;
                }
            }
            throw new IllegalStateException("登录已失效");
        } catch (Throwable thrown) {
            // Any throwable, including checked ones such as InterruptedException, escapes
            // unchanged without being declared.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Bit 4 of mask makes the method default to "GET". The body is always null here.
     */
    public static JSONObject sessionRequest$default(String sid, String path, String method, F1.a_2 check, int mask) {
        if ((mask & 4) != 0) {
            method = "GET";
        }
        return sessionRequest(sid, path, method, null, check);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
