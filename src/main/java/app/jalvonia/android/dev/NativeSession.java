/*
 * Holds one process-wide login session in static fields and talks to the auth gateway to refresh
 * it, log it out and revoke it. startSession installs the session id, a refresh token and an
 * optional cached session object. getAccessToken and the ownership checks read currentSession.
 * refreshSession replaces currentSession with a new session object from a POST to the refresh
 * action and, when remember is set, passes a JSON record to rememberCallback. Revocation is
 * one-way per id: markRevoked adds the id to revokedSessions and cancels matching transfers and
 * job runs, and every later check on that id fails with 401 session_revoked.
 */
package app.jalvonia.android.dev;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Result;
import kotlin.Unit;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class NativeSession {
    /**
     * Carries a status code, a short reason code and an optional retry delay. postAuthRequest
     * fills these from the gateway response, and local checks use 401 or 429 with reasons such as
     * session_changed, session_revoked and rate_limited.
     */
    public static final class Rejected extends Exception {
        public final int code;
        public final String reason;
        /**
         * Null when no retry hint was parsed; refreshSession passes it to
         * SessionRetryWindow.recordRetryAfter either way.
         */
        public final Long retryAfter;

        public Rejected(int code, String reason, Long retryAfter) {
            super(reason);
            this.code = code;
            this.reason = reason;
            this.retryAfter = retryAfter;
        }
    }

    /**
     * A single thread, so RevokeTask jobs run one at a time, in submission order, off the caller's
     * thread.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public static final OkHttpClient httpClient;
    public static String sessionId = "";
    public static String refreshToken = "";
    /**
     * Every reader copies this into a local first, so a concurrent replacement cannot change the
     * object between the id check and the field read; null means no session object is cached.
     */
    public static volatile JSONObject currentSession = null;
    public static boolean remember = false;
    public static Function1<? super String, Unit> rememberCallback = null;
    public static Function1<? super String, Unit> loginCallback = null;
    /**
     * Ids are only added here, and clearSession leaves the set untouched, so a revoked id stays
     * rejected by startSession, getAccessToken and refreshSession.
     */
    public static final ConcurrentHashMap.KeySetView<String, Boolean> revokedSessions = ConcurrentHashMap.newKeySet();

    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Redirects and automatic retries are off, so each auth POST is sent once to the exact URL
        // and a 3xx reply surfaces as a non-2xx Rejected.
        builder.followRedirects(false);
        builder.followSslRedirects(false);
        builder.retryOnConnectionFailure(false);
        builder.callTimeout(10L, TimeUnit.SECONDS);
        httpClient = builder.build();
    }

    /**
     * Returns the access token only when the cached session object belongs to the given id. A
     * revoked id throws 401 session_revoked, and a missing or different cached object throws 401
     * session_changed.
     */
    public static String getAccessToken(String session) throws Rejected, JSONException {
        Intrinsics.checkNotNullParameter(session, "session");
        checkNotRevoked(session);
        JSONObject local = currentSession;
        String accessToken = null;
        if (local != null) {
            JSONObject object = !Intrinsics.areEqual(local.optString("sessionId"), session) ? null : local;
            if (object != null) {
                accessToken = object.getString("accessToken");
            }
        }
        if (accessToken == null) {
            throw new Rejected(401, "session_changed", null);
        }
        return accessToken;
    }

    public static void startSession(String sessionId, String refreshToken, boolean remember, JSONObject nextSession, Function1<? super String, Unit> persistSession, Function1<? super String, Unit> emitLoginReady) throws Rejected {
        checkNotRevoked(sessionId);
        loginCallback = emitLoginReady;
        // The refresh token must be exactly 43 characters from letters, digits, underscore or
        // hyphen; on failure nothing but loginCallback has been changed yet.
        if (StringsKt.isBlank(sessionId) || !Pattern.compile("[A-Za-z0-9_-]{43}").matcher(refreshToken).matches()) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        SessionRetryWindow.instance.setSession(sessionId);
        // Tokens and the cached object change only when the id changes; a repeat call with the
        // same id keeps the existing refresh token and session object and updates only remember
        // and the persist callback.
        if (!Intrinsics.areEqual(NativeSession.sessionId, sessionId)) {
            // nextSession is kept only if its own sessionId matches, so an object for another id
            // is discarded.
            if (nextSession != null && Intrinsics.areEqual(nextSession.optString("sessionId"), sessionId)) {
                currentSession = nextSession;
            } else {
                currentSession = null;
            }
            NativeSession.sessionId = sessionId;
            NativeSession.refreshToken = refreshToken;
        }
        NativeSession.remember = remember;
        rememberCallback = persistSession;
    }

    /**
     * Resets every session field to its empty state; the revoked set and the retry window's
     * records for other ids are not touched here.
     */
    public static void clearSession() {
        SessionRetryWindow.instance.setSession(null);
        sessionId = "";
        refreshToken = "";
        currentSession = null;
        rememberCallback = null;
        loginCallback = null;
        remember = false;
    }

    public static boolean isCurrentSession(String session) {
        JSONObject local = currentSession;
        return Intrinsics.areEqual(local != null ? local.optString("sessionId") : null, session);
    }

    public static boolean isRevoked(String session) {
        Intrinsics.checkNotNullParameter(session, "session");
        return revokedSessions.contains(session);
    }

    /**
     * The old refresh token is captured before clearSession wipes it, and only when the given id
     * is the active one. The remote revoke callback runs first, and the logout POST still runs in
     * finally even if that callback throws.
     */
    public static void logout(String session, Function1<? super String, Unit> revokeRemoteSession) throws Rejected, IOException, JSONException {
        String currentRefresh = null;
        if (Intrinsics.areEqual(sessionId, session)) {
            String oldRefresh = refreshToken;
            clearSession();
            currentRefresh = oldRefresh;
        }
        try {
            revokeRemoteSession.invoke(session);
        } finally {
            if (currentRefresh != null) {
                JSONObject body = new JSONObject().put("sessionId", session).put("refreshToken", currentRefresh);
                Intrinsics.checkNotNullExpressionValue(body, "put(...)");
                postAuthRequest("logout", body);
            }
        }
    }

    /**
     * True only for an unrevoked id that matches the cached session object and whose user.id
     * equals userId; a session object without a user object never matches.
     */
    public static boolean isSessionOwnedBy(String userId, String session) {
        Intrinsics.checkNotNullParameter(userId, "owner");
        Intrinsics.checkNotNullParameter(session, "session");
        if (isRevoked(session)) return false;
        JSONObject local = currentSession;
        if (local == null || !Intrinsics.areEqual(local.optString("sessionId"), session)) return false;
        JSONObject user = local.optJSONObject("user");
        return Intrinsics.areEqual(user != null ? user.optString("id") : null, userId);
    }

    public static boolean ownsCurrentSession(String userId) {
        JSONObject local = currentSession;
        String session = null;
        if (local != null) {
            String optString = local.optString("sessionId");
            Intrinsics.checkNotNullExpressionValue(optString, "optString(...)");
            session = optString;
        }
        return session != null && isSessionOwnedBy(userId, session);
    }

    /**
     * Sends body as JSON to the auth endpoint plus action and reads the whole response
     * synchronously. Any status outside 200 to 299 becomes Rejected with the body's error field,
     * or request_failed when that cannot be read, plus the value from parseRetryAfter. A 2xx with
     * an empty body yields an empty JSONObject.
     */
    public static JSONObject postAuthRequest(String action, JSONObject body) throws Rejected, IOException, JSONException {
        Request.Builder builder = new Request.Builder();
        builder.url("https://gateway.messenger.example/api/auth/".concat(action));
        builder.method("POST", RequestBody.create(body.toString(), MediaType.get("application/json")));
        Request request = builder.build();
        Response response = httpClient.newCall(request).execute();
        JSONObject result;
        try {
            ResponseBody body2 = response.body();
            // A missing body counts as the empty string, so a failing status then falls back to
            // request_failed.
            String raw = body2 != null ? body2.string() : null;
            if (raw == null) {
                raw = "";
            }
            int code = response.code();
            if (!(200 <= code && code < 300)) {
                Object obj;
                try {
                    obj = new JSONObject(raw).getString("error");
                } catch (Throwable th) {
                    obj = new Result.Failure(th);
                }
                if (obj instanceof Result.Failure) {
                    obj = "request_failed";
                }
                Intrinsics.checkNotNullExpressionValue(obj, "getOrDefault(...)");
                String reason = (String) obj;
                Long retryAfter = SessionRetryWindowKt.parseRetryAfter(response);
                throw new Rejected(code, reason, retryAfter);
            }
            result = StringsKt.isBlank(raw) ? new JSONObject() : new JSONObject(raw);
        } catch (Throwable th) {
            CloseableKt.closeFinally(response, th);
            throw th;
        }
        response.close();
        return result;
    }

    /**
     * Only the first revoke of an id schedules RevokeTask; later calls return because markRevoked
     * reports the id was already present.
     */
    public static void revoke(String session) {
        Intrinsics.checkNotNullParameter(session, "session");
        if (!markRevoked(session)) {
            return;
        }
        executor.execute(new RevokeTask(0, session));
    }

    /**
     * Exchanges the stored refresh token for a new session object. Checked exceptions are rethrown
     * unchanged through sneakyThrow, so callers can receive Rejected or JSONException even though
     * none is declared.
     */
    public static JSONObject refreshSession(String sessionId, String rejectedAccessToken) {
        try {
            SessionRetryWindow retryRate = SessionRetryWindow.instance;
            Intrinsics.checkNotNullParameter(sessionId, "session");
            Intrinsics.checkNotNullParameter(rejectedAccessToken, "rejectedAccess");
            checkNotRevoked(sessionId);
            // Only the active id with a non-empty refresh token may refresh; anything else is 401
            // session_changed.
            if (!sessionId.equals(NativeSession.sessionId) || refreshToken.length() == 0) {
                throw new Rejected(401, "session_changed", null);
            }
            // An empty rejectedAccessToken never takes the shortcut below and always goes to the
            // gateway.
            JSONObject current = currentSession;
            // Another caller already refreshed past the rejected token.
            if (current != null && !Intrinsics.areEqual(current.getString("accessToken"), rejectedAccessToken) && rejectedAccessToken.length() > 0) {
                return current;
            }
            // A positive wait from SessionRetryWindow throws 429 rate_limited carrying the
            // remaining wait instead of calling the gateway.
            long wait = retryRate.remainingWait(sessionId);
            if (wait > 0) {
                throw new Rejected(429, "rate_limited", wait);
            }
            JSONObject data;
            try {
                JSONObject body = new JSONObject().put("sessionId", NativeSession.sessionId).put("refreshToken", refreshToken);
                Intrinsics.checkNotNullExpressionValue(body, "put(...)");
                data = postAuthRequest("refresh", body);
            } catch (Rejected error) {
                // The retry hint is recorded for every rejection, before deciding whether to
                // revoke.
                retryRate.recordRetryAfter(sessionId, error.retryAfter);
                // Only a 401 or a session_changed reason revokes the session locally; other errors
                // such as 429 or 500 are rethrown and leave it usable.
                if (error.code != 401 && !Intrinsics.areEqual(error.reason, "session_changed")) {
                    throw error;
                }
                revoke(sessionId);
                throw error;
            }
            if (!Intrinsics.areEqual(data.getString("sessionId"), sessionId)) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            String token = data.getString("refreshToken");
            Intrinsics.checkNotNullExpressionValue(token, "getString(...)");
            refreshToken = token;
            // Revocation is checked again after the network call, so a revoke made during the
            // request keeps the new object out of currentSession, although refreshToken has
            // already been replaced.
            checkNotRevoked(sessionId);
            currentSession = data;
            if (!remember) {
                return data;
            }
            Function1<? super String, Unit> persist = rememberCallback;
            if (persist == null) {
                throw new IllegalStateException("Required value was null.");
            }
            // The persisted record holds only refreshToken, sessionId and rememberedUntil; a reply
            // without rememberedUntil throws JSONException after currentSession was already
            // updated.
            String persistedSession = new JSONObject().put("refreshToken", refreshToken).put("sessionId", NativeSession.sessionId).put("rememberedUntil", data.getString("rememberedUntil")).toString();
            Intrinsics.checkNotNullExpressionValue(persistedSession, "toString(...)");
            persist.invoke(persistedSession);
            return data;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Adds the id and, only on the first add, cancels every active call whose request tag is
     * that id, then calls the cancel action of each job run
     * with that sessionId. Calls are collected under the activeCalls lock but cancelled after it
     * is released, while job runs are cancelled while holding the Jobs lock.
     */
    public static boolean markRevoked(String session) {
        Intrinsics.checkNotNullParameter(session, "session");
        if (!revokedSessions.add(session)) {
            return false;
        }
        Iterable calls = TransferProtocol.activeCalls;
        ArrayList matchingCalls;
        synchronized (calls) {
            matchingCalls = new ArrayList();
            for (Object element : calls) {
                okhttp3.Call call = (okhttp3.Call) element;
                if (Intrinsics.areEqual(call.request().tag(), session)) {
                    matchingCalls.add(element);
                }
            }
        }
        for (Object element : matchingCalls) {
            ((okhttp3.Call) element).cancel();
        }
        synchronized (Jobs.instance) {
            Iterable runs = Jobs.runs.values();
            Intrinsics.checkNotNullExpressionValue(runs, "<get-values>(...)");
            ArrayList matchingRuns = new ArrayList();
            for (Object element : runs) {
                Jobs.Run run = (Jobs.Run) element;
                if (Intrinsics.areEqual(run.sessionId, session)) {
                    matchingRuns.add(element);
                }
            }
            for (Object element : matchingRuns) {
                Jobs.Run run = (Jobs.Run) element;
                Lambda cancelAction = run.cancelAction;
                if (cancelAction != null) {
                    ((F1.a_2) cancelAction).a();
                }
            }
        }
        return true;
    }

    /**
     * Returns the id only for a non-empty, non-revoked, non-remembered session whose cached object
     * carries the same id; a remembered session always gives null.
     */
    public static String getActiveSessionId() {
        String retained = sessionId;
        boolean isSessionActive = !remember && retained.length() > 0 && !isRevoked(retained);
        JSONObject local = currentSession;
        return isSessionActive && Intrinsics.areEqual(local != null ? local.optString("sessionId") : null, retained) ? retained : null;
    }

    public static void checkNotRevoked(String session) throws Rejected {
        if (isRevoked(session)) {
            throw new Rejected(401, "session_revoked", null);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
