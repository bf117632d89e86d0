package app.jalvonia.android.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import launcher.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends ServerTest {

    @Test
    public void pageCallsAndDeviceLinesReachTheAppAndTheStandInServer() throws Exception {
        Host host = Host.start();
        assertTrue(host.handle("{\"cmd\":\"deviceName\",\"args\":{}}").startsWith("RESOLVE \"Android ("));
        assertEquals("REJECT 仅支持打开不含凭据的 HTTP/HTTPS 网页链接",
            host.handle("{\"cmd\":\"openWebUrl\",\"args\":{\"value\":\"ftp://example.org/x\"}}"));
        String session = host.handle("{\"device\":\"session\"}");
        // The reply is the "DEVICE session " prefix followed by a JSON payload, so the prefix is
        // cut off before the session id is parsed.
        String sid = new JSONObject(session.substring("DEVICE session ".length())).getString("sessionId");
        assertTrue(server.sessions.containsKey(sid));
        // The app's own auth call reaches the stand-in gateway, which refuses a session it does not hold.
        try {
            NativeSession.postAuthRequest("refresh", new JSONObject().put("sessionId", "unknown").put("refreshToken", "x"));
        } catch (NativeSession.Rejected rejected) {
            assertEquals(401, rejected.code);
            assertEquals("session_revoked", rejected.reason);
            return;
        }
        // Reached only when postAuthRequest returns without throwing Rejected.
        throw new AssertionError("not rejected");
    }
}
