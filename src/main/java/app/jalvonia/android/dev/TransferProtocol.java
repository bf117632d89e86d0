/*
 * Transfer engine for one attachment job: places the message placeholder, uploads the job's files,
 * downloads a file into the private attachment cache or decrypts it for save-as and copy-media,
 * reports failures and cleans up a cancelled upload. Files travel in chunks of 5 MiB plaintext
 * (the last one shorter), each sealed on its own with AES-256-GCM, so a stored or transferred chunk
 * is its plaintext length plus the 16-byte tag, which is the layout AttachmentCache checks. The
 * 12-byte nonce of chunk i is eight zero bytes followed by i as a big-endian int, and there is no
 * associated data. The key is the file entry's "key", or the job's "key" when the job has a single
 * file, as base64 (url or standard alphabet, padding optional) of 32 bytes.
 *
 * Every API call goes through SessionApiKt.sessionRequest with the caller's check (base
 * https://gateway.example/api, bearer token, request tag = sid); chunk bodies go to the storage
 * URLs the API hands out, through client, registered in activeCalls with the same tag, and a
 * failing storage answer throws Http with storage set. Routes:
 *   POST  /conversations/{cid}/attachment-upload           {clientMessageId, body}
 *         -> {message: {id, ...}}   creates the placeholder message (body = job.pendingBody)
 *   PATCH /conversations/{cid}/attachment-upload           {clientMessageId, failed[, progress|heartbeat]}
 *         -> {}                     progress, heartbeat and failure marks of a placeholder
 *   POST  /conversations/{cid}/attachment-upload/files     {clientMessageId, localId, size, chunkCount}
 *         -> {fileId, uploadUrl, received: [chunk index...]}
 *                                   creates (or, for the same clientMessageId and localId, finds)
 *                                   the pending file and lists the chunks it already holds
 *   PUT   {uploadUrl}/{index}       body: sealed chunk (application/octet-stream) -> any 2xx
 *   POST  /conversations/{cid}/attachment-upload/complete  {clientMessageId, files: [{localId,
 *         fileId, size, chunkCount}], message?, images?}
 *         -> {message: {...}}       posts the message (or fills the placeholder); idempotent per
 *                                   clientMessageId; 409 {"error":"missing_chunks"} while a chunk
 *                                   is missing
 *   POST  /conversations/{cid}/attachment-upload/cancel    {clientMessageId}
 *         -> {}                     drops pending files and the placeholder; idempotent, also for an
 *                                   unknown clientMessageId
 *   GET   /files/{fileId}           -> {id, size, chunkCount, downloadUrl, name?, mime?}
 *   GET   {downloadUrl}/{index}     -> sealed chunk bytes
 * Errors answer a non-2xx status with {"error": code, "message"?: text, "hint"?: text} and may carry
 * Retry-After.
 */
package app.jalvonia.android.dev;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.functions.Function3;
import kotlin.text.Regex;

public final class TransferProtocol {
    private static final long CHUNK = 5242880L;
    /** Ids that may become path components or path segments: lowercase 8-4-4-4-12 hex. */
    public static final Regex uuidPattern = TransferVault.uuidPattern;
    /** Calls in flight (okhttp3.Call, tagged with their sid); lock = the set itself. */
    public static final Set activeCalls = new LinkedHashSet();
    /** Shared client for the session API (SessionApiKt) and the storage chunk calls. */
    public static final OkHttpClient client = new OkHttpClient();
    public static final Companion Companion = new Companion();
    public static final Companion companion = Companion;

    public final Context context;
    public final JSONObject job;
    public final String sessionId;
    public final F1.a_2 check;
    public final F1.a_2 persist;
    public final F1.l_2 progress;
    /**
     * Scratch directory removed after a successful job: the staged sources of an upload, the
     * encrypted-downloads/<owner>/<fileId> chunk directory of a download.
     */
    public final File workDir;

    /**
     * check runs before every step and throws to stop; persist saves job after a change that must
     * survive a restart; progress receives the cumulative plaintext bytes done.
     */
    public TransferProtocol(Context context, JSONObject job, String sessionId, F1.a_2 check, F1.a_2 persist, F1.l_2 progress) {
        this.context = context;
        this.job = job;
        this.sessionId = sessionId;
        this.check = check;
        this.persist = persist;
        this.progress = progress;
        String owner = job.optString("ownerId");
        if (job.optBoolean("upload")) {
            this.workDir = Companion.stagedFile(context, owner, job.optString("id"));
        } else {
            JSONObject file = job.optJSONObject("file");
            String fileId = file != null ? file.optString("id") : job.optString("fileId");
            Companion.requireValidId(owner);
            Companion.requireValidId(fileId);
            this.workDir = new File(context.getCacheDir(), "encrypted-downloads/" + owner + "/" + fileId);
        }
    }

