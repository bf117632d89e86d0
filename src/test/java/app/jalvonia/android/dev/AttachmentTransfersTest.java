/*
 * Drives attachment upload and download jobs end to end through the Robolectric host. Each test
 * binds a fresh device session, stages picked files into upload jobs with the attachmentJobs
 * command, and polls the job list until a row reaches the expected state. Server-side effects are
 * checked through the shared Transfers object of the test server. Its chunk-write rate limit is
 * reset before each test and tightened by hold() to force 429 answers and retries. Downloaded or
 * stored chunks are decrypted with AES-GCM under the shared key and compared with the bytes that
 * were picked.
 */
package app.jalvonia.android.dev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.service.notification.StatusBarNotification;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Random;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import launcher.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.Transfers;

@RunWith(RobolectricTestRunner.class)
public class AttachmentTransfersTest extends ServerTest {
    /**
     * Static and shared by every test, so bind() must reset the rate limit that hold() changes.
     */
    static Transfers transfers;

    @BeforeClass
    public static void findTransfers() {
        // Resolved once per class from the server inherited from ServerTest.
        transfers = Transfers.of(server);
    }

    /**
     * 32-byte AES key that every job carries as K and that open() uses to decrypt chunks.
     */
    static final byte[] KEY = new byte[32];
    /**
     * URL-safe Base64 without padding, the form the jobs' "key" field takes.
     */
    static final String K = Base64.getUrlEncoder().withoutPadding().encodeToString(KEY);
    Host host;
    String sid;
    String owner;
    /**
     * JUnit builds a fresh instance for each test, so every test gets its own conversation, shared
     * by its messages and downloads.
     */
    final String cid = UUID.randomUUID().toString();

    @Before
    public void bind() throws Exception {
        host = Host.start();
        // The device answers "DEVICE session " followed by the session JSON, so the prefix is cut
        // off before parsing.
        JSONObject s = new JSONObject(host.handle("{\"device\":\"session\"}").substring("DEVICE session ".length()));
        sid = s.getString("sessionId");
        owner = s.getJSONObject("user").getString("id");
        // Binding passes the session id, refresh token and whole initial session; later job calls
        // identify themselves with this sid and owner.
        call("nativeSession", new JSONObject().put("op", "bind").put("sessionId", sid).put("refreshToken", s.getString("refreshToken")).put("initial", s));
        // 100 chunk writes per 1000 ms, undoing any hold() left by an earlier test.
        transfers.writeLimit = 100;
        transfers.writeWindowMs = 1000;
    }

    /** Storage takes one chunk write per user in 3 s: a file's second chunk is answered 429 with Retry-After. */
    static void hold() {
        transfers.writeLimit = 1;
        transfers.writeWindowMs = 3000;
    }

    /**
     * Sends {"cmd","args"} JSON and returns the host's text answer, such as "RESOLVE ..." or
     * "REJECT ...".
     */
    String call(String cmd, JSONObject args) throws Exception {
        return host.handle(new JSONObject().put("cmd", cmd).put("args", args).toString());
    }

    String jobs(String op, String id, JSONObject job) throws Exception {
        // Every job operation carries the bound owner and session; id and job may be null where
        // the operation does not use them.
        return call("attachmentJobs", new JSONObject().put("op", op).put("owner", owner).put("sid", sid).put("id", id).put("job", job));
    }

    static byte[] bytes(int size, int seed) {
        byte[] data = new byte[size];
        // Seeded, so the same size and seed always give the same bytes, which later assertions
        // depend on.
        new Random(seed).nextBytes(data);
        return data;
    }

    /** The device's picker answered with a file of data. */
    String pick(byte[] data) throws Exception {
        // The host's picker is answered with a real path, so the data is written to a temporary
        // file first.
        File file = File.createTempFile("picked", ".bin");
        Files.write(file.toPath(), data);
        return host.handle(new JSONObject().put("device", "pick").put("files", new JSONArray().put(file.getPath())).toString());
    }

