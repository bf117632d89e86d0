/*
 * Does the work for one attachment once a readable descriptor, a display name and a MIME type are
 * available. For op copy-media, it registers a read-only copy of the descriptor as the current
 * MediaClipboard entry under a fresh content URI, puts that URI on the system clipboard, and
 * expires it after one hour. For any other op, it asks the UI thread to show a document picker and
 * blocks until a Uri is chosen. It then streams the descriptor into that Uri, checking the session
 * before each read and checking the byte count at the end.
 */
package app.jalvonia.android.dev;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PersistableBundle;
import android.os.SystemClock;

import app.tauri.plugin.JSObject;

import java.io.File;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

final class AttachmentSaveAs$run$2$4 extends Lambda implements Function3 {
    public final JSObject request;
    public final MainActivity host;
    public final String owner;
    public final String sid;
    public final String fileId;
    public final JSONObject job;

    public AttachmentSaveAs$run$2$4(JSObject request, MainActivity host, String owner, String sid,
            String fileId, JSONObject job) {
        super(3);
        this.request = request;
        this.host = host;
        this.owner = owner;
        this.sid = sid;
        this.fileId = fileId;
        this.job = job;
    }

    @Override
    public final Object invoke(Object readFd, Object displayName, Object mimeType) {
        try {
            ParcelFileDescriptor fd = (ParcelFileDescriptor) readFd;
            String name = (String) displayName;
            String mime = (String) mimeType;
            // Any op other than copy-media takes the save-as branch below.
            if (request.getString("op").equals("copy-media")) {
                AttachmentSaveAs.ensureSession(host, owner, sid);
                MediaClipboard mediaClipboard = MediaClipboard.INSTANCE;
                Context ctx = host;

                // Only image, audio and video files may be put on the clipboard.
                List prefixes = CollectionsKt.listOf(new String[]{"image/", "audio/", "video/"});
                boolean isMedia = false;
                for (Object prefix : prefixes) {
                    if (StringsKt.startsWith(mime, (String) prefix, false)) {
                        isMedia = true;
                        break;
                    }
                }
                if (!isMedia) {
                    throw new IllegalArgumentException("只能复制图片或影音文件");
                }

                // Each copy gets a new random path under this package's .media-clipboard
                // authority, so a stale clipboard URI never names the new entry.
                Uri uri = new Uri.Builder().scheme("content").authority(ctx.getPackageName() + ".media-clipboard").appendPath(UUID.randomUUID().toString()).build();
                ClipData data = new ClipData(name, new String[]{mime}, new ClipData.Item(uri));
                ClipDescription description = data.getDescription();
                PersistableBundle bundle = new PersistableBundle();
                // Sets the platform's sensitive-content extra on the clip, so system clipboard
                // previews can hide it.
                bundle.putBoolean("android.content.extra.IS_SENSITIVE", true);
                description.setExtras(bundle);
                // Reopen the descriptor read-only.
                final String path = "/proc/self/fd/" + fd.getFd();
                // Opening the /proc/self/fd path gives the entry a descriptor of its own, separate
                // from fd. Mode 268435456 is ParcelFileDescriptor.MODE_READ_ONLY.
                ParcelFileDescriptor readOnlyFd = ParcelFileDescriptor.open(new File(path), 268435456);
                // The expiry uses the elapsedRealtime clock, one hour (3600000 ms) ahead, so
                // changes to the wall clock do not move it.
                long expiresAt = SystemClock.elapsedRealtime() + 3600000L;

                MediaClipboard.Entry entry = new MediaClipboard.Entry(uri, owner, sid, fileId, readOnlyFd, name, mime, expiresAt);
                // Swapping under the MediaClipboard lock keeps at most one entry current: the
                // previous entry's descriptor is closed before it is replaced.
                synchronized (mediaClipboard) {
                    MediaClipboard.Entry previous = MediaClipboard.current;
                    if (previous != null) {
                        previous.fd.close();
                    }
                    MediaClipboard.current = entry;
                }
                try {
                    ctx.getSystemService(ClipboardManager.class).setPrimaryClip(data);

                    Looper mainLooper = Looper.getMainLooper();
                    Handler handler = new Handler(mainLooper);
                    // Posts DeferredTask with kind 3 and this uri on the main looper, timed for
                    // the same one-hour mark as expiresAt.
                    handler.postDelayed(new DeferredTask(3, uri), 3600000L);

                    return Unit.INSTANCE;

                } catch (Exception e) {
                    // If publishing the clip fails, the entry just installed is released by its
                    // uri before the error propagates.
                    mediaClipboard.release(uri);
                    throw e;
                }
            } else {
                // The picker must run on the UI thread, so this worker thread waits in get() until
                // the future is completed.
                CompletableFuture future = new CompletableFuture<>();
                host.runOnUiThread(new DocumentPickerTask(host, mime, name, future, owner, sid));

                Uri uri = (Uri) future.get();
                // A null Uri ends the save without a file request or any write.
                if (uri != null) {
                    // Only content: URIs are accepted as targets; any other scheme is rejected
                    // before anything is written.
                    if (!G1.i.a(uri.getScheme(), "content")) {
                        throw new IllegalArgumentException("所选位置不可写");
                    }
                    // The session is checked before and after the file request, because it may
                    // change while the request runs.
                    AttachmentSaveAs.ensureSession(host, owner, sid);
                    SessionApiKt.sessionRequest$default(sid, "/files/".concat(fileId), "GET", new AttachmentSaveAs$run$2$4$3(host, owner, sid), 8);
                    AttachmentSaveAs.ensureSession(host, owner, sid);
                    // Mode wt truncates an existing target, so a shorter file never keeps stale
                    // trailing bytes.
                    OutputStream openOutputStream = host.getContentResolver().openOutputStream(uri, "wt");
                    if (openOutputStream == null) {
                        throw new IllegalStateException("无法写入所选位置");
                    }

                    // fd.dup() gives the input stream its own descriptor, so closing the stream
                    // leaves fd open.
                    try (OutputStream output = openOutputStream;
                            ParcelFileDescriptor.AutoCloseInputStream input =
                                    new ParcelFileDescriptor.AutoCloseInputStream(fd.dup())) {
                        byte[] buffer = new byte[65536];
                        long total = 0L;
                        while (true) {
                            // Checking before every 64 KiB read stops a long copy soon after the
                            // page closes or the session changes.
                            AttachmentSaveAs.ensureSession(host, owner, sid);
                            int read = input.read(buffer);
                            if (read < 0) {
                                break;
                            }
                            output.write(buffer, 0, read);
                            total += read;
                        }
                        // The written total must equal the job's size. For example, a 100000-byte
                        // job that yields only 65536 bytes fails here.
                        if (total != job.getLong("size")) {
                            throw new IllegalStateException("Check failed.");
                        }
                    } catch (Exception e) {
                        throw new IllegalStateException("另存未完成，所选位置可能有不完整的文件，请检查后重试", e);
                    }
                    return Unit.INSTANCE;
                } else {
                    return Unit.INSTANCE;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows checked exceptions, such as those from future.get or the streams,
            // unchanged, even though g declares none.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The cast to T is erased at run time, so any Throwable escapes as if it were unchecked; the
     * RuntimeException return type is never actually produced.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
