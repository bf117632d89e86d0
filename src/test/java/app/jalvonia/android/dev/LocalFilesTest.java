/*
 * Robolectric tests that drive the host's JSON command bridge for local files. They cover the
 * per-owner attachment cache and its root, draft copies made from a file picker, exports published
 * into Downloads, and save-as and copy-media jobs that fetch encrypted files from the server. Each
 * test starts a Host, waits for the save-as executor, then binds a new session so that sid and
 * owner match the server's account. Commands go through run, and the tests check the reply text,
 * which begins with RESOLVE, REJECT or WAIT. Device events such as picker answers go through
 * host.handle with a "device" key. A test that rebinds, or that reassigns sid or owner, makes
 * later calls speak for an older session, which is how the refusals for stale sessions are
 * checked.
 */
package app.jalvonia.android.dev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import launcher.DeviceDownloads;
import launcher.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.Transfers;

@RunWith(RobolectricTestRunner.class)
public class LocalFilesTest extends ServerTest {
    /**
     * Every command and device event in these tests passes through this host's handle method.
     */
    Host host;
    /**
     * The app's cache directory. Tests write chunk files under
     * encrypted-downloads/<owner>/<fileId>/<index> in it directly, before asking the cache to
     * publish them.
     */
    File cache;
    /**
     * Set by bind. The draft and job helpers send it with each call, so reassigning it makes the
     * next call act for an older session.
     */
    String sid;
    /**
     * The bound account's user id, also set by bind. cacheOp and job send it as "owner".
     */
    String owner;

    @Before
    public void start() throws Exception {
        host = Host.start();
        // The first start's clean-up of cache/attachment-exports has run.
        AttachmentSaveAs.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        cache = host.activity.getCacheDir();
        bind();
    }

    /** The activity ends, which also ends a save-as that a failed test left at its picker. */
    @After
    public void end() {
        host.controller.pause().stop().destroy();
    }

    /** A new account session of the stand-in server, bound as the page binds it. */
    void bind() throws Exception {
        // The device line answers "DEVICE session " followed by the session JSON, so that prefix
        // is cut off before parsing.
        JSONObject session = new JSONObject(host.handle("{\"device\":\"session\"}").substring("DEVICE session ".length()));
        sid = session.getString("sessionId");
        owner = session.getJSONObject("user").getString("id");
        // The whole session goes along as "initial", together with its refresh token, so the app
        // holds the same session the server issued.
        run("nativeSession", "op", "bind", "sessionId", sid, "refreshToken", session.getString("refreshToken"), "initial", session);
    }

    /**
     * The args alternate key then value, so the loop steps by two. For example, ("op", "size")
     * becomes {"cmd":cmd,"args":{"op":"size"}}. JSONObject.put replaces an existing key, so a
     * repeated key keeps its last value.
     */
    String run(String cmd, Object... args) throws Exception {
        JSONObject map = new JSONObject();
        for (int i = 0; i < args.length; i += 2) {
            map.put((String) args[i], args[i + 1]);
        }
        return host.handle(new JSONObject().put("cmd", cmd).put("args", map).toString());
    }

    /**
     * Appends more after head. Because run puts the keys in order, a key in more overrides the
     * same key in head. For example, {"op","publish","owner",o} with ("fileId",f) gives six
     * entries.
     */
    static Object[] with(Object[] head, Object... more) {
        Object[] all = java.util.Arrays.copyOf(head, head.length + more.length);
        System.arraycopy(more, 0, all, head.length, more.length);
        return all;
    }

    String cacheOp(String op, Object... more) throws Exception {
        return run("attachmentCache", with(new Object[] {"op", op, "owner", owner}, more));
    }

    String draft(String op, Object... more) throws Exception {
        return run("draftSource", with(new Object[] {"op", op, "sid", sid}, more));
    }

    String job(String op, JSONObject job, Object... more) throws Exception {
        return run("attachmentJobs", with(new Object[] {"op", op, "owner", owner, "sid", sid, "job", job}, more));
    }

