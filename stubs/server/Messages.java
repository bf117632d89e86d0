/*
 * Stand-in server, messages: conversations with their members, read marks, mutes and messages, pending friend
 * requests, and the background message socket, kept as real state.
 *   GET  <any>/ws (WebSocket upgrade)  binary protobuf frames: the client's access frame {1:1, 12:{1:access}} is
 *        answered with ready {1:1, 13:{}} when access is a live session's access token; then the server pushes
 *        new message {1:1, 14:{1 id, 2 conversation, 3 sender, 4 seq, 7 {1 text | 2 encrypted | 3 {2 name,
 *        4 mime, 11 voice}}, 10 sender name}}, action {1:1, 15:{1 conversation, 2 message, 3 reader, 4 seq,
 *        5 DELETE|RECALL|READ}} and sync request {1:1, 19:{}} to the sockets of a conversation's members.
 *        Closes: 4001 session_revoked (the session is revoked, now or at the access frame), 4003
 *        authentication_failed (an access token no live session holds), 4008 ip_restricted (the user is held to
 *        other addresses), 1007 invalid_protobuf (a frame without version 1 or access), 1012 service_restart.
 *   GET  /api/notifications/catch-up                   the reply MessageCatchupKt reads (see its class comment)
 *   POST /api/conversations/{cid}/attachment-updates   {ids} -> {messages:[{id, recalledAt}]} for live ids
 * What other users do reaches the server through control routes (the start's device line "server" posts to them):
 *   POST /__standin/conversations/{cid}/messages             {senderId, members?{uid:name}, title?, text |
 *                                                             encrypted | attachment{name,mimeType,voice}}
 *                                                             -> {id, seq}; pushes 114 to the members
 *   POST /__standin/conversations/{cid}/read                 {userId, seq} -> {}; pushes READ to that user
 *   POST /__standin/conversations/{cid}/messages/{mid}/recall|delete -> {}; pushes RECALL|DELETE to the members
 *   POST /__standin/conversations/{cid}/mute                 {userId, muted} -> {}; pushes a sync request to him
 *   POST /__standin/requests                                 {to, title?, body?} -> {key}; pushes a sync request
 *   POST /__standin/users/{uid}/ip-restriction               -> {}; closes his sockets, refuses his catch-up (403)
 *   POST /__standin/restart                                  -> {}; every socket closes (1012 service_restart)
 */