    /**
     * Creates the placeholder message from job.pendingBody, records its id in the job and returns
     * the placed message.
     */
    public JSONObject createPlaceholder() throws JSONException {
        check.a();
        JSONObject body = new JSONObject().put("clientMessageId", job.getString("id")).put("body", job.opt("pendingBody"));
        JSONObject reply = SessionApiKt.sessionRequest(sessionId, uploadPath(), "POST", body, check);
        JSONObject message = reply.getJSONObject("message");
        String messageId = message.getString("id");
        Companion.requireValidId(messageId);
        job.put("placeholderMessageId", messageId).put("placeholder", true);
        persist.a();
        return message;
    }

    /**
     * Marks the placeholder of a placeholder upload as failed (true) or back in progress (false).
     * Any other job is left alone.
     */
    public static void reportAttachmentFailure(TransferProtocol p, boolean failed) throws JSONException {
        JSONObject job = p.job;
        if (!job.optBoolean("placeholder") || !job.optBoolean("upload") || job.optString("placeholderMessageId").length() == 0) {
            return;
        }
        p.check.a();
        SessionApiKt.sessionRequest(p.sessionId, p.uploadPath(), "PATCH",
                new JSONObject().put("clientMessageId", job.getString("id")).put("failed", failed), p.check);
    }

