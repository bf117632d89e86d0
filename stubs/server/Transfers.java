/*
 * Stand-in server, attachment transfers: the session-API routes TransferProtocol calls (placeholder, progress and
 * failure marks, pending files, complete, cancel, file metadata) and the storage routes its chunks travel through,
 * with real state: upload records per user and clientMessageId, stored files with their sealed chunks, messages.
 *   POST  /api/conversations/{cid}/attachment-upload            {clientMessageId, body} -> {message}
 *   PATCH /api/conversations/{cid}/attachment-upload            {clientMessageId, failed[, progress|heartbeat]} -> {}
 *   POST  /api/conversations/{cid}/attachment-upload/files      {clientMessageId, localId, size, chunkCount}
 *                                                               -> {fileId, uploadUrl, received}
 *   POST  /api/conversations/{cid}/attachment-upload/complete   {clientMessageId, files, message?, images?} -> {message}
 *   POST  /api/conversations/{cid}/attachment-upload/cancel     {clientMessageId} -> {}
 *   GET   /api/files/{fileId}                                   -> {id, size, chunkCount, downloadUrl, name?, mime?}
 *   PUT   /storage/{fileId}/{token}/{index}                     sealed chunk of a pending file -> 204
 *   GET   /storage/{fileId}/{token}/{index}                     sealed chunk of a complete file
 *   POST  /__standin/files      {userId, bytes (base64), key (base64url), name?, mime?} -> {fileId, size}: a file that
 *                               another device of the user stored (for the start)
 * A file is readable by the user who stored it. Chunks are 5 MiB of plaintext plus the 16-byte GCM tag. Storage
 * takes at most writeLimit chunk writes per user in any writeWindowMs; beyond that it answers 429 with Retry-After.
 */
