/*
 * Validates a save-as or copy request from the web layer and hands it to one background thread.
 * The request's owner and file id must pass requireValidId, and the job's ownerId must pass the
 * G1.i.a check against owner. blockNonMedia is copied onto the job, defaulting to true, and the
 * session is confirmed before the busy flag is claimed. ensureSession is the shared guard that the
 * worker and its callbacks call again between steps.
 */
package app.jalvonia.android.dev;

import app.tauri.plugin.JSObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public final class AttachmentSaveAs {
    /**
     * A single worker thread, so queued save-as tasks run one after another in the order they were
     * submitted.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public static final AtomicBoolean busy = new AtomicBoolean();
    public static final AtomicBoolean cancelled = new AtomicBoolean();

    public static void saveAttachmentAs(final MainActivity host, final JSObject request, final kotlin.jvm.functions.Function1<? super String, kotlin.Unit> callback) throws JSONException {
        String owner = request.getString("owner");
        TransferProtocol.Companion.requireValidId(owner);
        String sid = request.getString("sid");
        JSONObject job = request.getJSONObject("job");
        if (!G1.i.a(job.getString("ownerId"), owner)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        String fileId = job.getJSONObject("file").getString("id");
        TransferProtocol.Companion.requireValidId(fileId);
        job.put("blockNonMedia", request.optBoolean("blockNonMedia", true));
        ensureSession(host, owner, sid);
        // Only one copy or save-as may run at a time.
        if (!busy.compareAndSet(false, true)) {
            throw new IllegalStateException("已有附件正在复制或另存");
        }
        executor.execute(new AttachmentSaveTask(host, job, sid, message -> callback.invoke((String) message), owner, request, fileId));
    }

    /**
     * Throws if the activity is being destroyed or finishing, or if the sid is no longer owned by
     * owner, so work stops after a page change or sign-out.
     */
    public static final void ensureSession(MainActivity host, String owner, String sid) {
        if (host.isDestroyed() || host.isFinishing() || !NativeSession.isSessionOwnedBy(owner, sid)) {
            throw new IllegalStateException("登录会话或页面已变化");
        }
    }
}
