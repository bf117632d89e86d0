/*
 * Bundles several unrelated background tasks into one Runnable: the kind field picks the branch
 * run() executes, and up to four captured values are passed through the generic first to fourth
 * slots. Kinds 0, 3 and 4 serve the background messaging service, and each first checks that its
 * connection or session is still current before reacting to a sync outcome, cancelling attachment
 * transfers or handling a frame. Kinds 1 and 2 serve attachment upload jobs. Kind 5 and the
 * default kind serve the plugin side, and the default copies picked content URIs into draft files
 * and answers the invoke. Each slot's type depends on kind, so a constructor and the branch that
 * reads it must agree on slot order.
 */
package app.jalvonia.android.dev;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

import okhttp3.WebSocket;

import okio.ByteString;

import kotlin.Result;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Ref;
import kotlin.random.Random;
import kotlin.ranges.IntProgression;
import kotlin.text.StringsKt;

public final class StateRunnable implements Runnable {
    // Selects the task run() performs; the four slots hold that task's captured values.
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    /**
     * General constructor, and the only way to build kinds 0, 2, 5 and the default; the caller
     * must put values in the slots that the chosen kind's branch casts.
     */
    public StateRunnable(Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    /**
     * Builds a kind 1 task, storing transfers, JSON, run and string in first, second, third and
     * fourth, which is the order the kind 1 branch casts them in, not the parameter order.
     */
    public StateRunnable(AttachmentTransfers attachmentTransfers, Jobs.Run run, String str, JSONObject jSONObject) {
        this.kind = 1;
        Jobs jobs = Jobs.INSTANCE;
        this.first = attachmentTransfers;
        this.second = jSONObject;
        this.third = run;
        this.fourth = str;
    }

    /**
     * Builds a kind 4 task that hands one incoming frame to the service, but only if the socket
     * and session are still current when it runs.
     */
    public StateRunnable(BackgroundMessages backgroundMessages, WebSocket webSocket, MessageSession messageSession, ConnectHandler listener, ByteString message) {
        this.kind = 4;
        this.first = backgroundMessages;
        this.second = webSocket;
        this.third = messageSession;
        this.fourth = message;
    }

    /**
     * Builds a kind 3 task; the session goes in the third slot and the two id holders in second
     * and fourth, matching the casts in the kind 3 branch.
     */
    public StateRunnable(BackgroundMessages backgroundMessages, MessageSession messageSession, Ref.ObjectRef firstIdRef, Ref.ObjectRef secondIdRef) {
        this.kind = 3;
        this.first = backgroundMessages;
        this.third = messageSession;
        this.second = firstIdRef;
        this.fourth = secondIdRef;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Every case returns or breaks, so no case falls through into the next.
        switch (this.kind) {
            case 0:
                BackgroundMessages backgroundMessages = (BackgroundMessages) this.first;
                WebSocket webSocket = (WebSocket) this.second;
                MessageSession messageSession = (MessageSession) this.third;
                Throwable th = (Throwable) this.fourth;
                BackgroundMessages active = BackgroundMessages.activeService;
                // Stale callbacks are ignored: nothing happens unless this socket is still the
                // service's connection and the current session has the captured session's id.
                if (webSocket == backgroundMessages.connection) {
                    MessageSession messageSession2 = BackgroundMessages.currentSession;
                    if (G1.i.a(messageSession2 != null ? messageSession2.sessionId : null, messageSession.sessionId)) {
                        // Ending a sync clears the syncing marker and the handled-id set, so the
                        // next connection starts with an empty set.
                        backgroundMessages.syncingConnection = null;
                        backgroundMessages.handledIds.clear();
                        // The status comes from an HTTP failure first; otherwise from a Rejected
                        // found as the cause, or the throwable itself when the cause isn't one.
                        // Example: a Rejected with status 403 that is the cause of another
                        // throwable yields statusCode 403.
                        TransferProtocol.Http http = th instanceof TransferProtocol.Http ? (TransferProtocol.Http) th : null;
                        Throwable cause = th != null ? th.getCause() : null;
                        NativeSession.Rejected rejected = cause instanceof NativeSession.Rejected ? (NativeSession.Rejected) cause : null;
                        if (rejected == null && (th instanceof NativeSession.Rejected)) {
                            rejected = (NativeSession.Rejected) th;
                        }
                        Integer statusCode = http != null ? Integer.valueOf(http.status) : rejected != null ? Integer.valueOf(rejected.code) : null;
                        // A revoked session, status 401, a Rejected with 403 or HTTP code
                        // ip_restricted ends background work: the else branch cancels this
                        // session's notifications and then stops the service.
                        if (!NativeSession.isRevoked(messageSession.sessionId) && ((statusCode == null || statusCode.intValue() != 401) && ((rejected == null || rejected.code != 403) && !G1.i.a(http != null ? http.code : null, "ip_restricted")))) {
                            // When the session is no longer owned by its user, nothing is
                            // rescheduled and the branch just ends.
                            if (NativeSession.isSessionOwnedBy(messageSession.user, messageSession.sessionId)) {
                                // A null throwable means a clean finish: the attempt counter
                                // resets, and a follow-up sync runs after 250 ms only if a resync
                                // was requested.
                                if (th == null) {
                                    backgroundMessages.pendingCount = 0;
                                    if (backgroundMessages.resyncPending) {
                                        backgroundMessages.scheduleSync(250L);
                                    }
                                } else {
                                    // Failures count as retryable when they are I/O errors, 408,
                                    // 429, statuses from 500 within the range built here, or a
                                    // Rejected whose reason is refresh_raced.
                                    boolean retryable = (th instanceof IOException) || (statusCode != null && statusCode.intValue() == 408) || ((statusCode != null && statusCode.intValue() == 429) || (statusCode != null && 500 <= statusCode.intValue() && statusCode.intValue() <= IntProgression.Companion.fromClosedRange(500, 599, 1).getLast()) || G1.i.a(rejected != null ? rejected.reason : null, "refresh_raced"));
                                    long remainingWait = SessionRetryWindow.instance.remainingWait(messageSession.sessionId);
                                    if (!retryable) {
                                        // Non-retryable errors set waiting, log the status and
                                        // schedule nothing here.
                                        backgroundMessages.waiting = true;
                                        Log.w("BackgroundMessages", "本次连接暂停后台补拉（状态码：" + statusCode + "）");
                                        break;
                                    } else {
                                        // Exponential backoff capped at five minutes, randomized between half and full delay.
                                        int attempt = backgroundMessages.pendingCount;
                                        // The shift stays small because pendingCount is capped at
                                        // 6: attempt 0 gives 5000 ms, attempt 3 gives 40000 ms,
                                        // and attempt 6 gives 320000 ms, which the cap below cuts
                                        // to 300000 ms.
                                        long delay = 5000L << attempt;
                                        if (delay > 300000L) {
                                            delay = 300000L;
                                        }
                                        int nextAttempt = attempt + 1;
                                        // The counter saturates at 6, so every later retry stays
                                        // at the five-minute cap.
                                        backgroundMessages.pendingCount = nextAttempt <= 6 ? nextAttempt : 6;
                                        long minDelay = delay / 2;
                                        // Taking the max with the session's remaining retry wait
                                        // means a retry never fires before that window allows,
                                        // even when the random delay is shorter.
                                        backgroundMessages.scheduleSync(Math.max(remainingWait, Random.Default.nextLong(minDelay, delay + 1L)));
                                        break;
                                    }
                                }
                            }
                        } else {
                            MessageNotifications messageNotifications = MessageNotifications.INSTANCE;
                            NotificationManager notificationManager = backgroundMessages.getNotificationManager();
                            messageNotifications.cancelMatching(notificationManager, messageSession.sessionId, ClearFilter.INSTANCE);
                            BackgroundMessages.Companion.stop(backgroundMessages);
                            break;
                        }
                    }
                }
                break;
            case 1:
                Jobs jobs = Jobs.INSTANCE;
                AttachmentTransfers attachmentTransfers = (AttachmentTransfers) this.first;
                JSONObject jSONObject = (JSONObject) this.second;
                Jobs.Run run = (Jobs.Run) this.third;
                String str = (String) this.fourth;
                // Runs the upload job with the captured values, passing 0 as the final argument.
                Jobs.execute(attachmentTransfers, jSONObject, run, str, 0);
                return;
            case 2:
                Jobs.Run run2 = (Jobs.Run) this.first;
                String str2 = (String) this.second;
                String str3 = (String) this.third;
                AttachmentTransfers attachmentTransfers2 = (AttachmentTransfers) this.fourth;
                Jobs jobs2 = Jobs.INSTANCE;
                try {
                    // Sends a PATCH heartbeat for this conversation's attachment upload under the
                    // run's session, naming the client message id with failed=false and
                    // heartbeat=true; the callback receives the run and the transfers.
                    SessionApiKt.sessionRequest(run2.sessionId, "/conversations/" + str2 + "/attachment-upload", "PATCH", new JSONObject().put("clientMessageId", str3).put("failed", false).put("heartbeat", true), new Jobs$execute$queueTransfer$1$heartbeat$1$1$1(run2, attachmentTransfers2));
                    return;
                } catch (Throwable unused) {
                    return;
                }
            case 3:
                BackgroundMessages backgroundMessages3 = (BackgroundMessages) this.first;
                MessageSession messageSession3 = (MessageSession) this.third;
                Ref.ObjectRef firstIdRef = (Ref.ObjectRef) this.second;
                Ref.ObjectRef secondIdRef = (Ref.ObjectRef) this.fourth;
                BackgroundMessages active3 = BackgroundMessages.activeService;
                Object outcome;
                try {
                    // Cancels attachment transfers for the session's user and id, using the ids
                    // held by the two references; the outcome is captured so that a failure can be
                    // logged instead of thrown.
                    Jobs.INSTANCE.cancelPlaceholder(backgroundMessages3, messageSession3.user, messageSession3.sessionId, (String) firstIdRef.element, (String) secondIdRef.element, null);
                    outcome = Unit.INSTANCE;
                } catch (Throwable th2) {
                    outcome = new Result.Failure(th2);
                }
                Throwable failure = q0.v_2.a(outcome);
                // Only a failure produces output, a warning log; success does nothing more.
                if (failure != null) {
                    Log.w("BackgroundMessages", "未能取消已删除消息的附件任务", failure);
                }
                return;
            case 4:
                BackgroundMessages backgroundMessages4 = (BackgroundMessages) this.first;
                WebSocket webSocket2 = (WebSocket) this.second;
                MessageSession messageSession4 = (MessageSession) this.third;
                ByteString frame = (ByteString) this.fourth;
                // The frame is dropped if the socket was replaced, background messages are
                // disabled, or the session changed after the frame arrived.
                if (backgroundMessages4.connection != webSocket2 || BackgroundMessages.disabled) {
                    return;
                }
                MessageSession messageSession5 = BackgroundMessages.currentSession;
                if (!G1.i.a(messageSession5 != null ? messageSession5.sessionId : null, messageSession4.sessionId)) {
                    return;
                }
                Object outcome2;
                try {
                    // Handling is wrapped so that any throwable becomes a recorded failure instead
                    // of escaping the runnable.
                    BackgroundMessages.handleIncoming(backgroundMessages4, messageSession4, frame);
                    outcome2 = Unit.INSTANCE;
                } catch (Throwable th2) {
                    outcome2 = new Result.Failure(th2);
                }
                // A frame that fails to handle ends the exchange with WebSocket close code 1007,
                // the code for payload data inconsistent with its type, and reason
                // invalid_protobuf.
                if (q0.v_2.a(outcome2) != null) {
                    webSocket2.close(1007, "invalid_protobuf");
                    return;
                }
                return;
            case 5:
                // Delegates to the plugin's draft source picker with the captured string, JSObject
                // and invoke.
                CredentialPlugin.pickDraftSource((CredentialPlugin) this.first, (String) this.second, (JSObject) this.third, (Invoke) this.fourth);
                return;
            default:
                // Copies each picked content URI into a draft file and replies with the resulting rows.
                String str4 = (String) this.first;
                List list = (List) this.second;
                MainActivity mainActivity = (MainActivity) this.third;
                Invoke invoke = (Invoke) this.fourth;
                // Holds every draft file created so far, so the catch block can delete all of them
                // if any later step fails, even files already fully copied.
                ArrayList arrayList = new ArrayList();
                try {
                    // The token is checked before starting, before each read and before replying,
                    // so a session that loses its token mid-import aborts and cleans up.
                    NativeSession.getAccessToken(str4);
                    // The limit counts the raw list, so duplicates count toward the 20 even though
                    // they are removed below.
                    if (list.size() > 20) {
                        throw new IllegalArgumentException("一次最多选择 20 个附件");
                    }
                    JSONArray jSONArray = new JSONArray();
                    ContentResolver contentResolver = mainActivity.getContentResolver();
                    // The LinkedHashSet removes duplicates while keeping the URIs in first-seen
                    // order.
                    for (Uri uri : (List<Uri>) CollectionsKt.toList(new LinkedHashSet<Uri>(list))) {
                        // Only content URIs from other providers are accepted; a non-content
                        // scheme or the app's own fileprovider authority fails the whole import.
                        if (!G1.i.a(uri.getScheme(), "content") || G1.i.a(uri.getAuthority(), mainActivity.getPackageName() + ".fileprovider")) {
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                        DraftSources draftSources = DraftSources.INSTANCE;
                        Object displayName;
                        try {
                            // The display name comes from the first row of a _display_name query;
                            // a null cursor, an empty cursor or a query error all give no name.
                            Cursor cursor = contentResolver.query(uri, new String[]{"_display_name"}, null, null, null);
                            if (cursor != null) {
                                Object name;
                                try {
                                    name = cursor.moveToFirst() ? cursor.getString(0) : null;
                                } catch (Throwable th2) {
                                    try {
                                        throw th2;
                                    } catch (Throwable th3) {
                                        CloseableKt.closeFinally(cursor, th2);
                                        throw th3;
                                    }
                                }
                                // On success the cursor is closed before its value is used.
                                cursor.close();
                                displayName = name;
                            } else {
                                displayName = null;
                            }
                        } catch (Throwable th2) {
                            displayName = new Result.Failure(th2);
                        }
                        if (displayName instanceof Result.Failure) {
                            displayName = null;
                        }
                        String str5 = (String) displayName;
                        // A blank or missing name falls back to the default label 附件.
                        if (str5 == null || StringsKt.isBlank(str5)) {
                            str5 = null;
                        }
                        if (str5 == null) {
                            str5 = "附件";
                        }
                        DraftSources draftSources2 = DraftSources.INSTANCE;
                        Object type;
                        try {
                            // The provider's type is read before copying, and any error is treated
                            // as an unknown type.
                            type = contentResolver.getType(uri);
                        } catch (Throwable th2) {
                            type = new Result.Failure(th2);
                        }
                        if (type instanceof Result.Failure) {
                            type = null;
                        }
                        String str6 = (String) type;
                        String mimeType;
                        if (str6 != null) {
                            Locale locale = Locale.ROOT;
                            // The type is normalized and lower-cased with Locale.ROOT, so the
                            // comparisons below don't depend on the device locale.
                            mimeType = StringsKt.trim(str6).toString().toLowerCase(locale);
                        } else {
                            mimeType = null;
                        }
                        // The draft file is recorded before any bytes are written, so a failed
                        // copy still leaves it in the cleanup list.
                        File createDraftFile = DraftSources.INSTANCE.createDraftFile(mainActivity, str4);
                        arrayList.add(createDraftFile);
                        InputStream openInputStream = contentResolver.openInputStream(uri);
                        // A provider that returns no stream fails the import.
                        if (openInputStream == null) {
                            throw new IllegalStateException("Required value was null.");
                        }
                        long size;
                        try {
                            FileOutputStream fileOutputStream = new FileOutputStream(createDraftFile);
                            try {
                                // Copies in 128 KiB chunks of 131072 bytes.
                                byte[] buffer = new byte[131072];
                                size = 0;
                                while (true) {
                                    NativeSession.getAccessToken(str4);
                                    int read = openInputStream.read(buffer);
                                    if (read < 0) {
                                        break;
                                    }
                                    size += read;
                                    // The running total is checked before writing, so a chunk that
                                    // pushes it past 1073741824 bytes (1 GiB) is never written,
                                    // while a file of exactly 1 GiB passes.
                                    if (size > 1073741824) {
                                        throw new IllegalArgumentException("单个文件不能超过 1 GiB");
                                    }
                                    fileOutputStream.write(buffer, 0, read);
                                }
                                // Syncing the descriptor forces the copied bytes to storage before
                                // the draft is reported.
                                fileOutputStream.getFD().sync();
                            } catch (Throwable th2) {
                                try {
                                    throw th2;
                                } catch (Throwable th3) {
                                    CloseableKt.closeFinally(fileOutputStream, th2);
                                    throw th3;
                                }
                            }
                            fileOutputStream.close();
                        } catch (Throwable th2) {
                            try {
                                throw th2;
                            } catch (Throwable th3) {
                                CloseableKt.closeFinally(openInputStream, th2);
                                throw th3;
                            }
                        }
                        openInputStream.close();
                        // Zero bytes read means an empty source, which is rejected.
                        if (size <= 0) {
                            throw new IllegalArgumentException("请选择非空文件");
                        }
                        if (mimeType == null || StringsKt.isBlank(mimeType) || G1.i.a(mimeType, "application/octet-stream") || G1.i.a(mimeType, "image/*")) {
                            mimeType = null;
                        }
                        if (mimeType == null) {
                            DraftSources draftSources3 = DraftSources.INSTANCE;
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // inJustDecodeBounds reads only the header, so no bitmap is allocated;
                            // outMimeType and the dimensions are filled when the file decodes as
                            // an image.
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(createDraftFile.getPath(), options);
                            String str7 = options.outMimeType;
                            // The sniffed type is kept only with a positive width and height;
                            // otherwise the row falls back to application/octet-stream, as for a
                            // file that isn't an image.
                            if (str7 == null || options.outWidth <= 0 || options.outHeight <= 0) {
                                str7 = null;
                            }
                            mimeType = str7 == null ? "application/octet-stream" : str7;
                        }
                        // Each row reports the draft file's name as handle, the display name, the
                        // copied byte count and the resolved type.
                        jSONArray.put(new JSONObject().put("handle", createDraftFile.getName()).put("name", str5).put("size", size).put("type", mimeType));
                    }
                    NativeSession.getAccessToken(str4);
                    // Replies once with all rows after every URI has been copied; a failure on any
                    // URI means no rows are sent.
                    AttachmentReplyKt.replyJson(invoke, new JSONObject().put("rows", jSONArray));
                    return;
                } catch (Exception e) {
                    // Cleanup deletes every draft created in this call, complete ones included, so
                    // the import is all or nothing.
                    Iterator it = arrayList.iterator();
                    while (it.hasNext()) {
                        ((File) it.next()).delete();
                    }
                    String message;
                    // The exception's message goes to the caller when present; otherwise the reply
                    // carries a generic prompt about permissions and storage.
                    if (e.getMessage() != null) {
                        message = e.getMessage();
                    } else {
                        message = "无法导入附件，请检查权限和存储空间";
                    }
                    AttachmentReplyKt.replyMessage(invoke, message);
                    return;
                }
        }
    }
}
