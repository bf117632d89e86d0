/*
 * Runs one of five deferred actions selected by taskKind, carrying three untyped arguments that
 * each branch casts back to its own types. Kind 0 applies the outcome of an access refresh to the
 * running BackgroundMessages service. Kind 1 stages draft attachment copies in a scratch directory
 * and hands a job command to Jobs. Kind 2 encodes the current access string as a nested protobuf
 * message and queues it on the service's socket. Kind 3 forwards to CredentialPlugin.handleUri,
 * and any other kind loads a URL with extra headers into a RustWebView.
 */
package app.jalvonia.android.dev;

import android.app.Activity;
import android.app.NotificationManager;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

import com.google.protobuf.CodedOutputStream;

import okhttp3.WebSocket;

import okio.ByteString;

import kotlin.Result;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function2;

public final class SessionDispatchTask implements Runnable {
    /**
     * Selects the branch in run(). Values 0 to 3 have their own branches, and every other value
     * loads a URL.
     */
    public final int taskKind;
    public final Object target;
    public final Object context;
    public final Object payload;

    /**
     * Always builds a kind 2 task, which sends the session's access string over connection, but
     * only if connection is still the service's current one when run() executes.
     */
    public SessionDispatchTask(BackgroundMessages service, WebSocket connection, MessageSession session) {
        this.taskKind = 2;
        this.target = service;
        this.context = connection;
        this.payload = session;
    }

    /**
     * Note the argument order: second is stored as payload and third as context, so callers must
     * pass them in the order that the chosen branch casts them.
     */
    public SessionDispatchTask(Object first, Object second, Object third, int kind) {
        this.taskKind = kind;
        this.target = first;
        this.payload = second;
        this.context = third;
    }