    /** Prepares an upload job of one picked file; file holds localId and any digest. */
    String prepare(byte[] data, JSONObject file, boolean placeholder) throws Exception {
        String id = UUID.randomUUID().toString();
        // The page's pick op must first leave a picker waiting; only then is the device's pick
        // answer accepted.
        assertEquals("WAIT picker", call("draftSource", new JSONObject().put("op", "pick").put("sid", sid)));
        // substring(8) drops "RESOLVE "; the first row's handle names the staged source.
        String handle = new JSONObject(pick(data).substring(8)).getJSONArray("rows").getJSONObject(0).getString("handle");
        // A caller-supplied localId is kept, which aChangedSourceIsPickedAgain relies on;
        // otherwise a new one is made.
        file.put("handle", handle).put("size", data.length).put("localId", file.optString("localId", UUID.randomUUID().toString()));
        JSONObject job = new JSONObject().put("id", id).put("ownerId", owner).put("conversationId", cid).put("filename", "f.bin")
            .put("size", data.length).put("upload", true).put("nativeSources", true).put("placeholder", placeholder).put("key", K)
            .put("message", new JSONObject().put("text", "hi")).put("files", new JSONArray().put(file));
        if (placeholder) {
            // Placeholder jobs also carry the body shown while the upload is still pending.
            job.put("pendingBody", new JSONObject().put("text", "sending"));
        }
        assertEquals("RESOLVE {\"rows\":[]}", jobs("prepare", id, job));
        return id;
    }