    /**
     * Uploads every file of the job, resuming from the chunks the server already holds, then
     * completes the message. A source that is gone, resized or changed throws NeedsSource.
     */
    public void upload() throws IOException, JSONException, GeneralSecurityException, Http, NeedsSource {
        check.a();
        String clientMessageId = job.getString("id");
        JSONArray files = job.getJSONArray("files");
        if (files.length() < 1 || files.length() > 20) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        JSONArray uploaded = new JSONArray();
        long done = 0L;
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.getJSONObject(i);
            String localId = file.getString("localId");
            Companion.requireValidId(localId);
            long size = file.getLong("size");
            int count = chunkCount(size);
            byte[] key = fileKey(file, files.length() == 1 ? job.optString("key") : "");
            File source = verifiedSource(file, localId, size);
            check.a();
            JSONObject init = SessionApiKt.sessionRequest(sessionId, uploadPath() + "/files", "POST",
                    new JSONObject().put("clientMessageId", clientMessageId).put("localId", localId)
                            .put("size", size).put("chunkCount", count), check);
            String fileId = init.getString("fileId");
            Companion.requireValidId(fileId);
            if (!fileId.equals(file.optString("fileId"))) {
                file.put("fileId", fileId);
                persist.a();
            }
            Set<Integer> received = chunkSet(init.optJSONArray("received"), count);
            for (int index : received) {
                done += plainLength(size, index);
            }
            progress.f(done);
            if (received.size() < count) {
                String uploadUrl = storageUrl(init.getString("uploadUrl"));
                RandomAccessFile input;
                try {
                    input = new RandomAccessFile(source, "r");
                } catch (FileNotFoundException e) {
                    throw needsSource(file, localId);
                }
                try {
                    for (int index = 0; index < count; index++) {
                        if (received.contains(index)) {
                            continue;
                        }
                        check.a();
                        byte[] plain = new byte[plainLength(size, index)];
                        input.seek(index * CHUNK);
                        input.readFully(plain);
                        byte[] sealed = crypt(Cipher.ENCRYPT_MODE, key, index, plain);
                        check.a();
                        Request request = new Request.Builder().url(uploadUrl + "/" + index).tag(sessionId)
                                .put(RequestBody.create(sealed, MediaType.get("application/octet-stream"))).build();
                        try (Response response = execute(request)) {
                            if (!response.isSuccessful()) {
                                throw new Http(response, true);
                            }
                        }
                        done += plain.length;
                        progress.f(done);
                    }
                } finally {
                    input.close();
                }
            }
            uploaded.put(new JSONObject().put("localId", localId).put("fileId", fileId).put("size", size).put("chunkCount", count));
        }
        check.a();
        JSONObject complete = new JSONObject().put("clientMessageId", clientMessageId).put("files", uploaded)
                .put("message", job.opt("message")).put("images", job.opt("images"));
        SessionApiKt.sessionRequest(sessionId, uploadPath() + "/complete", "POST", complete, check);
    }

    /**
     * Kotlin default-argument form: mask bit 1 defaults dir to workDir, bit 2 the generation to 0,
     * bit 4 the sink to none. Without a sink the sealed chunks go into dir and are published to the
     * private cache under generation; with a sink the file is decrypted into dir and handed to
     * sink(readFd, displayName, mimeType), and readFd is closed once the sink returns.
     */
    public static void download(TransferProtocol p, File dir, long generation, Function3 sink, int mask) throws IOException, JSONException, GeneralSecurityException, Http, ErrnoException {
        if ((mask & 1) != 0) {
            dir = p.workDir;
        }
        if ((mask & 2) != 0) {
            generation = 0L;
        }
        if ((mask & 4) != 0) {
            sink = null;
        }
        if (sink == null) {
            p.downloadToCache(dir, generation);
        } else {
            p.downloadToSink(dir, sink);
        }
    }

    private void downloadToCache(File partsDir, long generation) throws IOException, JSONException, GeneralSecurityException, Http, ErrnoException {
        String owner = job.getString("ownerId");
        Companion.requireValidId(owner);
        String fileId = job.getString("fileId");
        Companion.requireValidId(fileId);
        long size = job.getLong("size");
        int count = chunkCount(size);
        String encodedKey = job.optString("key");
        byte[] key = encodedKey.length() == 0 ? null : decodeKey(encodedKey);
        check.a();
        if (!partsDir.isDirectory() && !partsDir.mkdirs()) {
            throw new IOException("无法创建下载目录");
        }
        Set<Integer> reused = new HashSet<>();
        String downloadUrl = null;
        long done = 0L;
        for (int index = 0; index < count; index++) {
            check.a();
            int length = plainLength(size, index);
            File part = new File(partsDir, String.valueOf(index));
            File cached = AttachmentCache.chunkFile(context, owner, fileId, index);
            if (part.isFile() && part.length() == length + 16) {
                // fetched by an earlier attempt
            } else if (cached.isFile() && cached.length() == length + 16) {
                reused.add(index);
            } else {
                if (downloadUrl == null) {
                    downloadUrl = storageUrl(metadata(fileId, size).getString("downloadUrl"));
                }
                byte[] sealed = fetchChunk(downloadUrl, index, length + 16);
                if (key != null) {
                    crypt(Cipher.DECRYPT_MODE, key, index, sealed);
                }
                File temp = new File(partsDir, index + ".tmp");
                try (FileOutputStream output = new FileOutputStream(temp)) {
                    output.write(sealed);
                    output.getFD().sync();
                }
                if (!temp.renameTo(part)) {
                    throw new IOException("无法保存下载分片");
                }
            }
            done += length;
            progress.f(done);
        }
        check.a();
        if (!AttachmentCache.INSTANCE.publish(context, owner, fileId, size, generation,
                new CommittedChunks(reused, context, owner, fileId, partsDir))) {
            throw new IllegalStateException("附件缓存已变化，请重新下载");
        }
    }

    private void downloadToSink(File dir, Function3 sink) throws IOException, JSONException, GeneralSecurityException, Http {
        String owner = job.getString("ownerId");
        Companion.requireValidId(owner);
        JSONObject file = job.getJSONObject("file");
        String fileId = file.getString("id");
        Companion.requireValidId(fileId);
        long size = job.getLong("size");
        int count = chunkCount(size);
        byte[] key = fileKey(file, job.optString("key"));
        check.a();
        JSONObject meta = metadata(fileId, size);
        String name = firstOf(file.optString("name"), job.optString("filename"), meta.optString("name"), fileId);
        String mime = firstOf(file.optString("mime"), file.optString("type"), meta.optString("mime"), "application/octet-stream");
        // blockNonMedia (default true): a type other than image, audio or video is not handed on
        // under its declared type, so the receiver treats the bytes as opaque.
        if (job.optBoolean("blockNonMedia", true) && !mime.startsWith("image/") && !mime.startsWith("audio/") && !mime.startsWith("video/")) {
            mime = "application/octet-stream";
        }
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("无法创建临时目录");
        }
        File plainFile = File.createTempFile("attachment", ".part", dir);
        String downloadUrl = null;
        long done = 0L;
        try (FileOutputStream output = new FileOutputStream(plainFile)) {
            for (int index = 0; index < count; index++) {
                check.a();
                int length = plainLength(size, index);
                File cached = AttachmentCache.chunkFile(context, owner, fileId, index);
                byte[] sealed;
                if (cached.isFile() && cached.length() == length + 16) {
                    try (InputStream input = new FileInputStream(cached)) {
                        sealed = readExactly(input, length + 16);
                    }
                } else {
                    if (downloadUrl == null) {
                        downloadUrl = storageUrl(meta.getString("downloadUrl"));
                    }
                    sealed = fetchChunk(downloadUrl, index, length + 16);
                }
                output.write(crypt(Cipher.DECRYPT_MODE, key, index, sealed));
                done += length;
                progress.f(done);
            }
        }
        check.a();
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(plainFile, ParcelFileDescriptor.MODE_READ_ONLY);
        try {
            sink.invoke(fd, name, mime);
        } finally {
            fd.close();
        }
    }

    /**
     * Drops what a cancelled upload left on the server (pending files, placeholder). Throws while
     * that is not confirmed, so the job record stays and the cancel can be retried.
     */
    public void cleanupPendingFiles() throws JSONException {
        check.a();
        SessionApiKt.sessionRequest(sessionId, uploadPath() + "/cancel", "POST",
                new JSONObject().put("clientMessageId", job.getString("id")), check);
    }

    private String uploadPath() throws JSONException {
        String conversationId = job.getString("conversationId");
        Companion.requireValidId(conversationId);
        return "/conversations/" + conversationId + "/attachment-upload";
    }

    private JSONObject metadata(String fileId, long size) throws JSONException {
        JSONObject meta = SessionApiKt.sessionRequest(sessionId, "/files/" + fileId, "GET", null, check);
        if (meta.has("size") && meta.getLong("size") != size) {
            throw new IllegalStateException("附件大小与记录不符");
        }
        return meta;
    }

    /** The staged source (a re-picked .replacement first), checked against size and digest. */
    private File verifiedSource(JSONObject file, String localId, long size) throws NeedsSource {
        File dir = Companion.partFile(context, job.optString("ownerId"), job.optString("id"));
        File source = new File(dir, localId + ".replacement");
        if (!source.isFile()) {
            source = new File(dir, localId + ".source");
        }
        String digest = file.optString("digest");
        if (digest.length() == 0) {
            digest = file.optString("sourceDigest");
        }
        if (!source.isFile() || source.length() != size
                || digest.length() > 0 && !TransferDigest.verify(source.getPath(), digest)) {
            throw needsSource(file, localId);
        }
        return source;
    }

    private NeedsSource needsSource(JSONObject file, String localId) {
        return new NeedsSource(localId, firstOf(file.optString("name"), job.optString("filename"), localId));
    }

    private byte[] fetchChunk(String downloadUrl, int index, int expected) throws IOException, Http {
        check.a();
        Request request = new Request.Builder().url(downloadUrl + "/" + index).tag(sessionId).get().build();
        try (Response response = execute(request)) {
            if (!response.isSuccessful()) {
                throw new Http(response, true);
            }
            ResponseBody body = response.body();
            if (body == null) {
                throw new IOException("下载分片为空");
            }
            try (InputStream input = body.byteStream()) {
                byte[] sealed = readExactly(input, expected);
                if (input.read() != -1) {
                    throw new IOException("下载分片长度不符");
                }
                return sealed;
            }
        }
    }

    /** Runs a storage call on client, listed in activeCalls while it runs. */
    private static Response execute(Request request) throws IOException {
        Call call = client.newCall(request);
        synchronized (activeCalls) {
            activeCalls.add(call);
        }
        try {
            return call.execute();
        } finally {
            synchronized (activeCalls) {
                activeCalls.remove(call);
            }
        }
    }

    private static String storageUrl(String url) {
        HttpUrl parsed = HttpUrl.parse(url);
        if (parsed == null || !parsed.isHttps()) {
            throw new IllegalStateException("服务器返回的传输地址无效");
        }
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    private static byte[] readExactly(InputStream input, int length) throws IOException {
        byte[] data = new byte[length];
        int offset = 0;
        while (offset < length) {
            int read = input.read(data, offset, length - offset);
            if (read < 0) {
                throw new IOException("下载分片长度不符");
            }
            offset += read;
        }
        return data;
    }

    private static Set<Integer> chunkSet(JSONArray indices, int count) throws JSONException {
        Set<Integer> set = new HashSet<>();
        if (indices != null) {
            for (int i = 0; i < indices.length(); i++) {
                int index = indices.getInt(i);
                if (index < 0 || index >= count) {
                    throw new IllegalStateException("服务器返回的分片列表无效");
                }
                set.add(index);
            }
        }
        return set;
    }

    private static int chunkCount(long size) {
        if (size < 1L || size > 1073741824L) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        return (int) ((size + CHUNK - 1L) / CHUNK);
    }

    private static int plainLength(long size, int index) {
        return (int) Math.min(CHUNK, size - index * CHUNK);
    }

    private static byte[] fileKey(JSONObject file, String fallback) {
        String encoded = file.optString("key");
        if (encoded.length() == 0) {
            encoded = fallback;
        }
        if (encoded.length() == 0) {
            throw new IllegalArgumentException("附件缺少密钥");
        }
        return decodeKey(encoded);
    }

    private static byte[] decodeKey(String encoded) {
        byte[] key = Base64.getUrlDecoder().decode(encoded.replace('+', '-').replace('/', '_').replace("=", ""));
        if (key.length != 32) {
            throw new IllegalArgumentException("附件密钥无效");
        }
        return key;
    }

    /** AES-256-GCM of one chunk; decrypting also authenticates it. */
    private static byte[] crypt(int mode, byte[] key, int index, byte[] data) throws GeneralSecurityException {
        byte[] nonce = new byte[12];
        nonce[8] = (byte) (index >>> 24);
        nonce[9] = (byte) (index >>> 16);
        nonce[10] = (byte) (index >>> 8);
        nonce[11] = (byte) index;
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        return cipher.doFinal(data);
    }

    private static String firstOf(String... values) {
        for (String value : values) {
            if (value != null && value.length() > 0) {
                return value;
            }
        }
        return "";
    }

    public static final class Companion {
        /** Throws unless id matches uuidPattern, before it is used in a path. */
        public void requireValidId(String id) {
            if (id == null || !uuidPattern.matches(id)) {
                throw new IllegalArgumentException("Failed requirement.");
            }
        }

        /**
         * Directory of a job's staged sources, noBackupFilesDir/attachment-sources/<owner>/<id>;
         * prepare renames the hand-off directory onto it.
         */
        public File stagedFile(Context context, String owner, String id) {
            requireValidId(owner);
            requireValidId(id);
            return new File(context.getNoBackupFilesDir(), "attachment-sources/" + owner + "/" + id);
        }

        /**
         * The directory that holds <localId>.source and <localId>.replacement; the same as
         * stagedFile, so its parent is the per-owner root that holds .handoff.
         */
        public File partFile(Context context, String owner, String id) {
            return stagedFile(context, owner, id);
        }
    }

    /**
     * A non-2xx answer. Each field carries every name its readers use: status (statusCode) is the
     * HTTP status, code (errorCode) the "error" of the body, retryAfter (retryAfterMs) the
     * Retry-After delay in ms, storage whether the call went to a storage URL, hint and
     * serverMessage the body's "hint" and "message". retryable is cleared when the job must be
     * sent again because the file is gone or access is refused for good (an API answer of 404, 410,
     * or 403 other than ip_restricted); Jobs then marks the job restartRequired.
     */
    public static final class Http extends Exception {
        public final int status;
        public final int statusCode;
        public final String code;
        public final String errorCode;
        public final Long retryAfter;
        public final Long retryAfterMs;
        public final boolean storage;
        public final boolean retryable;
        public final String hint;
        public final String serverMessage;

        public Http(Response response, boolean storage) {
            this(response.code(), bodyText(response), SessionRetryWindowKt.parseRetryAfter(response), storage);
        }

        private Http(int status, String body, Long retryAfter, boolean storage) {
            super("请求失败（HTTP " + status + "）");
            JSONObject json = null;
            try {
                json = body == null || body.length() == 0 ? null : new JSONObject(body);
            } catch (JSONException e) {
                json = null;
            }
            this.status = status;
            this.statusCode = status;
            this.code = json != null && json.opt("error") instanceof String ? json.optString("error") : null;
            this.errorCode = code;
            this.retryAfter = retryAfter;
            this.retryAfterMs = retryAfter;
            this.storage = storage;
            this.retryable = storage || !(status == 404 || status == 410 || status == 403 && !"ip_restricted".equals(code));
            this.hint = json != null && json.opt("hint") instanceof String ? json.optString("hint") : null;
            this.serverMessage = json != null && json.opt("message") instanceof String ? json.optString("message") : null;
        }

        private static String bodyText(Response response) {
            try {
                ResponseBody body = response.body();
                return body != null ? body.string() : null;
            } catch (Exception e) {
                return null;
            }
        }
    }
}
