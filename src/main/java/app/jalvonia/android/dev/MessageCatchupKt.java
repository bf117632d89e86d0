/*
 * Background catch-up sync: SyncTask (mode 0) calls catchUp on BackgroundMessages.executor after a
 * ready frame or a sync request. It asks the session API for the account's notification state in
 * one request and reports it through the three handlers SyncTask builds, in this order:
 *   onRequests.f(Map<requestKey, NotificationPreview>)           -> IncomingHandler / ApplyIncoming
 *   onRetained.invoke(Set muted, Map<conv, Long readSeq>, Map<conv, NoticeConversation>)
 *                                                                -> RetainedHandler / ApplyRetained
 *   onConversation.invoke(String conv, Long latestSeq, List<Notice>)  -> NoticeConvHandler / NoticeBatch,
 *                                                                   once per conversation
 * Each handler blocks until the main looper has applied it. Errors propagate to SyncTask, which
 * decides the retry: the request goes through SessionApiKt.sessionRequest with the sync's guard,
 * so a non-2xx reply is a TransferProtocol.Http and a refresh failure a NativeSession.Rejected.
 * A reply that breaks the contract below is an IllegalArgumentException or JSONException (no
 * retry on this socket).
 *
 * Route (served by the session API, Bearer access token of the session):
 *   GET https://gateway.example/api/notifications/catch-up
 * Response, a JSON object:
 *   {
 *     "requests": [ {"key": "r1", "title": "好友请求" | null, "body": "Ann 想加你为好友" | null} ],
 *     "conversations": [
 *       {
 *         "id": "c1",                 conversation id
 *         "muted": false,             muted for this user
 *         "readSeq": 12,              this user's read mark
 *         "latestSeq": 15,            highest message seq in the conversation
 *         "title": "Team" | null,     notification title (group name), null for a direct chat
 *         "historyStart": "..." | null,
 *         "members": {"u1": "Ann"},   user id -> display name
 *         "messages": [               messages after readSeq, ascending seq (the server may cap
 *                                     the count); own messages may be included, they never notify
 *           {"id": "m13", "senderId": "u1", "seq": 13,
 *            "senderName": "Ann" | null, "title": "title override" | null,
 *            and one of: "text": "hi" | "encrypted": true |
 *                        "attachment": {"name": "a.jpg", "mimeType": "image/jpeg", "voice": false}}
 *         ]
 *       }
 *     ]
 *   }
 * Pending friend requests are the "requests" (key: [a-zA-Z0-9:_-]{1,92}; its notification has id
 * key and conversation "request:"+key). Every live conversation of the user must be listed, since
 * ApplyRetained cancels the notifications of conversations missing from the read marks. Ids of
 * conversations and messages match [a-zA-Z0-9:_-]{1,100}, the notification id rule. Messages at or
 * below the policy's latestSequences for their conversation were already handled and are skipped
 * here; the previews are built the way BackgroundMessages.handleIncoming builds them for a frame.
 */
package app.jalvonia.android.dev;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.functions.Function3;

public final class MessageCatchupKt {
    private static final Pattern ID = Pattern.compile("[a-zA-Z0-9:_-]{1,100}");
    private static final Pattern REQUEST_KEY = Pattern.compile("[a-zA-Z0-9:_-]{1,92}");

    private MessageCatchupKt() {
    }

