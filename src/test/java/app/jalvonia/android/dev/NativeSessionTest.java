/*
 * Tests of the "nativeSession" command: binding, refreshing, logging out and revoking an account
 * session, and the "revoked" and "transientSession" queries. Each test starts its own Host, takes
 * a session from the device line and binds it, then compares the reply text of each op. Stored
 * credentials are inspected through CredentialsTest's "load", and the server's session records are
 * checked for rotated tokens and revocation. The rate-limit test also reads SessionRetryWindow and
 * the gateway's request count. retryAfter checks parseRetryAfter directly on hand-built okhttp
 * responses.
 */
package app.jalvonia.android.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import launcher.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeSessionTest extends ServerTest {

    /** A new account session from the stand-in server, as the device line hands it to the page. */
    static JSONObject newSession(Host host) throws Exception {
        return new JSONObject(host.handle("{\"device\":\"session\"}").substring("DEVICE session ".length()));
    }

    /**
     * Sends only the op and a session id. "transientSession" is sent with an empty id.
     */
    static String op(Host host, String op, String sessionId) throws Exception {
        return op(host, new JSONObject().put("op", op).put("sessionId", sessionId));
    }

    static String op(Host host, JSONObject args) throws Exception {
        return CredentialsTest.call(host, "nativeSession", args);
    }

    /**
     * Only the first test passes remember true, and after that bind "load" returns the stored
     * token. Tests that pass false and need stored credentials save them themselves, as the revoke
     * test does.
     */
    static String bind(Host host, JSONObject session, String refreshToken, boolean remember) throws Exception {
        return op(host, new JSONObject().put("op", "bind").put("sessionId", session.getString("sessionId"))
            .put("refreshToken", refreshToken).put("remember", remember).put("initial", session));
    }

    /**
     * Cuts off "RESOLVE " and returns the "data" object. A reply shaped as status and code has no
     * "data" object and throws.
     */
    static JSONObject data(String reply) throws Exception {
        return new JSONObject(reply.substring("RESOLVE ".length())).getJSONObject("data");
    }

    @Test
    public void bindRefreshLoadLogoutEndsWithNothingStored() throws Exception {
        Host host = Host.start();
        JSONObject session = newSession(host);
        String sid = session.getString("sessionId");
        assertEquals("RESOLVE {\"data\":{}}", bind(host, session, session.getString("refreshToken"), true));
        JSONObject refreshed = data(op(host, "refresh", sid));
        // Refresh rotates the token: the new token matches the server's record and differs from
        // the one first bound.
        assertEquals(server.sessions.get(sid).refreshToken, refreshed.getString("refreshToken"));
        assertFalse(refreshed.getString("refreshToken").equals(session.getString("refreshToken")));
        String load = CredentialsTest.call(host, "load", new JSONObject());
        // load's "value" is itself a JSON string holding the stored credentials, hence the second
        // parse.
        JSONObject stored = new JSONObject(new JSONObject(load.substring("RESOLVE ".length())).getString("value"));
        assertEquals(refreshed.getString("refreshToken"), stored.getString("refreshToken"));
        assertEquals("RESOLVE {\"data\":{}}", op(host, "logout", sid));
        assertTrue(server.sessions.get(sid).revoked);
        // Logout revokes the session on the server and also empties the stored credentials.
        assertEquals("RESOLVE {}", CredentialsTest.call(host, "load", new JSONObject()));
        assertEquals("RESOLVE {\"data\":true}", op(host, "revoked", sid));
    }

    @Test
    public void revokeOfTheBoundSessionEndsItEverywhere() throws Exception {
        Host host = Host.start();
        JSONObject session = newSession(host);
        String sid = session.getString("sessionId");
        bind(host, session, session.getString("refreshToken"), false);
        CredentialsTest.save(host, new JSONObject().put("sessionId", sid).toString());
        assertEquals("RESOLVE {\"data\":\"" + sid + "\"}", op(host, "transientSession", ""));
        // Only the current session is revoked; any other id still resolves.
        assertEquals("RESOLVE {}", op(host, "revoke", "other"));
        assertEquals("RESOLVE {\"data\":false}", op(host, "revoked", "other"));
        assertEquals("RESOLVE {}", op(host, "revoke", sid));
        assertEquals("RESOLVE {\"data\":true}", op(host, "revoked", sid));
        assertEquals("RESOLVE {}", CredentialsTest.call(host, "load", new JSONObject()));
        assertEquals("RESOLVE {\"data\":null}", op(host, "transientSession", ""));
        assertTrue(server.sessions.get(sid).revoked);
        // The revoke is announced to the page through evaluated JavaScript naming the event and
        // the session id.
        String event = shadowOf(host.activity.webView).getLastEvaluatedJavascript();
        assertTrue(event, event.contains("'jalvonia-session-revoked'") && event.contains(sid));
    }

    @Test
    public void refreshWithARotatedTokenRacesAndWithAWrongOneRevokes() throws Exception {
        Host host = Host.start();
        JSONObject session = newSession(host);
        String sid = session.getString("sessionId");
        bind(host, session, session.getString("refreshToken"), false);
        data(op(host, "refresh", sid));
        // The page binds again with the token the gateway just rotated out: a racing refresh, session kept.
        CredentialsTest.call(host, "clear", new JSONObject());
        bind(host, session, session.getString("refreshToken"), false);
        // The first refresh already rotated that token out, so the gateway reports a race with 409
        // and the session stays unrevoked.
        assertEquals("RESOLVE {\"status\":409,\"code\":\"refresh_raced\"}", op(host, "refresh", sid));
        assertEquals("RESOLVE {\"data\":false}", op(host, "revoked", sid));
        // A token the gateway never issued for the session: 401, and the app revokes the session.
        JSONObject other = newSession(host);
        String otherId = other.getString("sessionId");
        // The other session is bound with the first session's token. The 401 that follows makes
        // the app revoke the other session and drop its transient session.
        bind(host, other, session.getString("refreshToken"), false);
        assertEquals("RESOLVE {\"status\":401,\"code\":\"session_changed\"}", op(host, "refresh", otherId));
        assertEquals("RESOLVE {\"data\":true}", op(host, "revoked", otherId));
        assertEquals("RESOLVE {\"data\":null}", op(host, "transientSession", ""));
    }

    @Test
    public void rateLimitedRefreshKeepsTheRetryWindow() throws Exception {
        Host host = Host.start();
        JSONObject session = newSession(host);
        String sid = session.getString("sessionId");
        bind(host, session, session.getString("refreshToken"), false);
        // Five refreshes succeed, and with this server setup the sixth is answered 429.
        for (int i = 0; i < 5; i++) {
            data(op(host, "refresh", sid));
        }
        assertEquals("RESOLVE {\"status\":429,\"code\":\"rate_limited\"}", op(host, "refresh", sid));
        long wait = SessionRetryWindow.instance.remainingWait(sid);
        // The remaining wait is in milliseconds and stays within ten seconds.
        assertTrue(String.valueOf(wait), wait > 0 && wait <= 10_000);
        // Within the window the app answers 429 itself, without asking the gateway.
        int requests = server.web.getRequestCount();
        assertEquals("RESOLVE {\"status\":429,\"code\":\"rate_limited\"}", op(host, "refresh", sid));
        // The request count is unchanged, proving the 429 came from the app's own window.
        assertEquals(requests, server.web.getRequestCount());
        assertEquals("RESOLVE {\"data\":false}", op(host, "revoked", sid));
    }

    @Test
    public void localRejectionsResolveOtherFailuresReject() throws Exception {
        Host host = Host.start();
        // Refreshing an id that was never bound resolves with 401 session_changed instead of
        // rejecting.
        assertEquals("RESOLVE {\"status\":401,\"code\":\"session_changed\"}", op(host, "refresh", "never-bound"));
        // The logout marks s-out as ended, so binding it later reports session_revoked.
        op(host, "logout", "s-out");
        assertEquals("RESOLVE {\"status\":401,\"code\":\"session_revoked\"}",
            bind(host, new JSONObject().put("sessionId", "s-out"), "r".repeat(43), false));
        assertEquals("REJECT 原生会话更新失败，请稍后重试", bind(host, new JSONObject().put("sessionId", "s-bad"), "short", false));
        // An unknown op is rejected with the same generic message.
        assertEquals("REJECT 原生会话更新失败，请稍后重试", op(host, "rename", "s-bad"));
    }

    @Test
    public void retryAfterIsSecondsOrAnHttpDate() throws Exception {
        // The HTTP-date format: US day and month names, in GMT.
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        http.setTimeZone(TimeZone.getTimeZone("GMT"));
        // A number of seconds becomes milliseconds: 120 gives 120,000.
        assertEquals(Long.valueOf(120_000), retryAfter("120"));
        long ahead = retryAfter(http.format(new Date(System.currentTimeMillis() + 60_000)));
        // A date 60 s ahead gives more than 58,000 ms and at most 60,000 ms. The format drops the
        // milliseconds, and time passes between formatting and parsing.
        assertTrue(String.valueOf(ahead), ahead > 58_000 && ahead <= 60_000);
        // A date already past gives zero, and a negative number of seconds gives null.
        assertEquals(Long.valueOf(0), retryAfter(http.format(new Date(System.currentTimeMillis() - 60_000))));
        assertNull(retryAfter("-5"));
    }

    static Long retryAfter(String value) {
        // The response is minimal: a 429 with only the Retry-After header, for parseRetryAfter to
        // read.
        okhttp3.Response response = new okhttp3.Response.Builder().request(new okhttp3.Request.Builder().url("https://x/").build())
            .protocol(okhttp3.Protocol.HTTP_1_1).code(429).message("").header("Retry-After", value).build();
        return SessionRetryWindowKt.parseRetryAfter(response);
    }
}
