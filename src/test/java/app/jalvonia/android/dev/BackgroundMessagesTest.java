/*
 * Exercises background message notifications through the host. Each test starts with a new account
 * bound as the page binds it, notification permission granted and content shown. It configures the
 * socket while in the foreground, then stops the activity so the background service receives
 * frames. Other users' actions are triggered by posting to the test server through the device, and
 * visible message notifications are polled with until() as sorted "title/text" strings. After each
 * test, background messages are switched off for the current session.
 */
package app.jalvonia.android.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

import launcher.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackgroundMessagesTest extends ServerTest {
    Host host;
    JSONObject session;
    String sid;
    String uid;
    /**
     * New per account(), so each account talks in its own conversation.
     */
    String cid;

    /** A new account bound as the page binds it, notifications allowed and showing content. */
    @Before
    public void start() throws Exception {
        host = Host.start();
        assertEquals("WAIT permission", call("requestNotifications", args()));
        assertEquals("RESOLVE true", host.handle("{\"device\":\"permission\",\"grant\":true}"));
        account();
    }

    void account() throws Exception {
        session = new JSONObject(host.handle("{\"device\":\"session\"}").substring("DEVICE session ".length()));
        sid = session.getString("sessionId");
        uid = session.getJSONObject("user").getString("id");
        // Drawn again by every call, so the second account in a test gets a new conversation.
        cid = UUID.randomUUID().toString();
        call("nativeSession", args("op", "bind", "sessionId", sid, "refreshToken", session.getString("refreshToken"),
            "initial", session));
        // Mode "always" puts the message text in notifications, which shown() compares.
        call("notificationPrivacy", args("sessionId", sid, "mode", "always"));
    }

    @After
    public void stop() throws Exception {
        // Runs after each test so no background service outlives it.
        call("configureBackgroundMessages", args("enabled", false, "sessionId", sid));
    }

    String call(String cmd, JSONObject args) throws Exception {
        return host.handle(new JSONObject().put("cmd", cmd).put("args", args).toString());
    }

    String configure(String url, String access) throws Exception {
        // Turns on background messages for the current account with the given socket URL and
        // access token.
        return call("configureBackgroundMessages", args("enabled", true, "url", url, "access", access,
            "sessionId", sid, "userId", uid));
    }

    String status() throws Exception {
        // detail true answers a state name ("running", "stopped", "failed"); without it the
        // command answers true or false.
        return call("backgroundStatus", args("sid", sid, "detail", true));
    }

    /** What the stand-in server is asked to do for another user or device. */
    JSONObject server(String path, JSONObject body) throws Exception {
        String out = host.handle(new JSONObject().put("device", "server").put("path", path).put("body", body).toString());
        // Any answer other than status 200 fails the test at once, showing the raw answer.
        assertTrue(out, out.startsWith("DEVICE server 200 "));
        return new JSONObject(out.substring("DEVICE server 200 ".length()));
    }

    /** A member posts text to a conversation of Ann, Bob and this account; returns the message id. */
    String send(String conversation, String sender, String text) throws Exception {
        // Members map user ids to names; this account appears as "Me", and the conversation title
        // is "Team".
        return server("/__standin/conversations/" + conversation + "/messages", args("senderId", sender, "text", text,
            "members", args(uid, "Me", "u-ann", "Ann", "u-bob", "Bob"), "title", "Team")).getString("id");
    }

    String send(String sender, String text) throws Exception {
        return send(cid, sender, text);
    }

    void act(String message, String action) throws Exception {
        server("/__standin/conversations/" + cid + "/messages/" + message + "/" + action, args());
    }

    /** The message notifications as "title/text", sorted. */
    List<String> shown() throws Exception {
        // Only notifications whose extras carry jalvoniaConversation are listed; sorting makes the
        // comparisons independent of posting order.
        JSONArray rows = new JSONArray(host.handle("{\"device\":\"notifications\"}").substring("DEVICE notifications ".length()));
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getJSONObject("extras").has("jalvoniaConversation")) {
                out.add(rows.getJSONObject(i).getString("title") + "/" + rows.getJSONObject(i).getString("text"));
            }
        }
        Collections.sort(out);
        return out;
    }

    /** Lets the device run until the condition holds (at most 15 s). */
    void until(Callable<Boolean> condition) throws Exception {
        // Bounded by 15 s of wall-clock time and checked before each 100 ms device wait, so a
        // condition already true costs no wait.
        for (long end = System.currentTimeMillis() + 15_000; !condition.call(); ) {
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            host.handle("{\"device\":\"wait\",\"ms\":100}");
        }
    }

    /** Configured in the foreground with this access, then the activity stops and the socket comes up. */
    void background(String access) throws Exception {
        // Configuring must succeed while the activity is in the foreground; stopping it afterwards
        // brings the socket up.
        assertEquals("RESOLVE null", configure("wss://gateway.example/ws", access));
        host.handle("{\"device\":\"stop\"}");
    }

    void background() throws Exception {
        background(session.getString("accessToken"));
    }

    @Test
    public void messagesSentWhileStoppedNotifyAndAReadFrameClearsThem() throws Exception {
        // A socket URL ending in /chat is refused and the service does not start.
        assertEquals("REJECT 无法启动 Android 后台消息服务", configure("wss://gateway.example/chat", "a"));
        background();
        assertEquals("RESOLVE \"running\"", status());
        send("u-ann", "hi from Ann");
        until(() -> shown().size() == 1);
        send("u-bob", "hi from Bob");
        until(() -> shown().size() == 2);
        assertEquals(List.of("Team/Ann：hi from Ann", "Team/Bob：hi from Bob"), shown());
        // A read mark at seq 2 covers both messages, so both notifications go.
        server("/__standin/conversations/" + cid + "/read", args("userId", uid, "seq", 2));
        until(() -> shown().isEmpty());
    }

    @Test
    public void catchUpBringsWhatCameWhileInTheForeground() throws Exception {
        background();
        String first = send("u-ann", "first");
        until(() -> shown().size() == 1);
        // In the foreground the socket is down: the recall, a message and a friend request wait for the next sync.
        host.handle("{\"device\":\"start\"}");
        act(first, "recall");
        send("u-bob", "while away");
        server("/__standin/requests", args("to", uid, "title", "好友请求", "body", "Ann 想加你为好友"));
        // Gives the device 500 ms to prove that nothing changes while in the foreground.
        host.handle("{\"device\":\"wait\",\"ms\":500}");
        assertEquals(List.of("Team/Ann：first"), shown());
        // Back in the background, the catch-up notifies both and attachment-updates drops the recalled one.
        host.handle("{\"device\":\"stop\"}");
        until(() -> shown().equals(List.of("Team/Bob：while away", "好友请求/Ann 想加你为好友")));
    }

    @Test
    public void framesSkipOwnMessagesCancelRecalledAndDeletedOnesAndMutesOnRequest() throws Exception {
        background();
        String ann = send("u-ann", "one");
        until(() -> shown().size() == 1);
        // A message from this account's own id shows no notification.
        send(uid, "own");
        String bob = send("u-bob", "two");
        until(() -> shown().size() == 2);
        assertEquals(List.of("Team/Ann：one", "Team/Bob：two"), shown());
        act(bob, "recall");
        until(() -> shown().equals(List.of("Team/Ann：one")));
        act(ann, "delete");
        until(() -> shown().isEmpty());
        // A mute reaches the app only through the sync the server requests; later messages there stay silent.
        send("u-ann", "three");
        until(() -> shown().size() == 1);
        server("/__standin/conversations/" + cid + "/mute", args("userId", uid));
        until(() -> shown().isEmpty());
        send("u-ann", "muted");
        String other = UUID.randomUUID().toString();
        send(other, "u-bob", "elsewhere");
        until(() -> !shown().isEmpty());
        // Waits 500 ms more so a late notice for the muted message would show up before the check.
        host.handle("{\"device\":\"wait\",\"ms\":500}");
        assertEquals(List.of("Team/Bob：elsewhere"), shown());
    }

    @Test
    public void staleAccessIsRefreshedAndOtherClosesReconnect() throws Exception {
        String stale = session.getString("accessToken");
        // Refreshing replaces the session's access token, so the token kept in stale is now
        // outdated.
        assertTrue(call("nativeSession", args("op", "refresh", "sessionId", sid, "access", stale)).startsWith("RESOLVE {\"data\":{"));
        assertTrue(!stale.equals(server.sessions.get(sid).accessToken));
        // The socket is closed 4003, the app refreshes (the session already holds the new access) and reconnects.
        background(stale);
        send("u-ann", "after refresh");
        until(() -> shown().size() == 1);
        // The server restarts and closes the socket; a later message still notifies once the app
        // has reconnected.
        server("/__standin/restart", args());
        send("u-bob", "after restart");
        until(() -> shown().size() == 2);
        assertEquals("RESOLVE \"running\"", status());
    }

    @Test
    public void revokedSessionOrRestrictedAddressStopsTheService() throws Exception {
        background();
        send("u-ann", "hi");
        until(() -> shown().size() == 1);
        server("/__standin/users/" + uid + "/ip-restriction", args());
        // An IP restriction stops the service and clears its notifications, but the session is not
        // reported revoked.
        until(() -> status().equals("RESOLVE \"stopped\""));
        assertEquals(List.of(), shown());
        assertEquals("RESOLVE {\"data\":false}", call("nativeSession", args("op", "revoked", "sessionId", sid)));
        // Another account, revoked from another device while its socket is open: 4001.
        host.handle("{\"device\":\"start\"}");
        account();
        background();
        send("u-ann", "hi");
        until(() -> shown().size() == 1);
        server("https://gateway.messenger.example/api/auth/revoke", args("sessionId", sid,
            "refreshToken", server.sessions.get(sid).refreshToken));
        until(() -> status().equals("RESOLVE \"stopped\""));
        assertEquals(List.of(), shown());
        // Revoking from another device both stops the service and marks the session revoked.
        assertEquals("RESOLVE {\"data\":true}", call("nativeSession", args("op", "revoked", "sessionId", sid)));
    }

    @Test
    public void statusTellsRunningFailedAndStoppedAndSettingsOpensTheAppPage() throws Exception {
        assertEquals("RESOLVE \"stopped\"", status());
        // A first start is refused once the app is in the background.
        host.handle("{\"device\":\"stop\"}");
        // Once the activity has stopped, a first configure is refused and the status becomes
        // "failed".
        assertEquals("REJECT 无法启动 Android 后台消息服务", configure("wss://gateway.example/ws", session.getString("accessToken")));
        assertEquals("RESOLVE \"failed\"", status());
        assertEquals("RESOLVE false", call("backgroundStatus", args("sid", sid)));
        host.handle("{\"device\":\"start\"}");
        background();
        assertEquals("RESOLVE true", call("backgroundStatus", args("sid", sid)));
        // Fetching the started intents here leaves only the settings intent for the read below.
        host.handle("{\"device\":\"started\"}");
        assertEquals("RESOLVE null", call("backgroundSettings", args()));
        JSONObject opened = new JSONArray(host.handle("{\"device\":\"started\"}").substring("DEVICE started ".length()))
            .getJSONObject(0);
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS package:app.jalvonia.android.dev",
            opened.getString("action") + " " + opened.getString("data"));
    }

    @Test
    public void syncStepsLeaveAnotherAccountsPolicy() throws Exception {
        background();
        until(() -> BackgroundMessages.activeService != null);
        MessageSession mine = new MessageSession("wss://gateway.example/ws", "a", sid, uid);
        MessagePolicy other = new MessagePolicy("other", Set.of(), Map.of("c1", 9L), Map.of("c1", 9L), Set.of(), Map.of());
        // Installs a policy that belongs to another account before running the sync steps for this
        // account's session.
        BackgroundMessages.currentPolicy = other;
        new ApplyRetained(Map.of("c1", 12L), Set.of("c1"), Map.of(), BackgroundMessages.activeService, mine).a();
        new NoticeBatch(List.of(new Notice("m1", "u-ann", 12, new NotificationPreview("Team", "hi"))), mine,
            BackgroundMessages.activeService, "c1", 12).a();
        // The steps leave the other account's policy as the same object and post nothing.
        assertSame(other, BackgroundMessages.currentPolicy);
        assertEquals(List.of(), shown());
    }

    @Test
    public void valuesWithAbsentFieldsHashAsTheyCompare() {
        // Equal values with null fields must also hash equally.
        assertEquals(new MessageSession(null, "a", null, null).hashCode(), new MessageSession(null, "a", null, null).hashCode());
        assertEquals(new MessagePolicy(null, null, null, null, null, Map.of()).hashCode(),
            new MessagePolicy(null, null, null, null, null, Map.of()).hashCode());
    }
}