    public static final void catchUp(String sessionId, String userId, MessagePolicy policy, F1.a_2 check,
            F1.l_2 onRequests, Function3 onRetained, Function3 onConversation) throws JSONException {
        JSONObject reply = SessionApiKt.sessionRequest(sessionId, "/notifications/catch-up", "GET", null, check);

        LinkedHashMap<String, NotificationPreview> requests = new LinkedHashMap<>();
        JSONArray requestRows = reply.getJSONArray("requests");
        for (int i = 0; i < requestRows.length(); i++) {
            JSONObject row = requestRows.getJSONObject(i);
            String key = requireId(REQUEST_KEY, row.getString("key"));
            requests.put(key, new NotificationPreview(optText(row, "title"), optText(row, "body")));
        }

        LinkedHashSet<String> muted = new LinkedHashSet<>();
        LinkedHashMap<String, Long> readMarks = new LinkedHashMap<>();
        LinkedHashMap<String, NoticeConversation> metadata = new LinkedHashMap<>();
        JSONArray conversations = reply.getJSONArray("conversations");
        for (int i = 0; i < conversations.length(); i++) {
            JSONObject row = conversations.getJSONObject(i);
            String id = requireId(ID, row.getString("id"));
            if (row.optBoolean("muted")) {
                muted.add(id);
            }
            readMarks.put(id, row.getLong("readSeq"));
            LinkedHashMap<String, String> names = new LinkedHashMap<>();
            JSONObject members = row.getJSONObject("members");
            for (Iterator<String> keys = members.keys(); keys.hasNext(); ) {
                String member = keys.next();
                names.put(member, members.getString(member));
            }
            metadata.put(id, new NoticeConversation(optText(row, "title"), optText(row, "historyStart"), names));
        }

        // Built before any handler runs, so a malformed message rejects the whole reply.
        List<Object[]> batches = new ArrayList<>();
        for (int i = 0; i < conversations.length(); i++) {
            JSONObject row = conversations.getJSONObject(i);
            String id = row.getString("id");
            Long handled = (Long) policy.latestSequences.get(id);
            ArrayList<Notice> notices = new ArrayList<>();
            JSONArray messages = row.getJSONArray("messages");
            for (int m = 0; m < messages.length(); m++) {
                JSONObject message = messages.getJSONObject(m);
                long seq = message.getLong("seq");
                if (seq > (handled != null ? handled : 0L)) {
                    notices.add(notice(message, seq, userId, metadata.get(id)));
                }
            }
            batches.add(new Object[] {id, row.getLong("latestSeq"), notices});
        }

        onRequests.f(requests);
        onRetained.invoke(muted, readMarks, metadata);
        for (Object[] batch : batches) {
            onConversation.invoke(batch[0], (Long) batch[1], (ArrayList<Notice>) batch[2]);
        }
    }

    // Mirrors the inline path of handleIncoming: content summary, then NoticeConversation.toPreview
    // for the sender's name and mentions, then the message's own title override.
    private static Notice notice(JSONObject message, long seq, String userId, NoticeConversation conversation)
            throws JSONException {
        String id = requireId(ID, message.getString("id"));
        String sender = message.getString("senderId");
        NoticePayload payload = null;
        if (!message.isNull("text")) {
            String raw = message.getString("text");
            payload = new NoticePayload(NoticeText.previewText(raw), raw);
        } else if (message.optBoolean("encrypted")) {
            payload = new NoticePayload("收到一条加密消息", null);
        } else if (!message.isNull("attachment")) {
            JSONObject attachment = message.getJSONObject("attachment");
            String mimeType = attachment.isNull("mimeType") ? "" : attachment.getString("mimeType");
            payload = new NoticePayload(NoticeText.attachmentLabel(mimeType, optText(attachment, "name"),
                    attachment.optBoolean("voice")), null);
        }
        NotificationPreview preview = conversation.toPreview(sender, userId,
                payload != null ? payload.summary : null, payload != null ? payload.plain : null,
                optText(message, "senderName"));
        String title = optText(message, "title");
        return new Notice(id, sender, seq, new NotificationPreview(title != null ? title : preview.title, preview.body));
    }

    private static String optText(JSONObject object, String key) throws JSONException {
        return object.isNull(key) ? null : object.getString(key);
    }

    private static String requireId(Pattern pattern, String id) {
        if (!pattern.matcher(id).matches()) {
            throw new IllegalArgumentException("catch-up id out of range");
        }
        return id;
    }
}