package server;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Messages {
    static final int CATCH_UP_LIMIT = 50;
    static final int UPDATES_LIMIT = 100;

    static final class Conversation {
        final String id;
        String title;
        final String historyStart = java.time.Instant.now().toString();
        final Map<String, String> members = new LinkedHashMap<>();
        final Set<String> muted = new LinkedHashSet<>();
        final Map<String, Long> read = new LinkedHashMap<>();
        final List<JSONObject> messages = new ArrayList<>();
        long seq;

        Conversation(String id) {
            this.id = id;
        }

        JSONObject message(String id) {
            for (JSONObject message : messages) {
                if (message.optString("id").equals(id)) {
                    return message;
                }
            }
            return null;
        }
    }

    final StandInServer server;
    final Map<String, Conversation> conversations = new LinkedHashMap<>();
    /** userId -> pending friend requests {key, title, body}. */
    final Map<String, List<JSONObject>> requests = new LinkedHashMap<>();
    final Set<String> restricted = new LinkedHashSet<>();
    /** Sockets that sent a valid access frame, with their session. */
    final Map<WebSocket, StandInServer.Session> sockets = new LinkedHashMap<>();

    Messages(StandInServer server) {
        this.server = server;
    }

    static void install(StandInServer s) {
        Messages messages = new Messages(s);
        s.onRevoke.add(messages::revoked);
        s.rawRoute("GET", "(?:/.*)?/ws", (request, path) -> new MockResponse().withWebSocketUpgrade(messages.new Listener()));
        s.route("GET", "/notifications/catch-up", (request, session, path) -> messages.catchUp(session));
        s.route("POST", "/conversations/([^/]+)/attachment-updates", (request, session, path) ->
            messages.updates(session, path.group(1), new JSONObject(request.getBody().readUtf8())));
        s.rawRoute("POST", "/__standin/conversations/([^/]+)/messages", (request, path) ->
            messages.post(path.group(1), new JSONObject(request.getBody().readUtf8())));
        s.rawRoute("POST", "/__standin/conversations/([^/]+)/read", (request, path) ->
            messages.read(path.group(1), new JSONObject(request.getBody().readUtf8())));
        s.rawRoute("POST", "/__standin/conversations/([^/]+)/messages/([^/]+)/(recall|delete)", (request, path) ->
            messages.remove(path.group(1), path.group(2), path.group(3)));
        s.rawRoute("POST", "/__standin/conversations/([^/]+)/mute", (request, path) ->
            messages.mute(path.group(1), new JSONObject(request.getBody().readUtf8())));
        s.rawRoute("POST", "/__standin/requests", (request, path) ->
            messages.request(new JSONObject(request.getBody().readUtf8())));
        s.rawRoute("POST", "/__standin/users/([^/]+)/ip-restriction", (request, path) -> messages.restrict(path.group(1)));
        s.rawRoute("POST", "/__standin/restart", (request, path) -> messages.restart());
    }

    /** One socket's server side: it waits for the access frame, then belongs to that session until it closes. */
    final class Listener extends WebSocketListener {
        @Override
        public void onMessage(WebSocket socket, ByteString bytes) {
            String access = null;
            try {
                CodedInputStream frame = CodedInputStream.newInstance(bytes.toByteArray());
                int version = 0;
                for (int tag; (tag = frame.readTag()) != 0; ) {
                    if (tag == 8) {
                        version = frame.readInt32();
                    } else if (tag == 98) {
                        CodedInputStream inner = CodedInputStream.newInstance(frame.readByteArray());
                        for (int field; (field = inner.readTag()) != 0; ) {
                            if (field == 10) {
                                access = inner.readString();
                            } else {
                                inner.skipField(field);
                            }
                        }
                    } else {
                        frame.skipField(tag);
                    }
                }
                if (version != 1) {
                    access = null;
                }
            } catch (IOException e) {
                access = null;
            }
            synchronized (Messages.this) {
                if (sockets.containsKey(socket)) {
                    return;
                }
                if (access == null) {
                    socket.close(1007, "invalid_protobuf");
                    return;
                }
                StandInServer.Session session = null;
                for (StandInServer.Session s : server.sessions.values()) {
                    if (access.equals(s.accessToken)) {
                        session = s;
                    }
                }
                if (session == null) {
                    socket.close(4003, "authentication_failed");
                } else if (session.revoked) {
                    socket.close(4001, "session_revoked");
                } else if (restricted.contains(session.userId)) {
                    socket.close(4008, "ip_restricted");
                } else {
                    sockets.put(socket, session);
                    socket.send(frame(13, new byte[0]));
                }
            }
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            socket.close(1000, null);
            closed(socket);
        }

        @Override
        public void onFailure(WebSocket socket, Throwable t, Response response) {
            closed(socket);
        }
    }

    synchronized void closed(WebSocket socket) {
        sockets.remove(socket);
    }

    synchronized void revoked(StandInServer.Session session) {
        close(s -> s == session, 4001, "session_revoked");
    }

    void close(java.util.function.Predicate<StandInServer.Session> which, int code, String reason) {
        for (Map.Entry<WebSocket, StandInServer.Session> entry : new ArrayList<>(sockets.entrySet())) {
            if (which.test(entry.getValue())) {
                sockets.remove(entry.getKey());
                entry.getKey().close(code, reason);
            }
        }
    }

    /** Sends one frame to every open socket of these users. */
    void push(Set<String> users, ByteString frame) {
        for (Map.Entry<WebSocket, StandInServer.Session> entry : sockets.entrySet()) {
            if (users.contains(entry.getValue().userId)) {
                entry.getKey().send(frame);
            }
        }
    }

    /** {1: 1, field: payload}. */
    static ByteString frame(int field, byte[] payload) {
        return ByteString.of(encode(out -> {
            out.writeInt32(1, 1);
            out.writeByteArray(field, payload);
        }));
    }

    interface Writer {
        void write(CodedOutputStream out) throws Exception;
    }

    static byte[] encode(Writer writer) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            CodedOutputStream out = CodedOutputStream.newInstance(bytes);
            writer.write(out);
            out.flush();
            return bytes.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized MockResponse post(String cid, JSONObject body) throws Exception {
        String sender = body.getString("senderId");
        Conversation conversation = conversations.computeIfAbsent(cid, Conversation::new);
        if (body.has("title")) {
            conversation.title = body.optString("title", null);
        }
        JSONObject members = body.optJSONObject("members");
        for (java.util.Iterator<String> uids = members == null ? null : members.keys(); uids != null && uids.hasNext(); ) {
            String uid = uids.next();
            conversation.members.put(uid, members.getString(uid));
        }
        conversation.members.putIfAbsent(sender, sender);
        JSONObject message = new JSONObject().put("id", UUID.randomUUID().toString()).put("senderId", sender)
            .put("seq", ++conversation.seq).put("senderName", conversation.members.get(sender));
        byte[] content;
        if (body.has("text")) {
            message.put("text", body.getString("text"));
            content = encode(out -> out.writeString(1, body.getString("text")));
        } else if (body.optBoolean("encrypted")) {
            message.put("encrypted", true);
            content = encode(out -> out.writeByteArray(2, new byte[0]));
        } else {
            JSONObject attachment = body.getJSONObject("attachment");
            message.put("attachment", attachment);
            content = encode(out -> out.writeByteArray(3, encode(a -> {
                a.writeString(2, attachment.optString("name"));
                a.writeString(4, attachment.optString("mimeType"));
                a.writeInt32(11, attachment.optBoolean("voice") ? 1 : 0);
            })));
        }
        conversation.messages.add(message);
        conversation.read.merge(sender, conversation.seq, Math::max);
        push(conversation.members.keySet(), frame(14, encode(out -> {
            out.writeString(1, message.getString("id"));
            out.writeString(2, cid);
            out.writeString(3, sender);
            out.writeInt64(4, message.getLong("seq"));
            out.writeByteArray(7, content);
            out.writeString(10, message.getString("senderName"));
        })));
        return StandInServer.json(200, new JSONObject().put("id", message.getString("id")).put("seq", conversation.seq));
    }

    synchronized MockResponse read(String cid, JSONObject body) throws Exception {
        Conversation conversation = conversations.get(cid);
        String reader = body.getString("userId");
        if (conversation == null || !conversation.members.containsKey(reader)) {
            return StandInServer.error(404, "not_found");
        }
        long seq = Math.min(body.getLong("seq"), conversation.seq);
        long mark = conversation.read.merge(reader, seq, Math::max);
        push(Set.of(reader), frame(15, encode(out -> {
            out.writeString(1, cid);
            out.writeString(3, reader);
            out.writeInt64(4, mark);
            out.writeString(5, "READ");
        })));
        return StandInServer.json(200, new JSONObject());
    }

    synchronized MockResponse remove(String cid, String mid, String action) throws Exception {
        Conversation conversation = conversations.get(cid);
        JSONObject message = conversation == null ? null : conversation.message(mid);
        if (message == null || !message.isNull("recalledAt")) {
            return StandInServer.error(404, "not_found");
        }
        if (action.equals("recall")) {
            message.put("recalledAt", java.time.Instant.now().toString());
        } else {
            conversation.messages.remove(message);
        }
        push(conversation.members.keySet(), frame(15, encode(out -> {
            out.writeString(1, cid);
            out.writeString(2, mid);
            out.writeString(5, action.toUpperCase(java.util.Locale.ROOT));
        })));
        return StandInServer.json(200, new JSONObject());
    }

    synchronized MockResponse mute(String cid, JSONObject body) throws Exception {
        Conversation conversation = conversations.get(cid);
        String user = body.getString("userId");
        if (conversation == null || !conversation.members.containsKey(user)) {
            return StandInServer.error(404, "not_found");
        }
        if (body.optBoolean("muted", true)) {
            conversation.muted.add(user);
        } else {
            conversation.muted.remove(user);
        }
        push(Set.of(user), frame(19, new byte[0]));
        return StandInServer.json(200, new JSONObject());
    }

    synchronized MockResponse request(JSONObject body) throws Exception {
        String to = body.getString("to");
        JSONObject request = new JSONObject().put("key", UUID.randomUUID().toString())
            .put("title", body.opt("title")).put("body", body.opt("body"));
        requests.computeIfAbsent(to, k -> new ArrayList<>()).add(request);
        push(Set.of(to), frame(19, new byte[0]));
        return StandInServer.json(200, new JSONObject().put("key", request.getString("key")));
    }

    synchronized MockResponse restrict(String user) throws Exception {
        restricted.add(user);
        close(s -> s.userId.equals(user), 4008, "ip_restricted");
        return StandInServer.json(200, new JSONObject());
    }

    synchronized MockResponse restart() throws Exception {
        close(s -> true, 1012, "service_restart");
        return StandInServer.json(200, new JSONObject());
    }

    synchronized MockResponse catchUp(StandInServer.Session session) throws Exception {
        String user = session.userId;
        if (restricted.contains(user)) {
            return StandInServer.error(403, "ip_restricted");
        }
        JSONArray pending = new JSONArray();
        for (JSONObject request : requests.getOrDefault(user, List.of())) {
            pending.put(request);
        }
        JSONArray rows = new JSONArray();
        for (Conversation conversation : conversations.values()) {
            if (!conversation.members.containsKey(user)) {
                continue;
            }
            long readSeq = conversation.read.getOrDefault(user, 0L);
            List<JSONObject> unread = new ArrayList<>();
            for (JSONObject message : conversation.messages) {
                if (message.getLong("seq") > readSeq && message.isNull("recalledAt")) {
                    unread.add(message);
                }
            }
            rows.put(new JSONObject().put("id", conversation.id).put("muted", conversation.muted.contains(user))
                .put("readSeq", readSeq).put("latestSeq", conversation.seq)
                .put("title", conversation.title == null ? JSONObject.NULL : conversation.title)
                .put("historyStart", conversation.historyStart).put("members", new JSONObject(conversation.members))
                .put("messages", new JSONArray(unread.subList(Math.max(0, unread.size() - CATCH_UP_LIMIT), unread.size()))));
        }
        return StandInServer.json(200, new JSONObject().put("requests", pending).put("conversations", rows));
    }

    synchronized MockResponse updates(StandInServer.Session session, String cid, JSONObject body) throws Exception {
        Conversation conversation = conversations.get(cid);
        if (conversation == null || !conversation.members.containsKey(session.userId)) {
            return StandInServer.error(404, "not_found");
        }
        JSONArray ids = body.getJSONArray("ids");
        if (ids.length() > UPDATES_LIMIT) {
            return StandInServer.error(400, "too_many_ids");
        }
        JSONArray found = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            JSONObject message = conversation.message(ids.getString(i));
            if (message != null) {
                found.put(new JSONObject().put("id", message.getString("id")).put("recalledAt", message.opt("recalledAt")));
            }
        }
        return StandInServer.json(200, new JSONObject().put("messages", found));
    }
}