    /**
     * Answers the open picker with the given paths. Called with no files, the tests treat it as a
     * cancelled picker, which resolves {"rows":[]}.
     */
    String pick(File... files) throws Exception {
        JSONArray paths = new JSONArray();
        for (File file : files) {
            paths.put(file.getPath());
        }
        return host.handle(new JSONObject().put("device", "pick").put("files", paths).toString());
    }

    /**
     * Fails the test, with the reply as its message, unless the reply resolves. Then it skips the
     * 8 characters of "RESOLVE " and wraps the rest in brackets, so a bare string, number or null
     * also parses. "RESOLVE null" yields JSONObject.NULL.
     */
    static Object value(String reply) throws Exception {
        assertTrue(reply, reply.startsWith("RESOLVE "));
        return new JSONArray("[" + reply.substring(8) + "]").get(0);
    }

    /**
     * Creates the missing parent directories first and returns the same file, so calls can be
     * nested inside pick.
     */
    static File write(File file, byte[] bytes) throws Exception {
        file.getParentFile().mkdirs();
        return Files.write(file.toPath(), bytes).toFile();
    }

    String read(Uri uri) throws Exception {
        try (InputStream in = host.activity.getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes());
        }
    }

    /**
     * A lookup takes a lease on the file id, and publish must quote the generation it returns.
     */
    long lookup(String fileId) throws Exception {
        return ((JSONObject) value(cacheOp("lookup", "fileId", fileId))).getLong("generation");
    }

    /** A file user stored on the stand-in server, and the page's job to fetch it. */
    JSONObject stored(String user, String text, String name, String mime) throws Exception {
        // Each stored file gets a new random 32-byte key. The job carries the key as URL-safe
        // Base64 and its size as the text's character count.
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        String id = Transfers.of(server).storeFile(user, text.getBytes(), key, name, mime).id;
        return new JSONObject().put("ownerId", owner).put("size", text.length()).put("file",
            new JSONObject().put("id", id).put("key", Base64.getUrlEncoder().encodeToString(key)));
    }

    Intent picker() {
        // The peek leaves the intent in place, so a test can read it several times, as the save-as
        // test does.
        return shadowOf(host.activity).peekNextStartedActivityForResult().intent;
    }

    JSONObject started() throws Exception {
        // The device line answers "DEVICE started " followed by an array, and only its first entry
        // is used.
        return new JSONArray(host.handle("{\"device\":\"started\"}").substring("DEVICE started ".length())).getJSONObject(0);
    }

    @Test
    public void attachmentCacheAndItsRootServeOnlyTheCurrentOwnerAndRefuseStalePublishes() throws Exception {
        String fid = UUID.randomUUID().toString();
        // An unknown id reports exists false but still hands out a generation for the later
        // publish.
        JSONObject lease = (JSONObject) value(cacheOp("lookup", "fileId", fid));
        assertFalse(lease.getBoolean("exists"));
        // The chunk on disk is 116 bytes while the publish declares size 100. The "size" op
        // reports 116, the bytes on disk.
        write(new File(cache, "encrypted-downloads/" + owner + "/" + fid + "/0"), new byte[116]);
        Object[] publish = {"fileId", fid, "size", 100, "generation", lease.getLong("generation")};
        assertEquals("RESOLVE {\"committed\":true}", cacheOp("publish", publish));
        assertEquals("RESOLVE {\"exists\":true}", cacheOp("has", "fileId", fid, "size", 100));
        assertEquals("RESOLVE {\"bytes\":116}", cacheOp("size"));
        assertEquals(lease.getLong("generation"), lookup(fid));
        assertEquals("RESOLVE {}", cacheOp("remove", "fileId", fid));
        // remove ended the lease, so repeating the same publish with its old generation is not
        // committed.
        assertEquals("RESOLVE {\"committed\":false}", cacheOp("publish", publish));
        assertEquals("REJECT 未知的附件缓存操作", cacheOp("list"));
        String first = owner;
        // The root is the cache directory itself, answered only for the owner of the bound
        // session.
        assertEquals(cache.getAbsolutePath(), value(run("attachmentCacheRoot", "owner", owner)));
        bind();
        assertEquals(cache.getAbsolutePath(), value(run("attachmentCacheRoot", "owner", owner)));
        // After rebinding, the previous owner is refused here.
        assertEquals("REJECT 登录账号已变化", run("attachmentCacheRoot", "owner", first));
        // Restoring the old owner makes cacheOp send it, and the cache ops refuse it just as the
        // root did.
        owner = first;
        assertEquals("REJECT 登录账号已变化", cacheOp("size"));
    }

    @Test
    public void publishReusesCachedChunksKeepsTheCopyOnAShortChunkAndClearDropsEveryLease() throws Exception {
        String fid = UUID.randomUUID().toString();
        // The chunk files are 5,242,896 and 26 bytes, 16 more than 5,242,880 and 10. Later the
        // second chunk is written as 25 bytes, one short, and that publish is rejected.
        long size = 5242880 + 10;
        File parts = new File(cache, "encrypted-downloads/" + owner + "/" + fid);
        byte[] first = new byte[5242896];
        // The marker byte lets the check after the reusing publish tell the published chunk 0 from
        // a rewritten one.
        first[0] = 7;
        write(new File(parts, "0"), first);
        write(new File(parts, "1"), new byte[26]);
        long generation = lookup(fid);
        assertEquals("RESOLVE {\"committed\":true}", cacheOp("publish", "fileId", fid, "size", size, "generation", generation));
        // Chunk 0 now comes from the published copy, which the publish replaces.
        assertTrue(new File(parts, "0").delete() && new File(parts, "1").delete());
        write(new File(parts, "1"), new byte[26]);
        // "reused" lists chunk index 0, so this publish takes chunk 0 from the published copy
        // while both staged files are gone and only chunk 1 is rewritten.
        Object[] reusing = {"fileId", fid, "size", size, "generation", generation, "reused", new JSONArray().put(0)};
        assertEquals("RESOLVE {\"committed\":true}", cacheOp("publish", reusing));
        assertEquals(7, Files.readAllBytes(AttachmentCache.chunkFile(host.activity, owner, fid, 0).toPath())[0]);
        // A short chunk fails the publish; the published copy stays and nothing is left staged.
        assertTrue(new File(parts, "1").delete());
        write(new File(parts, "1"), new byte[25]);
        // The failed publish leaves the earlier published copy answering "has", and leaves no
        // .building directory behind.
        assertEquals("REJECT 缓存分片不完整", cacheOp("publish", reusing));
        assertEquals("RESOLVE {\"exists\":true}", cacheOp("has", "fileId", fid, "size", size));
        assertFalse(new File(AttachmentCache.ownerDir(host.activity, owner), ".building").exists());
        // clear drops every lease of the owner: with its lease this publish would find no chunks and fail.
        String other = UUID.randomUUID().toString();
        long otherGeneration = lookup(other);
        assertEquals("RESOLVE {}", cacheOp("clear"));
        assertFalse(AttachmentCache.ownerDir(host.activity, owner).exists());
        // clear removed the lease taken for the other id, so its publish comes back not committed.
        assertEquals("RESOLVE {\"committed\":false}", cacheOp("publish", "fileId", other, "size", 1, "generation", otherGeneration));
        // A file id containing "../" fails a requirement check rather than naming a path outside
        // the owner's directory.
        assertEquals("REJECT Failed requirement.", cacheOp("has", "fileId", "../" + fid));
    }

    @Test
    public void draftSourceAllocatesPicksGivesPathsAndReleases() throws Exception {
        // allocate returns a handle, and "path" maps it to a file in the session's draft
        // directory.
        String handle = (String) value(draft("allocate"));
        File blank = new File((String) value(draft("path", "handle", handle)));
        assertEquals("WAIT picker", draft("pick"));
        File notes = write(new File(cache.getParentFile(), "notes.txt"), "hello".getBytes());
        File clip = write(new File(cache.getParentFile(), "clip.mp3"), new byte[300]);
        // Each row carries a handle plus name, size and MIME type. The handles are removed so that
        // the rows can be compared as fixed text.
        JSONArray rows = ((JSONObject) value(pick(notes, clip))).getJSONArray("rows");
        // JSONObject.remove returns the value it removes, here the first row's handle, whose copy
        // holds the picked bytes.
        String copy = (String) value(draft("path", "handle", rows.getJSONObject(0).remove("handle")));
        assertEquals("hello", new String(Files.readAllBytes(new File(copy).toPath())));
        rows.getJSONObject(1).remove("handle");
        assertEquals("[{\"name\":\"notes.txt\",\"size\":5,\"type\":\"text\\/plain\"},"
            + "{\"name\":\"clip.mp3\",\"size\":300,\"type\":\"audio\\/mpeg\"}]", rows.toString());
        // release deletes the allocated file, and the handle then no longer resolves.
        assertEquals("RESOLVE null", draft("release", "handle", handle));
        assertFalse(blank.exists());
        assertEquals("REJECT 文件副本或会话已失效，请重新选择", draft("path", "handle", handle));
        assertEquals("REJECT 未知草稿操作", draft("list"));
    }

    @Test
    public void draftPicksAreAllOrNothingOnePickerAtATimeAndBoundToTheSession() throws Exception {
        // With "media" true, the picker is limited to image, audio and video types.
        assertEquals("WAIT picker", draft("pick", "media", true));
        assertArrayEquals(new String[] {"image/*", "audio/*", "video/*"}, picker().getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        // Only one picker may be open, so a second pick is refused while the first waits.
        assertEquals("REJECT 已有文件选择器打开", draft("pick"));
        // Answering with no files closes the picker and resolves empty rows.
        assertEquals("RESOLVE {\"rows\":[]}", pick());
        // An empty file fails the whole pick: the copy already made of a goes too.
        File drafts = DraftSources.INSTANCE.draftDirFor(host.activity, sid);
        // The draft directory's entry count is recorded so the test can check that the failed pick
        // kept none of its copies.
        int before = drafts.list().length;
        File[] many = new File[21];
        for (int i = 0; i < many.length; i++) {
            // Only m1 is empty. Each other file holds one byte.
            many[i] = write(new File(cache.getParentFile(), "m" + i), new byte[i == 1 ? 0 : 1]);
        }
        assertEquals("WAIT picker", draft("pick"));
        assertEquals("REJECT 请选择非空文件", pick(many[0], many[1]));
        assertEquals(before, drafts.list().length);
        assertEquals("WAIT picker", draft("pick"));
        // There are 21 files, one over the limit. The count is refused ahead of the empty many[1].
        assertEquals("REJECT 一次最多选择 20 个附件", pick(many));
        // allocate needs the session; release does not.
        String old = sid;
        String handle = (String) value(draft("allocate"));
        bind();
        // allocate under the replaced session id is refused.
        assertEquals("REJECT 文件副本或会话已失效，请重新选择", run("draftSource", "sid", old, "op", "allocate"));
        // release under that old id still resolves, and it removes the handle's file.
        assertEquals("RESOLVE null", run("draftSource", "sid", old, "op", "release", "handle", handle));
        assertFalse(new File(drafts, handle).exists());
    }

    String downloads() throws Exception {
        StringBuilder rows = new StringBuilder();
        // setIncludePending lists pending rows as well, and the rows come in _id order. Each row
        // is written as "name mime path pending;", and the result is empty when there are no rows.
        try (Cursor cursor = host.activity.getContentResolver().query(MediaStore.setIncludePending(PendingDownload.externalDownloadsUri),
                new String[] {"_display_name", "mime_type", "relative_path", "is_pending"}, null, null, "_id")) {
            while (cursor.moveToNext()) {
                rows.append(cursor.getString(0)).append(' ').append(cursor.getString(1)).append(' ')
                    .append(cursor.getString(2)).append(' ').append(cursor.getInt(3)).append(';');
            }
        }
        return rows.toString();
    }

    @Test
    public void publishDownloadCopiesAnExportIntoDownloadsAndOpensIt() throws Exception {
        File export = write(new File(cache, "attachment-exports/e1"), "report".getBytes());
        // The MIME type comes from the extension regardless of case, so "Report.PDF" gets
        // application/pdf. "notes" has no extension and gets application/octet-stream.
        assertEquals("RESOLVE null", run("publishDownload", "path", export.getPath(), "filename", "Report.PDF"));
        // The "open" action starts ACTION_VIEW on the new content URI, which reads back the
        // exported bytes.
        assertEquals("RESOLVE null", run("publishDownload", "path", export.getPath(), "filename", "notes", "action", "open"));
        assertEquals("Report.PDF application/pdf Download/Jalvonia/ 0;notes application/octet-stream Download/Jalvonia/ 0;", downloads());
        JSONObject opened = started();
        assertEquals(Intent.ACTION_VIEW + " application/octet-stream", opened.getString("action") + " " + opened.getString("type"));
        assertEquals("report", read(Uri.parse(opened.getString("data"))));
        File outside = write(new File(cache, "e2"), new byte[1]);
        // A file in the cache but outside attachment-exports is refused with the same message as a
        // failed write.
        assertEquals("REJECT 无法写入下载目录，请检查剩余空间", run("publishDownload", "path", outside.getPath(), "filename", "e2"));
    }

    @Test
    public void publishDownloadRefusesNamesActionsAndEscapesAndLeavesNoPendingRowWhenTheCopyFails() throws Exception {
        String export = write(new File(cache, "attachment-exports/e1"), "report".getBytes()).getPath();
        String refused = "REJECT 无法写入下载目录，请检查剩余空间";
        // A name with a slash, an unknown action and a path that climbs out of attachment-exports
        // through ".." all get that one refusal.
        assertEquals(refused, run("publishDownload", "path", export, "filename", "a/b.pdf"));
        assertEquals(refused, run("publishDownload", "path", export, "filename", "b.pdf", "action", "print"));
        write(new File(cache, "e2"), new byte[1]);
        assertEquals(refused, run("publishDownload", "path", cache + "/attachment-exports/../e2", "filename", "e2"));
        // The device's Downloads volume cannot be written.
        DeviceDownloads media = (DeviceDownloads) host.activity.getContentResolver().acquireContentProviderClient("media").getLocalContentProvider();
        assertTrue(media.dir.delete());
        assertEquals(refused, run("publishDownload", "path", export, "filename", "b.pdf"));
        // The failed copy left no row, pending or otherwise.
        assertEquals("", downloads());
        assertTrue(media.dir.mkdir());
        // The "share" action starts ACTION_SEND with the file's type.
        assertEquals("RESOLVE null", run("publishDownload", "path", export, "filename", "b.pdf", "action", "share"));
        JSONObject shared = started();
        assertEquals(Intent.ACTION_SEND + " application/pdf", shared.getString("action") + " " + shared.getString("type"));
    }

    @Test
    public void saveAsDecryptsIntoThePickedDocument() throws Exception {
        JSONObject picture = stored(owner, "picture bytes", "cat.png", "image/png");
        assertEquals("WAIT picker", job("save-as", picture));
        // The create-document picker carries the file's MIME type and offers its name as the
        // title.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT + " image/png cat.png",
            picker().getAction() + " " + picker().getType() + " " + picker().getStringExtra(Intent.EXTRA_TITLE));
        File target = new File(cache.getParentFile(), "saved.png");
        // Picking a target writes the decrypted bytes into it, and afterwards no
        // attachment-save-as directory remains in the cache.
        assertEquals("RESOLVE {\"rows\":[]}", pick(target));
        assertEquals("picture bytes", new String(Files.readAllBytes(target.toPath())));
        assertFalse(new File(cache, "attachment-save-as").exists());
        // A cancelled picker answers the same and writes nothing.
        assertEquals("WAIT picker", job("save-as", picture));
        assertEquals("RESOLVE {\"rows\":[]}", pick());
        // put changes picture in place. An ownerId other than the bound owner fails a requirement
        // check before any picker opens.
        assertEquals("REJECT Failed requirement.", job("save-as", picture.put("ownerId", UUID.randomUUID().toString())));
    }

    @Test
    public void saveAsStopsWhenTheSessionChangesOrTheServerRefuses() throws Exception {
        assertEquals("WAIT picker", job("save-as", stored(owner, "secret", "a.pdf", "application/pdf")));
        // This PDF is offered as application/octet-stream, whereas the PNG earlier kept image/png.
        assertEquals("application/octet-stream", picker().getType());
        bind();
        File target = new File(cache.getParentFile(), "a.pdf");
        // Rebinding while the picker was open makes the pick fail, and the target is never
        // written.
        assertEquals("REJECT 登录会话或页面已变化", pick(target));
        assertFalse(target.exists());
        // A file stored for another user is answered 403 by the server, so the job rejects without
        // opening a picker.
        assertEquals("REJECT 请求失败（HTTP 403）", job("save-as", stored(UUID.randomUUID().toString(), "x", "b.png", "image/png")));
        assertFalse(new File(cache, "attachment-save-as").exists());
    }

    Uri copied(JSONObject job) throws Exception {
        // Each copy resolves with empty rows, and the URI of the clipboard's first item is
        // returned.
        assertEquals("RESOLVE {\"rows\":[]}", job("copy-media", job));
        return host.activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getUri();
    }

    @Test
    public void copyMediaPutsAReadOnlyUriOnTheClipboardForAnHour() throws Exception {
        Uri uri = copied(stored(owner, "picture bytes", "cat.png", "image/png"));
        ClipDescription clip = host.activity.getSystemService(ClipboardManager.class).getPrimaryClipDescription();
        // The clip's URI comes from the app's media-clipboard authority, and the clip is marked
        // IS_SENSITIVE.
        assertEquals("app.jalvonia.android.dev.media-clipboard image/png true", uri.getAuthority() + " "
            + clip.getMimeType(0) + " " + clip.getExtras().getBoolean("android.content.extra.IS_SENSITIVE"));
        assertEquals("picture bytes", read(uri));
        // The URI is read-only, so opening it for writing throws.
        assertThrows(FileNotFoundException.class, () -> host.activity.getContentResolver().openOutputStream(uri));
        // A PDF is refused even with blockNonMedia false, and the clip copied earlier stays
        // readable.
        assertEquals("REJECT 只能复制图片或影音文件", job("copy-media", stored(owner, "x", "a.pdf", "application/pdf"), "blockNonMedia", false));
        assertEquals("picture bytes", read(uri));
        // After the main looper idles for an hour, the clipboard URI no longer opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        assertThrows(FileNotFoundException.class, () -> read(uri));
    }

    @Test
    public void theClipboardCopyEndsWithANewCopyAClearedCacheOrAnotherSession() throws Exception {
        Uri first = copied(stored(owner, "one", "1.png", "image/png"));
        Uri second = copied(stored(owner, "two", "2.mp4", "video/mp4"));
        // A new copy ends the previous one. Clearing the cache or rebinding the session ends the
        // current one.
        assertThrows(FileNotFoundException.class, () -> read(first));
        assertEquals("two", read(second));
        assertEquals("RESOLVE {}", cacheOp("clear"));
        assertThrows(FileNotFoundException.class, () -> read(second));
        Uri third = copied(stored(owner, "three", "3.ogg", "audio/ogg"));
        bind();
        assertThrows(FileNotFoundException.class, () -> read(third));
    }
}