package server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Transfers {
    static final long CHUNK = 5242880L;
    static final long MAX_SIZE = 1073741824L;
    static final String STORAGE = "https://gateway.example/storage/";
    static final Map<StandInServer, Transfers> installed = Collections.synchronizedMap(new WeakHashMap<>());

    /** A stored file: pending until its upload completes, then readable. */
    public static final class StoredFile {
        public final String id = UUID.randomUUID().toString();
        final String token = StandInServer.token();
        public final String userId;
        public final String clientMessageId;
        public final String localId;
        public final long size;
        public final int chunkCount;
        public final Map<Integer, byte[]> chunks = new LinkedHashMap<>();
        public boolean complete;
        public String name;
        public String mime;

        StoredFile(String userId, String clientMessageId, String localId, long size) {
            this.userId = userId;
            this.clientMessageId = clientMessageId;
            this.localId = localId;
            this.size = size;
            this.chunkCount = (int) ((size + CHUNK - 1) / CHUNK);
        }

        int sealedLength(int index) {
            return (int) Math.min(CHUNK, size - index * CHUNK) + 16;
        }
    }

    /** One upload of a user: its conversation, placeholder, files by localId, marks and the posted message. */
    public static final class Upload {
        public final String userId;
        public final String conversationId;
        public final String clientMessageId;
        public JSONObject placeholder;
        public JSONObject message;
        public final Map<String, StoredFile> files = new LinkedHashMap<>();
        public boolean failed;
        public int progress;
        public int heartbeats;

        Upload(String userId, String conversationId, String clientMessageId) {
            this.userId = userId;
            this.conversationId = conversationId;
            this.clientMessageId = clientMessageId;
        }
    }

    public final Map<String, StoredFile> files = new LinkedHashMap<>();
    /** Uploads by userId + "/" + clientMessageId. */
    public final Map<String, Upload> uploads = new LinkedHashMap<>();
    /** Messages posted through uploads, by conversation id. */
    public final Map<String, List<JSONObject>> messages = new LinkedHashMap<>();
    /** The storage's write rate limit per user, and the times of each user's writes in the current window. */
    public volatile int writeLimit = 100;
    public volatile long writeWindowMs = 1000;
    final Map<String, List<Long>> writes = new LinkedHashMap<>();

    public static Transfers of(StandInServer server) {
        return installed.get(server);
    }

    static void install(StandInServer s) {
        Transfers t = new Transfers();
        installed.put(s, t);
        String upload = "/conversations/([0-9a-f-]{36})/attachment-upload";
        s.route("POST", upload, (req, session, m) -> t.placeholder(session, m.group(1), body(req)));
        s.route("PATCH", upload, (req, session, m) -> t.mark(session, m.group(1), body(req)));
        s.route("POST", upload + "/files", (req, session, m) -> t.pendingFile(session, m.group(1), body(req)));
        s.route("POST", upload + "/complete", (req, session, m) -> t.complete(session, m.group(1), body(req)));
        s.route("POST", upload + "/cancel", (req, session, m) -> t.cancel(session, m.group(1), body(req)));
        s.route("GET", "/files/([0-9a-f-]{36})", (req, session, m) -> t.metadata(session, m.group(1)));
        s.rawRoute("PUT", "/storage/([0-9a-f-]{36})/([A-Za-z0-9_-]+)/([0-9]+)", (req, m) -> t.putChunk(req, m.group(1), m.group(2), Integer.parseInt(m.group(3))));
        s.rawRoute("GET", "/storage/([0-9a-f-]{36})/([A-Za-z0-9_-]+)/([0-9]+)", (req, m) -> t.getChunk(m.group(1), m.group(2), Integer.parseInt(m.group(3))));
        // What another device of a user does, for the start: stores a complete file of his, sealed with key.
        s.rawRoute("POST", "/__standin/files", (req, m) -> {
            JSONObject b = body(req);
            StoredFile file = t.storeFile(b.getString("userId"), java.util.Base64.getDecoder().decode(b.getString("bytes")),
                java.util.Base64.getUrlDecoder().decode(b.getString("key")), b.optString("name", null), b.optString("mime", null));
            return StandInServer.json(200, new JSONObject().put("fileId", file.id).put("size", file.size));
        });
    }

    static JSONObject body(RecordedRequest request) throws Exception {
        String text = request.getBody().readUtf8();
        return new JSONObject(text.isEmpty() ? "{}" : text);
    }

    /** Stores a complete file for userId, sealed with key (32 bytes) as the app seals it; returns it. */
    public synchronized StoredFile storeFile(String userId, byte[] plain, byte[] key, String name, String mime) throws Exception {
        StoredFile file = new StoredFile(userId, null, null, plain.length);
        for (int index = 0; index < file.chunkCount; index++) {
            int from = (int) (index * CHUNK);
            byte[] nonce = new byte[12];
            java.nio.ByteBuffer.wrap(nonce, 8, 4).putInt(index);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
            file.chunks.put(index, cipher.doFinal(plain, from, file.sealedLength(index) - 16));
        }
        file.complete = true;
        file.name = name;
        file.mime = mime;
        files.put(file.id, file);
        return file;
    }

    Upload upload(StandInServer.Session session, String conversationId, String clientMessageId, boolean create) {
        String key = session.userId + "/" + clientMessageId;
        Upload upload = uploads.get(key);
        if (upload == null && create) {
            upload = new Upload(session.userId, conversationId, clientMessageId);
            uploads.put(key, upload);
        }
        return upload == null || !upload.conversationId.equals(conversationId) ? null : upload;
    }

    static boolean validId(String id) {
        return id.matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}");
    }

    synchronized MockResponse placeholder(StandInServer.Session session, String cid, JSONObject body) throws Exception {
        String clientMessageId = body.optString("clientMessageId");
        if (!validId(clientMessageId)) {
            return StandInServer.error(400, "bad_request");
        }
        Upload upload = upload(session, cid, clientMessageId, true);
        if (upload == null) {
            return StandInServer.error(409, "conflict");
        }
        if (upload.message != null) {
            return StandInServer.json(200, new JSONObject().put("message", upload.message));
        }
        if (upload.placeholder == null) {
            upload.placeholder = new JSONObject().put("id", UUID.randomUUID().toString()).put("conversationId", cid)
                .put("senderId", session.userId).put("clientMessageId", clientMessageId)
                .put("body", body.opt("body")).put("pending", true);
        }
        return StandInServer.json(200, new JSONObject().put("message", upload.placeholder));
    }

    synchronized MockResponse mark(StandInServer.Session session, String cid, JSONObject body) throws Exception {
        Upload upload = upload(session, cid, body.optString("clientMessageId"), false);
        if (upload == null || upload.placeholder == null && upload.message == null) {
            return StandInServer.error(404, "not_found");
        }
        if (upload.message != null) {
            return StandInServer.error(409, "already_sent");
        }
        upload.failed = body.optBoolean("failed");
        if (body.has("progress")) {
            upload.progress = body.getInt("progress");
        }
        if (body.optBoolean("heartbeat")) {
            upload.heartbeats++;
        }
        return StandInServer.json(200, new JSONObject());
    }

    synchronized MockResponse pendingFile(StandInServer.Session session, String cid, JSONObject body) throws Exception {
        String clientMessageId = body.optString("clientMessageId");
        String localId = body.optString("localId");
        long size = body.optLong("size");
        if (!validId(clientMessageId) || !validId(localId) || size < 1 || size > MAX_SIZE
                || body.optInt("chunkCount") != (size + CHUNK - 1) / CHUNK) {
            return StandInServer.error(400, "bad_request");
        }
        Upload upload = upload(session, cid, clientMessageId, true);
        if (upload == null) {
            return StandInServer.error(409, "conflict");
        }
        StoredFile file = upload.files.get(localId);
        if (file != null && file.size != size) {
            return StandInServer.error(409, "size_mismatch");
        }
        if (file == null) {
            if (upload.message != null) {
                return StandInServer.error(409, "already_sent");
            }
            file = new StoredFile(session.userId, clientMessageId, localId, size);
            upload.files.put(localId, file);
            files.put(file.id, file);
        }
        return StandInServer.json(200, new JSONObject().put("fileId", file.id)
            .put("uploadUrl", STORAGE + file.id + "/" + file.token).put("received", new JSONArray(file.chunks.keySet())));
    }

    synchronized MockResponse complete(StandInServer.Session session, String cid, JSONObject body) throws Exception {
        Upload upload = upload(session, cid, body.optString("clientMessageId"), false);
        if (upload == null) {
            return StandInServer.error(404, "not_found");
        }
        if (upload.message != null) {
            return StandInServer.json(200, new JSONObject().put("message", upload.message));
        }
        JSONArray listed = body.optJSONArray("files");
        if (listed == null || listed.length() == 0) {
            return StandInServer.error(400, "bad_request");
        }
        JSONArray attachments = new JSONArray();
        List<StoredFile> done = new ArrayList<>();
        for (int i = 0; i < listed.length(); i++) {
            JSONObject entry = listed.getJSONObject(i);
            StoredFile file = upload.files.get(entry.optString("localId"));
            if (file == null || !file.id.equals(entry.optString("fileId")) || file.size != entry.optLong("size")) {
                return StandInServer.error(400, "bad_request");
            }
            if (file.chunks.size() < file.chunkCount) {
                return StandInServer.error(409, "missing_chunks");
            }
            done.add(file);
            attachments.put(new JSONObject().put("fileId", file.id).put("size", file.size).put("chunkCount", file.chunkCount));
        }
        for (StoredFile file : done) {
            file.complete = true;
        }
        String id = upload.placeholder != null ? upload.placeholder.getString("id") : UUID.randomUUID().toString();
        upload.message = new JSONObject().put("id", id).put("conversationId", cid).put("senderId", session.userId)
            .put("clientMessageId", upload.clientMessageId).put("body", body.opt("message"))
            .put("images", body.opt("images")).put("attachments", attachments);
        upload.placeholder = null;
        messages.computeIfAbsent(cid, k -> new ArrayList<>()).add(upload.message);
        return StandInServer.json(200, new JSONObject().put("message", upload.message));
    }

    synchronized MockResponse cancel(StandInServer.Session session, String cid, JSONObject body) throws Exception {
        Upload upload = upload(session, cid, body.optString("clientMessageId"), false);
        if (upload != null && upload.message == null) {
            for (StoredFile file : upload.files.values()) {
                files.remove(file.id);
            }
            uploads.remove(session.userId + "/" + upload.clientMessageId);
        }
        return StandInServer.json(200, new JSONObject());
    }

    synchronized MockResponse metadata(StandInServer.Session session, String fileId) throws Exception {
        StoredFile file = files.get(fileId);
        if (file == null || !file.complete) {
            return StandInServer.error(404, "not_found");
        }
        if (!file.userId.equals(session.userId)) {
            return StandInServer.error(403, "forbidden");
        }
        JSONObject meta = new JSONObject().put("id", file.id).put("size", file.size).put("chunkCount", file.chunkCount)
            .put("downloadUrl", STORAGE + file.id + "/" + file.token);
        if (file.name != null) {
            meta.put("name", file.name);
        }
        if (file.mime != null) {
            meta.put("mime", file.mime);
        }
        return StandInServer.json(200, meta);
    }

    synchronized MockResponse putChunk(RecordedRequest request, String fileId, String token, int index) {
        StoredFile file = files.get(fileId);
        if (file == null || !file.token.equals(token)) {
            return StandInServer.error(404, "not_found");
        }
        if (file.complete) {
            return StandInServer.error(409, "already_complete");
        }
        if (index >= file.chunkCount || request.getBodySize() != file.sealedLength(index)) {
            return StandInServer.error(400, "bad_chunk");
        }
        long now = System.currentTimeMillis();
        List<Long> recent = writes.computeIfAbsent(file.userId, k -> new ArrayList<>());
        recent.removeIf(at -> now - at >= writeWindowMs);
        if (recent.size() >= writeLimit) {
            long wait = writeWindowMs - (now - recent.get(0));
            return StandInServer.error(429, "rate_limited").setHeader("Retry-After", String.valueOf((wait + 999) / 1000));
        }
        recent.add(now);
        file.chunks.put(index, request.getBody().readByteArray());
        return new MockResponse().setResponseCode(204);
    }

    synchronized MockResponse getChunk(String fileId, String token, int index) {
        StoredFile file = files.get(fileId);
        if (file == null || !file.token.equals(token) || !file.complete || !file.chunks.containsKey(index)) {
            return StandInServer.error(404, "not_found");
        }
        return new MockResponse().setHeader("Content-Type", "application/octet-stream")
            .setBody(new Buffer().write(file.chunks.get(index)));
    }
}