    @Override
    public final void run() {
        try {
            switch (this.taskKind) {
                case 0: {
                    BackgroundMessages service = (BackgroundMessages) this.target;
                    MessageSession previous = (MessageSession) this.payload;
                    Object result = this.context;
                    G1.i.e("$previous", previous);
                    String sessionId = previous.session;
                    MessageSession currentSession = BackgroundMessages.currentSession;
                    // Drops a stale result. The refresh is applied only if this service is still
                    // the active one and the current session still has the session id that the
                    // refresh started from, so a session change in between is left untouched.
                    if (BackgroundMessages.activeService != service || !G1.i.a(currentSession != null ? currentSession.session : null, sessionId)) {
                        return;
                    }
                    // Any result but a Result.Failure is taken as the new access string. The
                    // session is rebuilt with only the access replaced, published as
                    // currentSession, and a poll is scheduled with zero delay.
                    if (!(result instanceof Result.Failure)) {
                        String newAccess = (String) result;
                        G1.i.b(newAccess);
                        MessageSession next = new MessageSession(previous.url, newAccess, sessionId, previous.user);
                        BackgroundMessages.currentSession = next;
                        service.schedulePoll(0L);
                    }
                    // If the session id is marked revoked, or the error is a Rejected with code
                    // 403, notifications for that session are cancelled and the service stops. Any
                    // other error schedules a later poll using nextBackoffDelay.
                    Throwable error = q0.v_2.a(result);
                    if (error != null) {
                        if (NativeSession.isRevoked(sessionId) || ((error instanceof NativeSession.Rejected) && ((NativeSession.Rejected) error).code == 403)) {
                            NotificationManager manager = service.getNotificationManager();
                            MessageNotifications.INSTANCE.cancelMatching(manager, sessionId, ClearFilter.INSTANCE);
                            BackgroundMessages.Companion.stop(service);
                            return;
                        } else {
                            service.schedulePoll(service.nextBackoffDelay());
                            return;
                        }
                    }
                    return;
                }
                case 1: {
                    JSObject command = (JSObject) this.target;
                    Activity host = (Activity) this.payload;
                    Function2 callback = (Function2) this.context;
                    G1.i.e("$host", host);
                    try {
                        String ownerId = command.getString("owner");
                        // Both ids are passed through requireValidId before either one is used to
                        // build a file path.
                        TransferProtocol.Companion.requireValidId(ownerId);
                        String sessionId = command.getString("sid");
                        // The command is refused with a user-facing message if the session id no
                        // longer belongs to this owner.
                        if (!NativeSession.isSessionOwnedBy(ownerId, sessionId)) {
                            throw new IllegalArgumentException("登录会话已变化");
                        }
                        String jobId = command.getString("id");
                        TransferProtocol.Companion.requireValidId(jobId);
                        JSONObject job = command.getJSONObject("job");
                        // The embedded job must carry the same id and ownerId as the command
                        // itself, so a command cannot point at another owner's job.
                        if (!G1.i.a(job.getString("id"), jobId) || !G1.i.a(job.getString("ownerId"), ownerId)) {
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                        JSONArray filesArr = job.getJSONArray("files");
                        int filesLen = filesArr.length();
                        // A job must list between 1 and 20 files. Zero files, or more than 20,
                        // fail with IllegalArgumentException, which the catch below turns into an
                        // error callback.
                        if (1 <= filesLen && filesLen < 21) {
                            // The hand-off area sits beside the job's part file, as a .handoff
                            // directory in the same parent.
                            File nativeRoot = TransferProtocol.Companion.partFile(host, ownerId, jobId).getParentFile();
                            File handoffDir = new File(nativeRoot, ".handoff");
                            Set<String> pendingIds = Jobs.pendingIds;
                            if (!pendingIds.contains(ownerId)) {
                                // Stale hand-off files from an earlier run are removed once per owner.
                                if (handoffDir.exists() && !FilesKt.deleteRecursively(handoffDir)) {
                                    throw new IllegalStateException("Check failed.");
                                }
                                pendingIds.add(ownerId);
                            }
                            // The directory is created on demand. If it cannot be created, the
                            // command aborts before anything is copied.
                            if (!handoffDir.isDirectory() && !handoffDir.mkdirs()) {
                                throw new IllegalStateException("Check failed.");
                            }
                            File scratch = new File(handoffDir, jobId);
                            // mkdir fails if a directory for this job id already exists, so a
                            // second command for the same job is refused while the first still
                            // holds its scratch directory.
                            if (!scratch.mkdir()) {
                                throw new IllegalStateException("Check failed.");
                            }
                            try {
                                int loopLen = filesArr.length();
                                // Every listed file must resolve to a draft copy whose on-disk
                                // length equals the declared size, and that size must be between 1
                                // and 1073741824 bytes. A single mismatch aborts the whole job
                                // with a message asking the user to reselect the files.
                                for (int index = 0; index < loopLen; index++) {
                                    JSONObject file = filesArr.getJSONObject(index);
                                    long size = file.getLong("size");
                                    DraftSources draftSources = DraftSources.INSTANCE;
                                    String handle = file.getString("handle");
                                    G1.i.d("getString(...)", handle);
                                    File draft = draftSources.draftFileFor(host, sessionId, handle);
                                    if (1 <= size && size < 1073741825 && draft.isFile() && draft.length() == size) {
                                        String localId = file.getString("localId");
                                        G1.i.d("getString(...)", localId);
                                        TransferProtocol.Companion.requireValidId(localId);
                                        // Each copy is named by its validated localId plus a
                                        // .source suffix and placed inside the job's scratch
                                        // directory.
                                        File source = new File(scratch, localId + ".source");
                                        PrivateAttachmentFileKt.linkOrCopyAttachment(draft, source, size);
                                        // The handle is removed from the file entry in place.
                                        // Because getJSONObject returns the element stored in the
                                        // array, the command later passed to handleCommand no
                                        // longer carries draft handles.
                                        file.remove("handle");
                                    } else {
                                        throw new IllegalArgumentException("文件副本已丢失，请重新选择");
                                    }
                                }
                                // handleCommand receives the scratch directory holding the staged
                                // .source files. Its JSONArray result goes to the callback with a
                                // null error.
                                JSONArray result2 = Jobs.instance.handleCommand(host, command, scratch);
                                callback.invoke(result2, null);
                                break;
                            } finally {
                                // The scratch directory is removed on both success and failure, so
                                // handleCommand must be done with the staged files before it
                                // returns.
                                if (scratch.exists()) {
                                    FilesKt.deleteRecursively(scratch);
                                }
                            }
                        } else {
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                    } catch (Exception e) {
                        callback.invoke(null, e);
                        // Every failure in this branch, including the validation errors above,
                        // reaches the callback as (null, exception) instead of propagating out of
                        // run().
                        return;
                    }
                }
                case 2: {
                    BackgroundMessages service = (BackgroundMessages) this.target;
                    WebSocket ws = (WebSocket) this.context;
                    MessageSession current = (MessageSession) this.payload;
                    G1.i.e("$current", current);
                    // The task sends only if the socket it was created for is still the service's
                    // connection. A task queued before a reconnect does nothing.
                    if (service.connection != ws) {
                        return;
                    }
                    String access = current.access;
                    // Inner protobuf message: field 1 carries the access token as a UTF-8 string.
                    ByteArrayOutputStream innerStream = new ByteArrayOutputStream();
                    CodedOutputStream inner = CodedOutputStream.newInstance(innerStream);
                    inner.writeString(1, access);
                    inner.flush();
                    // Outer protobuf message: field 1 = 1, field 12 = the inner message.
                    ByteArrayOutputStream outerStream = new ByteArrayOutputStream();
                    CodedOutputStream outer = CodedOutputStream.newInstance(outerStream);
                    outer.writeInt32(1, 1);
                    // The inner message is embedded as a length-delimited field, so its byte
                    // length is written just before its bytes.
                    byte[] innerBytes = innerStream.toByteArray();
                    int innerLength = innerBytes.length;
                    outer.writeByteArray(12, innerBytes, 0, innerLength);
                    outer.flush();
                    byte[] message = outerStream.toByteArray();
                    ByteString packet = ByteString.of(message);
                    // send() refuses the frame once the socket is closing or failed, and closes it
                    // with 1001 instead of queuing when the queue would pass 16777216 bytes.
                    ws.send(packet);
                    return;
                }
                case 3:
                    // Kind 3 expects a URI, the plugin and the invoke, stored in target, payload
                    // and context order.
                    CredentialPlugin.handleUri((URI) this.target, (CredentialPlugin) this.payload, (Invoke) this.context);
                    break;
                // Any kind outside 0 to 3 lands here, so an unexpected kind loads a URL rather
                // than failing.
                default:
                    RustWebView webView = (RustWebView) this.target;
                    String url = (String) this.payload;
                    Map additionalHttpHeaders = (Map) this.context;
                    G1.i.e("this$0", webView);
                    G1.i.e("$url", url);
                    G1.i.e("$additionalHttpHeaders", additionalHttpHeaders);
                    webView.loadUrl(url, additionalHttpHeaders);
                    return;
            }
        } catch (Throwable thrown) {
            // Every Throwable leaves run() through rethrow unwrapped, so the caller sees the
            // original exception type.
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions from the encoder without declaring them on run().
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