    JSONObject row(String id) throws Exception {
        // Lists every job of the owner and scans for the id; null means no row with that id
        // exists.
        String list = jobs("list", null, new JSONObject().put("verifyCache", true));
        JSONArray rows = new JSONObject(list.substring(8)).getJSONArray("rows");
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getString("id").equals(id)) {
                return rows.getJSONObject(i);
            }
        }
        return null;
    }

    /** Lets the device run until the job's row reaches state (null: the row is gone). */
    JSONObject await(String id, String state) throws Exception {
        // Polls at most 150 times with 200 ms device waits between polls, so a state has about 30
        // s of device time to appear.
        for (int i = 0; i < 150; i++) {
            JSONObject row = row(id);
            // With state null the loop waits for the row to vanish; otherwise a missing row keeps
            // it waiting.
            if (state == null ? row == null : row != null && state.equals(row.getString("state"))) {
                return row;
            }
            host.handle("{\"device\":\"wait\",\"ms\":200}");
        }
        // Reports the last row seen, to tell a stuck state from a vanished row.
        throw new AssertionError(id + " never " + state + ": " + row(id));
    }

    String download(String fileId, long size) throws Exception {
        String id = UUID.randomUUID().toString();
        // A download job names a server fileId instead of a picked source, and upload is false.
        assertEquals("RESOLVE {\"rows\":[]}", jobs("start", id, new JSONObject().put("id", id).put("ownerId", owner).put("conversationId", cid)
            .put("filename", "f.bin").put("size", size).put("upload", false).put("fileId", fileId).put("key", K)));
        return id;
    }

    String fileOf(String id) throws Exception {
        // The server keys uploads as "owner/id"; this reads the fileId of the first attachment in
        // the message that upload posted.
        return transfers.uploads.get(owner + "/" + id).message.getJSONArray("attachments").getJSONObject(0).getString("fileId");
    }

    static byte[] open(byte[] sealed, int index) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 12-byte nonce has the chunk index in its last byte and zeros elsewhere, with a
        // 128-bit tag, so only indices up to 255 map to distinct nonces.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new GCMParameterSpec(128, new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) index}));
        return cipher.doFinal(sealed);
    }

    @Test
    public void uploadsReachDoneAndDownloadBackIntact() throws Exception {
        // 6,000,000 bytes, expected to span exactly the two cache chunks read back below.
        byte[] big = bytes(6_000_000, 1);
        String first = prepare(big, new JSONObject(), true);
        String second = prepare(bytes(1000, 2), new JSONObject(), false);
        // The placeholder job answers enqueue with "pending":true, while the job without one
        // answers an empty object.
        String placed = jobs("enqueue", first, null);
        assertTrue(placed, placed.contains("\"pending\":true"));
        assertEquals("RESOLVE {}", jobs("enqueue", second, null));
        // The finished row's bytes equal the whole file size.
        assertEquals(6_000_000, await(first, "done").getLong("bytes"));
        await(second, "done");
        // Both uploads posted a message into the one conversation of this test.
        assertEquals(2, transfers.messages.get(cid).size());
        // A finished upload leaves no staged copy behind.
        assertFalse(TransferProtocol.Companion.stagedFile(host.activity, owner, first).exists());

        String fileId = fileOf(first);
        // cacheMissing false means the downloaded chunks are on disk for the loop below.
        assertFalse(await(download(fileId, big.length), "done").getBoolean("cacheMissing"));
        ByteArrayOutputStream back = new ByteArrayOutputStream();
        for (int i = 0; i < 2; i++) {
            // Chunk i is opened with nonce index i and appended, so the joined result must equal
            // the original bytes.
            back.write(open(Files.readAllBytes(AttachmentCache.chunkFile(host.activity, owner, fileId, i).toPath()), i));
        }
        assertArrayEquals(big, back.toByteArray());
    }

    @Test
    public void aPlaceholderThePageLinkedIsAnsweredAtOnce() throws Exception {
        String id = prepare(bytes(1000, 4), new JSONObject(), true);
        // Once the page has linked a message id to the placeholder, enqueue answers with an empty
        // object instead of reporting it pending.
        jobs("link-placeholder", id, new JSONObject().put("messageId", UUID.randomUUID().toString()));
        assertEquals("RESOLVE {}", jobs("enqueue", id, null));
        await(id, "done");
    }

    @Test
    public void retriedPausedAndCancelledJobs() throws Exception {
        // One chunk write per 3 s, so each 6,000,000-byte upload's second chunk is refused with
        // 429 and retried.
        hold();
        String retried = prepare(bytes(6_000_000, 3), new JSONObject(), true);
        jobs("enqueue", retried, null);
        await(retried, "done");
        // The stored job records exactly one retry.
        assertEquals(1, Jobs.loadJob(host.activity, owner, retried).getInt("retry"));

        String paused = prepare(bytes(6_000_000, 4), new JSONObject(), true);
        jobs("enqueue", paused, null);
        // A running job posts a progress notification tagged with its id.
        assertTrue(host.handle("{\"device\":\"notifications\"}").contains("\"tag\":\"" + paused + "\""));
        assertEquals("RESOLVE {\"rows\":[]}", jobs("pause", paused, null));
        await(paused, "paused");
        // 2.5 s of device time passes and the paused job does not resume by itself.
        host.handle("{\"device\":\"wait\",\"ms\":2500}");
        assertEquals("paused", row(paused).getString("state"));
        jobs("resume", paused, null);
        await(paused, "done");

        // Cancelled from the page, then from the progress notification's cancel action: both are cleaned up.
        for (int way = 0; way < 2; way++) {
            String cancelled = prepare(bytes(6_000_000, 5), new JSONObject(), true);
            jobs("enqueue", cancelled, null);
            if (way == 0) {
                assertEquals("RESOLVE {\"rows\":[]}", jobs("cancel", cancelled, null));
            }
            // For way 1 the first action of the notification tagged with this job is fired; way 0
            // already cancelled through the page.
            for (StatusBarNotification posted : host.activity.getSystemService(NotificationManager.class).getActiveNotifications()) {
                if (way == 1 && cancelled.equals(posted.getTag())) {
                    posted.getNotification().actions[0].actionIntent.send();
                }
            }
            await(cancelled, null);
            // Cancelling removes the row, the upload on the server and the staged file.
            assertNull(transfers.uploads.get(owner + "/" + cancelled));
            assertFalse(TransferProtocol.Companion.stagedFile(host.activity, owner, cancelled).exists());
        }
    }

    @Test
    public void aChangedSourceIsPickedAgain() throws Exception {
        byte[] original = bytes(1000, 6);
        // Same encoding as K, applied to the SHA-256 of the original bytes.
        String digest = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(original));
        String localId = UUID.randomUUID().toString();
        // The job claims the original's digest but the picked file holds other bytes (seed 7
        // against 6), so the upload fails and asks for the source again.
        String id = prepare(bytes(1000, 7), new JSONObject().put("localId", localId).put("digest", digest), false);
        jobs("enqueue", id, null);
        JSONObject failed = await(id, "failed");
        // needsSource names the localId whose file must be picked again.
        assertEquals(localId, failed.getString("needsSource"));
        assertTrue(failed.getBoolean("restartRequired"));

        JSONObject member = new JSONObject().put("member", localId);
        // Reselecting that member opens the picker; a file with yet another digest is refused, the
        // job stays unchanged, and the picker must be reopened.
        assertEquals("WAIT picker", jobs("reselect", id, member));
        assertEquals("REJECT 文件内容不同，原任务未更改。请选择原文件", pick(bytes(1000, 8)));
        assertEquals("WAIT picker", jobs("reselect", id, member));
        assertEquals("RESOLVE {\"rows\":[]}", pick(original));
        // Picking the matching file clears restartRequired, so a plain resume continues the job.
        assertFalse(row(id).getBoolean("restartRequired"));
        jobs("resume", id, null);
        await(id, "done");
        // The server's first stored chunk decrypts back to the original bytes.
        assertArrayEquals(original, open(transfers.files.get(fileOf(id)).chunks.get(0), 0));
    }

    static TransferProtocol.Http http(int status, String error, String retryAfter, boolean storage) {
        // Builds an okhttp response with the given status, a {"error":...} JSON body or an empty
        // one, and an optional Retry-After header, then wraps it as TransferProtocol.Http with the
        // storage flag.
        okhttp3.Response.Builder response = new okhttp3.Response.Builder().request(new okhttp3.Request.Builder().url("https://gateway.example/").build())
            .protocol(okhttp3.Protocol.HTTP_1_1).code(status).message("-")
            .body(okhttp3.ResponseBody.create(error == null ? "" : "{\"error\":\"" + error + "\"}", okhttp3.MediaType.get("application/json")));
        return new TransferProtocol.Http(retryAfter == null ? response.build() : response.header("Retry-After", retryAfter).build(), storage);
    }

    @Test
    public void retryDelayRules() throws Exception {
        // A network error on attempt 0 waits less than 750 ms.
        assertTrue(Jobs.retryDelay(new IOException(), 0) < 750);
        // missing_chunks on attempt 4 waits at least 8000 ms.
        assertTrue(Jobs.retryDelay(http(409, "missing_chunks", null, false), 4) >= 8000);
        // Retry-After "3" on an expired storage answer gives 3 × 1000 = 3000 ms.
        assertEquals(3000, Jobs.retryDelay(http(403, "expired", "3", true), 0));
        // None of these is retried, so retryDelay throws instead of returning a delay. The
        // IOException is passed at attempt 5, and the 429 with a 7200 s Retry-After ends in
        // IllegalStateException; the others rethrow their own class.
        Exception[] final_ = {new FileNotFoundException(), http(403, "forbidden", null, false), http(400, "bad_request", null, true),
            new IOException(), http(429, "rate_limited", "7200", false)};
        for (int i = 0; i < final_.length; i++) {
            try {
                Jobs.retryDelay(final_[i], i == 3 ? 5 : 0);
                throw new AssertionError("retried " + final_[i]);
            } catch (Exception e) {
                assertEquals(i == 4 ? IllegalStateException.class : final_[i].getClass(), e.getClass());
            }
        }
        // retryable depends on status, error code and storage flag: 410 is not retryable, 403
        // ip_restricted is, and 404 is when it came from storage.
        assertFalse(http(410, null, null, false).retryable);
        assertTrue(http(403, "ip_restricted", null, false).retryable);
        assertTrue(http(404, null, null, true).retryable);
    }

    @Test
    public void forgetOpsAndAForeignFile() throws Exception {
        // Same bytes and key for both files, but the second belongs to a random other owner.
        Transfers.StoredFile mine = transfers.storeFile(owner, bytes(100, 9), KEY, "a.bin", "image/png");
        Transfers.StoredFile foreign = transfers.storeFile(UUID.randomUUID().toString(), bytes(100, 9), KEY, "b.bin", "image/png");
        String[] ids = {download(mine.id, 100), download(foreign.id, 100)};
        await(ids[0], "done");
        // Downloading the other owner's file fails with restartRequired and an access error.
        JSONObject refused = await(ids[1], "failed");
        assertTrue(refused.getBoolean("restartRequired"));
        assertEquals("附件已过期或无权访问，请重新发送", refused.getString("error"));
        // That failed download accepts neither resume nor forget, while the finished one can be
        // forgotten and its row goes.
        assertEquals("REJECT Failed requirement.", jobs("resume", ids[1], null));
        assertEquals("REJECT Failed requirement.", jobs("forget", ids[1], null));
        assertEquals("RESOLVE {\"rows\":[]}", jobs("forget", ids[0], null));
        assertNull(row(ids[0]));

        // A record that no longer decrypts shows as unreadable once the jobs are read again, and only then goes.
        assertEquals("REJECT 任务状态已变化，请刷新后重试", jobs("forget-unreadable", ids[1], null));
        // Overwrites the stored job record with 40 bytes so it no longer decrypts.
        Files.write(new File(host.activity.getNoBackupFilesDir(), "attachment-jobs/" + owner + "/" + ids[1]).toPath(), new byte[40]);
        // Drops this owner's in-memory jobs so the next list reads the records from disk again.
        Jobs.jobsByOwner.remove(owner);
        assertTrue(row(ids[1]).getBoolean("unreadable"));
        assertEquals("RESOLVE {\"rows\":[]}", jobs("forget-unreadable", ids[1], null));
        assertNull(row(ids[1]));

        // A prepared job that was never enqueued; discard-stage removes both its row and its
        // staged file.
        String staged = prepare(bytes(10, 10), new JSONObject(), false);
        assertEquals("RESOLVE {\"rows\":[]}", jobs("discard-stage", staged, null));
        assertNull(row(staged));
        assertFalse(TransferProtocol.Companion.stagedFile(host.activity, owner, staged).exists());
    }

    @Test
    public void uploadRecordsPerOwner() throws Exception {
        String id = UUID.randomUUID().toString();
        JSONObject record = new JSONObject().put("ownerId", owner).put("init", new JSONObject().put("id", id).put("filename", "a.bin"));
        JSONObject put = new JSONObject().put("op", "put").put("owner", owner).put("id", id).put("record", record);
        // put stores a record under owner and id.
        assertEquals("RESOLVE {\"rows\":[]}", call("uploadRecords", put));
        // import with the same id but another filename leaves the first record in place, as the
        // list shows.
        JSONObject imported = new JSONObject(put.toString()).put("op", "import");
        imported.getJSONObject("record").getJSONObject("init").put("filename", "other.bin");
        assertEquals("RESOLVE {\"rows\":[]}", call("uploadRecords", imported));
        assertEquals("RESOLVE {\"rows\":[" + record + "]}", call("uploadRecords", new JSONObject().put("op", "list").put("owner", owner)));
        String foreign = UUID.randomUUID().toString();
        // Listing for an owner with no stored records is rejected.
        assertEquals("REJECT 无法读取或保存加密上传记录，请检查可用空间",
            call("uploadRecords", new JSONObject().put("op", "list").put("owner", foreign)));
    }

    @Test
    public void serviceTimeoutAndLogout() throws Exception {
        // Slow chunk writes keep the job running long enough to time out and later to be logged
        // out mid-run.
        hold();
        String id = prepare(bytes(6_000_000, 11), new JSONObject(), false);
        // The test calls onTimeout on the job's service directly; the job then fails with a pause
        // message that needs no restart.
        jobs("enqueue", id, null);
        ((Jobs.Run) Jobs.runs.get(id)).service.onTimeout(0, 0);
        JSONObject stopped = await(id, "failed");
        assertEquals("任务已暂停，请确认后继续", stopped.getString("error"));
        assertFalse(stopped.getBoolean("restartRequired"));
        jobs("resume", id, null);
        await(id, "running");
        // Two calls, one tagged with this session id and one with the conversation id; logout must
        // cancel only the first.
        okhttp3.Call mine = TransferProtocol.client.newCall(new okhttp3.Request.Builder().url("https://gateway.example/").tag(sid).build());
        okhttp3.Call other = TransferProtocol.client.newCall(mine.request().newBuilder().tag(cid).build());
        TransferProtocol.activeCalls.addAll(Arrays.asList(mine, other));
        call("nativeSession", new JSONObject().put("op", "logout").put("sessionId", sid));
        assertTrue(mine.isCanceled());
        assertFalse(other.isCanceled());
        TransferProtocol.activeCalls.removeAll(Arrays.asList(mine, other));
        // After logout the job's run must leave Jobs.runs within 50 waits of 200 ms.
        for (int i = 0; i < 50 && Jobs.runs.containsKey(id); i++) {
            host.handle("{\"device\":\"wait\",\"ms\":200}");
        }
        assertFalse(Jobs.runs.containsKey(id));
    }
}
