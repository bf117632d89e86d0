/*
 * Tests of the message-notification commands: the permission prompt, posting notifications,
 * privacy modes, reconciling against read state, clearing by session, the on/off preference, the
 * settings page and the destination of a tapped notification. Each test starts a Host and binds a
 * session. show sends the current sid, so reassigning sid makes a call act for another session.
 * allow grants POST_NOTIFICATIONS, and tests that skip it see nothing posted. listed reads the
 * device's notification list, and device lines for start, stop, permission and tap drive the
 * lifecycle and system answers.
 */
package app.jalvonia.android.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

import launcher.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest extends ServerTest {
    Host host;
    /**
     * The session id that show sends. Tests reassign it to post as an older or newer session.
     */
    String sid;

    @Before
    public void start() throws Exception {
        host = Host.start();
        sid = bind();
    }

    /** A new session from the stand-in server, bound as the page binds it; returns its id. */
    String bind() throws Exception {
        JSONObject s = new JSONObject(host.handle("{\"device\":\"session\"}").substring("DEVICE session ".length()));
        // Binding must resolve with empty data, so a failed bind stops the test at setup.
        assertEquals("RESOLVE {\"data\":{}}", call("nativeSession", args("op", "bind", "sessionId", s.getString("sessionId"),
            "refreshToken", s.getString("refreshToken"), "initial", s)));
        return s.getString("sessionId");
    }

    String call(String cmd, JSONObject args) throws Exception {
        return host.handle(new JSONObject().put("cmd", cmd).put("args", args).toString());
    }

    /**
     * Every shown message has title "Ann" and body "hi". Where the session's privacy mode does not
     * allow content, the list shows the generic title and text instead.
     */
    String show(String id, String conversation, Object seq) throws Exception {
        return call("showMessageNotification", args("id", id, "conversationId", conversation, "sessionId", sid,
            "messageSeq", seq, "title", "Ann", "body", "hi"));
    }

    void allow() {
        // Without this grant, show still resolves but posts nothing.
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /** The start's notification list as "tag title/text", by tag. */
    List<String> listed() throws Exception {
        JSONArray rows = new JSONArray(host.handle("{\"device\":\"notifications\"}").substring("DEVICE notifications ".length()));
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            out.add(row.getString("tag") + " " + row.getString("title") + "/" + row.getString("text"));
        }
        // Natural order makes comparisons independent of the order in which notifications were
        // posted.
        out.sort(null);
        return out;
    }

    NotificationManager manager() {
        return host.activity.getSystemService(NotificationManager.class);
    }

    @Test
    public void requestNotificationsPromptsAndAnswersWithTheStateAfterTheAnswer() throws Exception {
        // The permission starts out not granted.
        assertEquals("RESOLVE false", call("notificationAllowed", args()));
        assertEquals("WAIT permission", call("requestNotifications", args()));
        // The channel exists before the prompt, as ensureChannel makes it.
        NotificationChannel channel = manager().getNotificationChannel("messages");
        assertEquals("新消息", channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        // A second request while the prompt is open answers at once.
        assertEquals("RESOLVE false", call("requestNotifications", args()));
        // The denial answers the waiting request with false. The next request opens a new prompt,
        // and a grant answers true.
        assertEquals("RESOLVE false", host.handle("{\"device\":\"permission\",\"grant\":false}"));
        assertEquals("WAIT permission", call("requestNotifications", args()));
        assertEquals("RESOLVE true", host.handle("{\"device\":\"permission\",\"grant\":true}"));
        // Once granted, a request answers true without a prompt, and a permission answer with no
        // prompt open is reported as such.
        assertEquals("RESOLVE true", call("requestNotifications", args()));
        assertEquals("DEVICE no permission prompt", host.handle("{\"device\":\"permission\",\"grant\":true}"));
        assertEquals("RESOLVE true", call("notificationAllowed", args()));
    }

    @Test
    public void showPostsTaggedNotificationsOnTheMessagesChannel() throws Exception {
        allow();
        assertEquals("RESOLVE null", call("notificationPrivacy", args("sessionId", sid, "mode", "always")));
        assertEquals("RESOLVE null", show("m1", "c1", 5));
        // A conversation id with the "request:" prefix gets the friend-request wording. Without a
        // title and body, the generic new-message wording shows even in "always" mode.
        assertEquals("RESOLVE null", call("showMessageNotification",
            args("id", "m2", "conversationId", "request:c2", "sessionId", sid, "messageSeq", "x")));
        assertEquals("RESOLVE null", call("showMessageNotification", args("id", "m3", "conversationId", "c3", "sessionId", sid)));
        // An id containing a space is refused.
        assertEquals("REJECT 无法发送系统通知", show("m 4", "c1", 6));
        assertEquals(List.of("m1 Ann/hi", "m2 说呗/你收到了一条好友请求", "m3 说呗/你收到了一条新消息"), listed());
        Notification posted = java.util.Arrays.stream(manager().getActiveNotifications())
            .filter(n -> n.getTag().equals("m1")).findFirst().get().getNotification();
        assertEquals("messages", posted.getChannelId());
        assertEquals(R.drawable.ic_small_icon, posted.getSmallIcon().getResId());
        assertNotNull(posted.getSmallIcon().loadDrawable(host.activity));
        // Tapping opens an OPEN_MESSAGE intent that carries the session and conversation ids.
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(host.activity.getPackageName() + ".OPEN_MESSAGE", open.getAction());
        assertEquals(sid, open.getStringExtra("sessionId"));
        assertEquals("c1", open.getStringExtra("conversationId"));
        // A (session, id) pair already posted is not posted again, even once dismissed.
        manager().cancel("m1", 1);
        assertEquals("RESOLVE null", show("m1", "c1", 5));
        assertEquals(2, listed().size());
    }

    @Test
    public void showPostsNothingForAnotherOrRevokedSessionOrWithoutPermission() throws Exception {
        String other = sid;
        sid = bind();
        // The new session has no permission yet, so nothing is posted.
        assertEquals("RESOLVE null", show("m1", "c1", 1));
        assertEquals(List.of(), listed());
        allow();
        show("m2", "c1", 2);
        String stale = sid;
        sid = other;
        // m3 is sent for the replaced session and is not posted, leaving only m2.
        show("m3", "c1", 3);
        assertEquals(1, listed().size());
        sid = stale;
        // Revoking the current session removes m2, and m4 for it is not posted.
        assertEquals("RESOLVE {}", call("nativeSession", args("op", "revoke", "sessionId", sid)));
        assertEquals("RESOLVE null", show("m4", "c1", 4));
        // The revoked session's notifications went with it.
        assertEquals(List.of(), listed());
    }

    @Test
    public void privacyCancelsContentThatMayNoLongerShow() throws Exception {
        allow();
        call("notificationPrivacy", args("sessionId", sid, "mode", "always"));
        show("m1", "c1", 1);
        call("showMessageNotification", args("id", "m2", "conversationId", "c1", "sessionId", sid));
        // Switching to "hidden" cancels m1, which showed content, and keeps m2, which showed only
        // the generic text. Later messages are generic.
        assertEquals("RESOLVE null", call("notificationPrivacy", args("sessionId", sid, "mode", "hidden")));
        assertEquals(List.of("m2 说呗/你收到了一条新消息"), listed());
        show("m3", "c1", 3);
        assertEquals(List.of("m2 说呗/你收到了一条新消息", "m3 说呗/你收到了一条新消息"), listed());
        // An unknown mode and an unknown session are both refused.
        assertEquals("REJECT 无法更新通知隐私设置", call("notificationPrivacy", args("sessionId", sid, "mode", "loud")));
        assertEquals("REJECT 无法更新通知隐私设置", call("notificationPrivacy", args("sessionId", "gone", "mode", "always")));
    }

    @Test
    public void contentShowsOnlyAsTheModeAndForegroundAllow() throws Exception {
        allow();
        // In "background" mode content shows only while the activity is stopped: m1 is generic and
        // m2 shows content.
        call("notificationPrivacy", args("sessionId", sid, "mode", "background"));
        show("m1", "c1", 1);
        host.handle("{\"device\":\"stop\"}");
        show("m2", "c1", 2);
        // Coming to the foreground in background mode ends content until the mode is set again.
        host.handle("{\"device\":\"start\"}");
        host.handle("{\"device\":\"stop\"}");
        show("m3", "c1", 3);
        assertEquals(List.of("m1 说呗/你收到了一条新消息", "m2 Ann/hi", "m3 说呗/你收到了一条新消息"), listed());
        // Foreground mode set while in the background cancels the content already shown.
        call("notificationPrivacy", args("sessionId", sid, "mode", "foreground"));
        assertEquals(2, listed().size());
        host.handle("{\"device\":\"start\"}");
        // After start, m4 shows content. The stop that follows cancels it again, leaving two
        // notifications.
        show("m4", "c1", 4);
        assertEquals("m4 Ann/hi", listed().get(2));
        host.handle("{\"device\":\"stop\"}");
        assertEquals(2, listed().size());
    }

    @Test
    public void reconcileCancelsWhatThePredicatePicksAndMergesThePolicy() throws Exception {
        allow();
        BackgroundMessages.currentSession = null; // no background service: mergePolicy takes any account
        // Five notifications: m1 and m2 in c1 at sequences 5 and 6, and one each in c2, c3 and c4.
        for (String[] n : new String[][] {{"m1", "c1", "5"}, {"m2", "c1", "6"}, {"m3", "c2", "1"}, {"m4", "c3", "1"}, {"m5", "c4", "1"}}) {
            show(n[0], n[1], n[2]);
        }
        // lastRead c1 up to 5 cancels m1, and muted c2, removed c3 and invalid m5 cancel theirs.
        // m4 in c4 is cancelled too, even though its lastRead value "x" is not a number.
        assertEquals("RESOLVE null", call("reconcileMessageNotifications", args("sessionId", sid,
            "lastRead", args("c1", "5", "request:u1", "2", "c4", "x"), "muted", new JSONArray().put("c2"),
            "removed", new JSONArray().put("c3"), "invalid", new JSONArray().put("m5"), "seen", args("c1", "6"))));
        assertEquals(List.of("m2 说呗/你收到了一条新消息"), listed());
        MessagePolicy policy = BackgroundMessages.currentPolicy;
        assertEquals(sid, policy.accountId);
        assertEquals(java.util.Set.of("c2"), policy.mutedConversations);
        // The non-numeric c4 entry is left out of the read sequences. The "request:u1" entry adds
        // u1 to the shown requests.
        assertEquals(java.util.Map.of("c1", 5L, "request:u1", 2L), policy.readSequences);
        assertEquals(java.util.Set.of("u1"), policy.shownRequests);
        // Without muted the policy is left as it was.
        call("reconcileMessageNotifications", args("sessionId", sid, "lastRead", args("c1", "9"), "removed", new JSONArray(),
            "invalid", new JSONArray()));
        assertEquals(List.of(), listed());
        assertEquals(policy, BackgroundMessages.currentPolicy);
    }

    @Test
    public void reconcileRejectsBadSeenMissingArraysAndStaleSessions() throws Exception {
        // This is the smallest set of arguments that resolves. Each rejected call below changes
        // one thing in a copy of it.
        JSONObject ok = args("sessionId", sid, "lastRead", args(), "removed", new JSONArray(), "invalid", new JSONArray());
        assertEquals("RESOLVE null", call("reconcileMessageNotifications", ok));
        assertEquals("REJECT 无法同步系统通知状态", call("reconcileMessageNotifications",
            new JSONObject(ok.toString()).put("seen", args("c1", "x"))));
        assertEquals("REJECT 无法同步系统通知状态", call("reconcileMessageNotifications",
            new JSONObject(ok.toString()).put("removed", JSONObject.NULL)));
        assertEquals("REJECT 无法同步系统通知状态", call("reconcileMessageNotifications",
            new JSONObject(ok.toString()).put("sessionId", "gone")));
    }

    @Test
    public void clearCancelsOnlyThatSessionsNotifications() throws Exception {
        allow();
        show("m1", "c1", 1);
        show("m2", "c1", 2);
        String first = sid;
        sid = bind();
        show("m3", "c1", 3);
        // A blank session id is refused.
        assertEquals("REJECT 缺少通知会话", call("clearMessageNotifications", args("sessionId", " ")));
        // Clearing the first session cancels m1 and m2, and the other session's m3 stays.
        assertEquals("RESOLVE null", call("clearMessageNotifications", args("sessionId", first)));
        assertEquals(List.of("m3 说呗/你收到了一条新消息"), listed());
    }

    @Test
    public void preferenceSwitchesPostingAndAnswersTheStoredValue() throws Exception {
        allow();
        // Answers the stored value as a string, "unset" before any choice.
        assertEquals("RESOLVE \"unset\"", call("notificationPreference", args()));
        show("m1", "c1", 1);
        // Turning it off cancels what is posted and stops new posts.
        assertEquals("RESOLVE \"false\"", call("notificationPreference", args("enabled", false)));
        assertEquals(List.of(), listed());
        show("m2", "c1", 2);
        // The string "true" leaves the stored value "false"; only the boolean true turns posting
        // on again.
        assertEquals("RESOLVE \"false\"", call("notificationPreference", args("enabled", "true")));
        assertEquals(List.of(), listed());
        assertEquals("RESOLVE \"true\"", call("notificationPreference", args("enabled", true)));
        show("m3", "c1", 3);
        assertEquals(1, listed().size());
    }

    @Test
    public void settingsOpensTheFirstPageThatStarts() throws Exception {
        assertEquals("RESOLVE null", call("notificationSettings", args()));
        Intent page = shadowOf(host.activity).getNextStartedActivity();
        // While the app's notifications are on, the channel's own settings page opens for
        // "messages".
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, page.getAction());
        assertEquals("messages", page.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        assertEquals(host.activity.getPackageName(), page.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertNotNull(manager().getNotificationChannel("messages"));
        // With the app's notifications off, the channel page is not offered.
        shadowOf(manager()).setNotificationsEnabled(false);
        assertEquals("RESOLVE false", call("notificationAllowed", args()));
        call("notificationSettings", args());
        // With the app's notifications off, the app-level settings page opens instead.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(host.activity).getNextStartedActivity().getAction());
        // No settings page at all.
        shadowOf(host.activity.getApplication()).checkActivities(true);
        assertEquals("REJECT 无法打开系统通知设置", call("notificationSettings", args()));
    }

    @Test
    public void destinationIsTakenOnceAfterATap() throws Exception {
        allow();
        show("m1", "c1", 1);
        show("m2", "c2", 2);
        // Nothing is pending before a tap.
        assertEquals("RESOLVE {}", call("takeNotificationDestination", args()));
        assertEquals("DEVICE tapped m2", host.handle("{\"device\":\"tap\",\"tag\":\"m2\"}"));
        // After the tap the destination holds m2's conversation and session. It is handed out only
        // once, and the tapped notification is cancelled.
        assertEquals("RESOLVE {\"conversationId\":\"c2\",\"sessionId\":\"" + sid + "\"}", call("takeNotificationDestination", args()));
        assertEquals("RESOLVE {}", call("takeNotificationDestination", args()));
        // The tapped notification cancels itself; the other stays.
        assertEquals(List.of("m1 说呗/你收到了一条新消息"), listed());
    }
}
