/*
 * Keeps one long-lived message socket open for the current session while the app runs in the
 * background, and turns the frames it receives into system notifications. The service instance and
 * the Companion entry points share static state: activeService, currentSession, currentPolicy,
 * disabled and retrySessionKey. Companion.start records the session and launches the service, and
 * onStartCommand makes it a foreground service and calls schedulePoll; pollRunnable and
 * syncRunnable then drive connecting and syncing on the main-looper handler. handleIncoming either
 * marks the socket ready and starts a sync, or updates currentPolicy and notifications directly.
 * onConnectionClosed clears the per-socket state and then stops the service, backs off, or hands
 * over to NativeSession.executor. Callbacks such as IncomingHandler use runOnMainThread to apply
 * their changes on the main looper and block until they finish.
 */
package app.jalvonia.android.dev;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.Socket;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.WebSocket;

import okio.ByteString;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Ref;
import kotlin.random.Random;
import kotlin.text.StringsKt;

public final class BackgroundMessages extends Service {
    private static final String CHANNEL_ID = "background-messages-silent";
    /**
     * Fixed id for startForeground, so every onStartCommand reuses one ongoing notification
     * instead of adding another.
     */
    private static final int FOREGROUND_NOTIFICATION_ID = 17;
    /**
     * Upper bound in milliseconds for nextBackoffDelay; the largest shift, 500 << 6 = 32000, is
     * clamped to this value.
     */
    private static final long MAX_DELAY = 30_000;

    /**
     * Instance that completed onStartCommand. It is cleared by Companion.stop, by a failed start,
     * and by onDestroy only when it still points at that instance. The network callback,
     * mergePolicy and Companion.start act on the live service only through this field.
     */
    public static BackgroundMessages activeService;
    /**
     * Session the service serves. While it is null, schedulePoll posts nothing and onStartCommand
     * stops the service.
     */
    public static MessageSession currentSession;
    /**
     * Per-account notification state. It is never changed in place here: every update assigns a
     * MessagePolicy.copy result. Readers ignore it when its accountId differs from the session's
     * accountId.
     */
    public static MessagePolicy currentPolicy;
    /**
     * While true, schedulePoll, synchronize and the reconnect in onAvailable do nothing.
     * Companion.start only allows a fresh start while it is true.
     */
    public static boolean disabled;
    /**
     * Account id remembered when a start attempt fails. A successful onStartCommand and
     * stopForAccount for that account clear it.
     */
    public static String retrySessionKey;

    /**
     * The runnables, the timeout task and the network callback (registered with this handler) all
     * run on the main looper, so the non-volatile fields below are only touched from that thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final OkHttpClient client;
    /**
     * A single thread runs every SyncTask, so two syncs never overlap. onDestroy shuts it down
     * with shutdownNow.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Ids from RECALL/DELETE frames that arrive while a sync runs on the current socket.
     * NoticeBatch skips notices with these ids. The set is cleared whenever a sync starts, a
     * socket closes or reset runs.
     */
    public final LinkedHashSet handledIds = new LinkedHashSet();
    /**
     * Posted by scheduleSync; removeCallbacks uses this exact instance to cancel a pending run.
     */
    public final BackgroundConnectTask syncRunnable = new BackgroundConnectTask(this, 0);
    /**
     * Posted by schedulePoll; removeCallbacks uses this exact instance, so at most one poll is
     * ever pending.
     */
    public final BackgroundConnectTask pollRunnable = new BackgroundConnectTask(this, 1);
    /**
     * When the default network changes, the old socket is dropped and a poll is posted at once.
     * When the tracked network is lost, state is only torn down, and reconnecting waits for the
     * next onAvailable.
     */
    public final ConnectivityManager.NetworkCallback networkCallback =
            new ConnectivityManager.NetworkCallback() {

                @Override
                public final void onAvailable(Network next) {
                    G1.i.e("next", next);
                    BackgroundMessages self = BackgroundMessages.this;
                    // A second onAvailable for the network already tracked is ignored, so the open
                    // socket is kept.
                    if (!next.equals(self.activeNetwork)) {
                        self.activeNetwork = next;
                        // A stale or disabled instance only records the network. Only the live,
                        // enabled instance resets and reconnects.
                        if (!BackgroundMessages.disabled && BackgroundMessages.activeService == self) {
                            self.reset();
                            self.schedulePoll(0L);
                        }
                    }
                }

                @Override
                public final void onLost(Network previous) {
                    G1.i.e("previous", previous);
                    BackgroundMessages self = BackgroundMessages.this;
                    // Losing a network other than the tracked one does nothing. A tracked loss
                    // resets even while disabled, but never schedules a poll.
                    if (previous.equals(self.activeNetwork)) {
                        self.activeNetwork = null;
                        if (BackgroundMessages.activeService == self) {
                            self.reset();
                        }
                    }
                }
            };
    /**
     * Exponent for nextBackoffDelay. It grows with each backoff and goes back to zero on a ready
     * frame (type 106) or reset.
     */
    public int retryAttempt;
    public Network activeNetwork;
    /**
     * Volatile because the guard lambda in synchronize reads it on the executor thread while the
     * main looper replaces it.
     */
    public volatile WebSocket connection;
    /**
     * Socket the latest sync was started on. While it equals connection, new sync requests only
     * set resyncPending, and message frames are deferred instead of handled inline.
     */
    public WebSocket syncingConnection;
    /**
     * Set when a sync request or message frame arrives during a running sync on the same socket.
     * Only reset, onConnectionClosed and a new sync clear it here.
     */
    public boolean resyncPending;
    public int pendingCount;
    /**
     * Set by scheduleSync. While true, synchronize returns at once; reset and onConnectionClosed
     * clear it.
     */
    public boolean syncScheduled;
    public boolean waiting;
    /**
     * Pending timeout runnable. The ready frame, reset and onConnectionClosed cancel it and set it
     * to null.
     */
    public SessionTask timeoutTask;
    /**
     * Stays false until a type-106 frame arrives. Until then handleIncoming drops every other
     * frame and synchronize refuses to run.
     */
    public boolean ready;
    /**
     * Makes sure the network callback is registered once per instance, and that onDestroy only
     * unregisters a callback that was registered.
     */
    public boolean callbackRegistered;

    /**
     * Builds one client per service instance; onDestroy shuts down that same client's dispatcher
     * and idle connections.
     */
    public BackgroundMessages() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.pingInterval(25L, TimeUnit.SECONDS);
        builder.followRedirects(false);
        builder.followSslRedirects(false);
        client = builder.build();
    }

    /**
     * Each call uses the current attempt and then increments it. Delays are 500, 1000, 2000, 4000,
     * 8000, 16000, then 30000 from the sixth attempt on.
     */
    public final long nextBackoffDelay() {
        long base = 500;
        int exp = this.retryAttempt;
        this.retryAttempt = exp + 1;
        // The shift is capped at 6, so even after many failures the value cannot overflow or grow
        // past 32000 before clamping.
        long shifted = base << (exp > 6 ? 6 : exp);
        long bounded = shifted > MAX_DELAY ? MAX_DELAY : shifted;
        // A random jitter below 250 ms is added to the bounded delay; the result is what callers
        // pass on.
        return Random.Default.nextLong(0L, 250L) + bounded;
    }

    /**
     * Tears down everything tied to the current socket, including retryAttempt and ready. It
     * leaves the static session, the policy and activeNetwork alone, so the caller decides whether
     * to poll again.
     */
    public final void reset() {
        handler.removeCallbacks(pollRunnable);
        handler.removeCallbacks(syncRunnable);
        this.syncingConnection = null;
        this.resyncPending = false;
        handledIds.clear();
        this.pendingCount = 0;
        this.syncScheduled = false;
        this.waiting = false;
        // The timeout is cancelled before it is dropped. Otherwise it could still fire against a
        // later socket.
        SessionTask timeout = this.timeoutTask;
        if (timeout != null) {
            handler.removeCallbacks(timeout);
        }
        this.timeoutTask = null;
        // The socket is cancelled before the reference is dropped.
        WebSocket socket = this.connection;
        if (socket != null) {
            socket.cancel();
        }
        this.connection = null;
        this.retryAttempt = 0;
        this.ready = false;
    }

    /**
     * Rethrows any throwable, checked ones included, without declaring it: the cast to T is erased
     * at runtime, so nothing wraps the exception.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Parses one frame in two layers. The outer layer holds a version and one payload field, and
     * the payload's tag becomes the frame type. Type 106 marks the socket ready, 154 requests a
     * sync, and 122 carries an action (DELETE, RECALL, READ) in field 42. Type 114 is a new
     * message, handled inline only when it is exactly one past the stored latest sequence. Any
     * field that reader.i or message.i refuses ends in IllegalArgumentException, which the caller
     * gets.
     */
    public static final void handleIncoming(BackgroundMessages service, MessageSession session,
            ByteString encoded) {
        int version;
        byte[] payload;
        // Frames whose size() is larger than 1048576 are rejected before any parsing starts.
        if (encoded.size() > 1048576) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        r1.b_2 reader = r1.b_2.b(encoded.toByteArray());
        version = 0;
        int type = 0;
        // If several payload tags appear, the last one sets both payload and type. A frame with no
        // payload leaves type 0 and an empty array.
        for (payload = new byte[0]; reader.d_2 != reader.b; ) {
            int tag = reader.h();
            switch (tag) {
                case 8:
                    version = reader.e();
                    break;
                case 106:
                case 114:
                case 122:
                case 154:
                    payload = reader.d();
                    G1.i.d("readByteArray(...)", payload);
                    type = tag;
                    break;
                default:
                    if (!reader.i(tag)) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
            }
        }
        // The version must be exactly 1. A frame without field 8 keeps the default 0 and is
        // rejected too.
        if (version != 1) {
            throw new IllegalArgumentException("Failed requirement.");
        } else if (type == 106) {
            service.ready = true;
            service.retryAttempt = 0;
            SessionTask timeout = service.timeoutTask;
            if (timeout != null) {
                service.handler.removeCallbacks(timeout);
            }
            service.timeoutTask = null;
            service.synchronize();
        } else {
            // Before the ready frame, and for frames without a payload, nothing happens and
            // nothing is thrown.
            if (!service.ready || type == 0) {
                return;
            }
            if (type == 154) {
                service.synchronize();
                return;
            }
            // The values are kept in holder objects because the notification lambdas below read
            // them, and Java lambdas can only capture effectively final locals. sender, recipient
            // and sequence start as "" so the string comparisons never see null. contentBytes,
            // conversation and frameTitle are only filled for type 114.
            r1.b_2 message = r1.b_2.b(payload);
            Ref.ObjectRef contentBytes = new Ref.ObjectRef();
            Ref.ObjectRef conversation = new Ref.ObjectRef();
            Ref.ObjectRef frameTitle = new Ref.ObjectRef();
            Ref.ObjectRef sender = new Ref.ObjectRef();
            sender.element = "";
            Ref.ObjectRef recipient = new Ref.ObjectRef();
            recipient.element = "";
            Ref.ObjectRef sequence = new Ref.ObjectRef();
            sequence.element = "";
            Ref.LongRef messageSeq = new Ref.LongRef();
            String action = "";
            String originId = "";
            while (true) {
                // Fields are read until the payload is used up; the decision code below only runs
                // once parsing has finished.
                if (message.d_2 == message.b) {
                    if (type == 122) {
                        // DELETE also runs StateRunnable on NativeSession.executor, on top of the
                        // notification cleanup further down.
                        if (G1.i.a(action, "DELETE")) {
                            NativeSession.executor.execute(new StateRunnable(service, session, sender, recipient));
                        }
                        // Actions other than RECALL and DELETE are only acted on when they are
                        // READ and sequence equals the session user; every other action is
                        // dropped.
                        if (!G1.i.a(action, "RECALL") && !G1.i.a(action, "DELETE")) {
                            if (G1.i.a(action, "READ") && G1.i.a(sequence.element, session.userId)) {
                                MessagePolicy policy = currentPolicy;
                                if (policy != null) {
                                    if (!policy.accountId.equals(session.accountId)) {
                                        policy = null;
                                    }
                                    if (policy != null) {
                                        Map c1 = policy.readSequences;
                                        Object j = sender.element;
                                        Long l = (Long) c1.get(j);
                                        long active = l != null ? l : 0L;
                                        // The read mark for key sender only moves forward. With
                                        // a stored 5 and a frame value of 8 it becomes 8; with a
                                        // stored 9 it stays 9.
                                        Long next = Math.max(active, messageSeq.element);
                                        currentPolicy = MessagePolicy.copy(policy, null, MapsKt.plus(c1, new Pair(j, next)), null, null, null, 59);
                                    }
                                }
                                MessageNotifications notifications = MessageNotifications.instance;
                                NotificationManager manager = service.getNotificationManager();
                                G1.i.d("<get-notifications>(...)", manager);
                                // Removes the notifications under key sender whose sequence is
                                // at or below the new read mark. Notifications with a null
                                // sequence are kept.
                                notifications.cancelMatching(manager, session.accountId, (key, notificationId, group) -> {
                                    String rawValue = (String) notificationId;
                                    Long code = (Long) group;
                                    return rawValue.equals(sender.element) && code != null && code <= messageSeq.element;
                                });
                                return;
                            }
                            return;
                        }
                        // Records recipient only while a sync runs on this socket, so
                        // NoticeBatch from that sync will not show it again.
                        if (service.syncingConnection == service.connection) {
                            service.handledIds.add(recipient.element);
                        }
                        MessageNotifications notifications = MessageNotifications.instance;
                        NotificationManager manager = service.getNotificationManager();
                        G1.i.d("<get-notifications>(...)", manager);
                        // Matches notifications by both key (recipient) and id (sender).
                        notifications.cancelMatching(manager, session.accountId, (key, notificationId, group) -> {
                            String kind = (String) key;
                            String rawValue = (String) notificationId;
                            return G1.i.a(kind, recipient.element) && rawValue.equals(sender.element);
                        });
                    } else {
                        // A new message that arrives mid-sync is not handled inline. resyncPending
                        // is set so the sync machinery can see it.
                        if (service.syncingConnection == service.connection) {
                            service.resyncPending = true;
                            return;
                        }
                        MessagePolicy policy = currentPolicy;
                        // Without a policy there is no baseline to compare sequences with, so a
                        // full sync runs instead.
                        if (policy == null) {
                            service.synchronize();
                            return;
                        }
                        Long current = (Long) policy.latestSequences.get(recipient.element);
                        long currentValue = current != null ? current : 0L;
                        long nextValue = messageSeq.element;
                        // A sequence at or below the stored latest one is a duplicate or stale,
                        // and it is dropped with no further effect.
                        if (nextValue <= currentValue) {
                            return;
                        }
                        // Only the next sequence in a conversation already present in
                        // readSequences is handled inline: stored 5, frame 6. A gap such as stored
                        // 5, frame 8, or an unknown conversation, falls through to synchronize so
                        // the missing messages are fetched.
                        if (nextValue - currentValue <= 1 && policy.readSequences.containsKey(recipient.element)) {
                            // When the policy belongs to another account, the frame is dropped and
                            // latestSequences is not advanced.
                            if (!policy.accountId.equals(session.accountId)) {
                                return;
                            }
                            boolean flag = false;
                            // A notification is only shown if sequence is not the session user
                            // and the conversation is not muted. messageSeq must also be above
                            // the read mark, and sender must differ from originId. The isBlank
                            // checks on sequence, sender and recipient must all pass too.
                            if (!StringsKt.isBlank((CharSequence) sequence.element)
                                    && !G1.i.a(sequence.element, session.userId)
                                    && !policy.mutedConversations.contains(recipient.element)) {
                                Long readUpTo = (Long) policy.readSequences.get(recipient.element);
                                if (messageSeq.element > (readUpTo != null ? readUpTo : 0L)
                                        && !StringsKt.isBlank((CharSequence) sender.element)
                                        && !StringsKt.isBlank((CharSequence) recipient.element)
                                        && !G1.i.a(sender.element, originId)) {
                                    flag = true;
                                }
                            }
                            // May be null; the preview supplier then uses an empty
                            // NoticeConversation.
                            NoticeConversation noticeConversation = (NoticeConversation) policy.conversations.get(recipient.element);
                            if (flag) {
                                try {
                                    // The preview is built inside the supplier passed to show,
                                    // from the bytes kept in contentBytes. When several content
                                    // fields appear, the last recognised one decides the text.
                                    MessageNotifications.instance.postMessage(service, (String) sender.element, (String) recipient.element, session.accountId, (Long) messageSeq.element, () -> {
                                        NoticePayload toShow;
                                        byte[] bytes = (byte[]) contentBytes.element;
                                        if (bytes != null) {
                                            r1.b_2 content = r1.b_2.b(bytes);
                                            toShow = null;
                                            while (content.d_2 != content.b) {
                                                int contentTag = content.h();
                                                // Field 10 gives plain text: the summary is used for
                                                // display and the raw string is kept next to it.
                                                if (contentTag == 10) {
                                                    String raw = content.g();
                                                    toShow = new NoticePayload(NoticeText.previewText(raw), raw);
                                                } else if (contentTag == 18) {
                                                    if (!content.i(contentTag)) {
                                                        break;
                                                    }
                                                    toShow = new NoticePayload("收到一条加密消息", null);
                                                } else if (contentTag == 26) {
                                                    byte[] nested = content.d();
                                                    G1.i.d("readByteArray(...)", nested);
                                                    r1.b_2 attachment = r1.b_2.b(nested);
                                                    String body = "";
                                                    String caption = null;
                                                    boolean flagged = false;
                                                    while (attachment.d_2 != attachment.b) {
                                                        int field = attachment.h();
                                                        if (field == 18) {
                                                            caption = attachment.g();
                                                        } else if (field == 34) {
                                                            body = attachment.g();
                                                        } else if (field == 88) {
                                                            flagged = attachment.e() != 0;
                                                        } else if (!attachment.i(field)) {
                                                            break;
                                                        }
                                                    }
                                                    toShow = new NoticePayload(NoticeText.attachmentLabel(body, caption, flagged), null);
                                                } else if (!content.i(contentTag)) {
                                                    // An unrecognised field that content.i refuses ends
                                                    // parsing, and the preview is built from what was
                                                    // found before it.
                                                    break;
                                                }
                                            }
                                        } else {
                                            toShow = null;
                                        }
                                        NoticeConversation owner = noticeConversation != null
                                                ? noticeConversation : new NoticeConversation(null, null, MapsKt.emptyMap());
                                        NotificationPreview preview = owner.toPreview(
                                                (String) sequence.element,
                                                session.userId,
                                                toShow != null ? toShow.summary : null,
                                                toShow != null ? toShow.plain : null,
                                                (String) conversation.element);
                                        // When field 90 was present, frameTitle replaces the title
                                        // from buildPreview, and the preview text is kept.
                                        String title = (String) frameTitle.element;
                                        if (title == null) {
                                            title = preview.title;
                                        }
                                        return new NotificationPreview(title, preview.body);
                                    });
                                } catch (Exception e) {
                                    Log.w("BackgroundMessages", "系统通知投递失败，将按原序号补拉");
                                    service.synchronize();
                                    return;
                                }
                            }
                            // latestSequences advances even when no notification was shown (muted,
                            // own or already read), so the next frame in this conversation passes
                            // the one-step check. Example: 5 becomes 6.
                            Map last = policy.latestSequences;
                            Object id = recipient.element;
                            Long current2 = messageSeq.element;
                            currentPolicy = MessagePolicy.copy(policy, null, null, MapsKt.plus(last, new Pair(id, current2)), null, null, 55);
                            return;
                        }
                        // Reached when the gap is larger than one or the conversation has no read
                        // entry.
                        service.synchronize();
                    }
                    return;
                }
                int ordinal = message.h();
                switch (ordinal) {
                    case 10:
                        sender.element = message.g();
                        break;
                    case 18:
                        recipient.element = message.g();
                        break;
                    case 26:
                        sequence.element = message.g();
                        break;
                    // Fields 32 and 48 both write messageSeq, so whichever comes last wins.
                    case 32:
                    case 48: {
                        long consumed = message.f();
                        messageSeq.element = consumed;
                        break;
                    }
                    // Field 42 means different things by frame type: for 122 it is the action
                    // name, for other types it is originId, compared against sender.
                    case 42:
                        if (type == 122) {
                            action = message.g();
                        } else {
                            originId = message.g();
                        }
                        break;
                    // Fields 58, 82 and 90 are only kept for type 114. In other frames they go to
                    // message.i, and a false result rejects the frame.
                    case 58:
                        if (type == 114) {
                            contentBytes.element = message.d();
                        } else if (!message.i(ordinal)) {
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                        break;
                    case 82:
                        if (type == 114) {
                            conversation.element = message.g();
                        } else if (!message.i(ordinal)) {
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                        break;
                    case 90:
                        if (type == 114) {
                            frameTitle.element = message.g();
                        } else if (!message.i(ordinal)) {
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                        break;
                    default:
                        if (!message.i(ordinal)) {
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                }
            }
        }
    }

    /**
     * Runs block on the main looper and blocks the calling thread until it finishes. It must not
     * be called on the main thread: the task is queued behind the caller, so task.get() would wait
     * forever.
     */
    public static final void runOnMainThread(BackgroundMessages self, WebSocket ws, MessageSession session, F1.a_2 block) {
        try {
            FutureTask task = new FutureTask(new SessionCheckCall(self, ws, session, block));
            // post returns false when the looper is quitting. That turns into
            // IllegalStateException instead of an endless wait.
            if (!self.handler.post(task)) {
                throw new IllegalStateException("Check failed.");
            }
            try {
                // An exception thrown inside block arrives as ExecutionException. Its cause is
                // wrapped in IOException, and every throwable is then rethrown unchecked by
                // sneakyThrow.
                task.get();
            } catch (ExecutionException ex) {
                throw new IOException("后台通知处理失败", ex.getCause());
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Clears the same per-socket state as reset, but keeps retryAttempt so repeated failures keep
     * backing off. It does not touch the already closed socket's g member.
     */
    public final void onConnectionClosed(WebSocket ws, int code, String reason) {
        // Close events from a socket that was already replaced are ignored, so they cannot clear
        // state belonging to the new socket.
        if (connection == ws) {
            handler.removeCallbacks(syncRunnable);
            this.syncingConnection = null;
            this.resyncPending = false;
            handledIds.clear();
            this.pendingCount = 0;
            this.syncScheduled = false;
            this.waiting = false;
            connection = null;
            SessionTask timeout = this.timeoutTask;
            if (timeout != null) {
                handler.removeCallbacks(timeout);
            }
            this.timeoutTask = null;
            this.ready = false;
            // Code 4001, or reason "ip_restricted", clears the account's notifications and stops
            // the service. Only 4001 also invalidates the NativeSession.
            if (code == 4001 || reason.equals("ip_restricted")) {
                MessageSession ctrl = currentSession;
                if (ctrl != null) {
                    String accountId = ctrl.accountId;
                    if (code == 4001) {
                        NativeSession.revoke(accountId);
                    }
                    MessageNotifications notifications = MessageNotifications.instance;
                    NotificationManager manager = this.getNotificationManager();
                    G1.i.d("<get-notifications>(...)", manager);
                    notifications.cancelMatching(manager, accountId, ClearFilter.INSTANCE);
                }
                BackgroundMessages.Companion.stop(this);
            } else if (code != 4003 || !reason.equals("authentication_failed")) {
                long delay = nextBackoffDelay();
                schedulePoll(delay);
            } else {
                MessageSession ctrl = currentSession;
                if (ctrl != null) {
                    NativeSession.executor.execute(new SessionTask(3, this, ctrl));
                }
            }
        }
    }

    public final NotificationManager getNotificationManager() {
        return getSystemService(NotificationManager.class);
    }

    /**
     * The pending poll is always cancelled first. Calling this while a socket is open, disabled or
     * without a session only cancels it.
     */
    public final void schedulePoll(long delayMillis) {
        handler.removeCallbacks(pollRunnable);
        if (!disabled && currentSession != null && this.connection == null) {
            handler.postDelayed(pollRunnable, delayMillis);
        }
    }

    /**
     * Sets syncScheduled before posting, which keeps synchronize from starting another sync while
     * this one waits.
     */
    public final void scheduleSync(long delayMillis) {
        this.syncScheduled = true;
        long limit = 0x5265C00;
        // The delay is capped at 0x5265C00 ms; a requested 100,000,000 ms becomes 86,400,000.
        long adjusted = delayMillis > limit ? limit : delayMillis;
        handler.postDelayed(syncRunnable, adjusted);
    }

    /**
     * Starts a sync on the current socket or postpones it. With no socket, no session, a socket
     * that isn't ready, disabled set, a sync already scheduled, or waiting set, it returns without
     * doing anything.
     */
    public final void synchronize() {
        WebSocket socket = this.connection;
        if (socket != null) {
            MessageSession ctrl = currentSession;
            if (ctrl != null && ready && !disabled && !syncScheduled && !waiting) {
                MessagePolicy policy = currentPolicy;
                // A policy from another account is never used. A blank policy for the session's
                // account, built from empty sets and maps, takes its place.
                if (policy != null && !policy.accountId.equals(ctrl.accountId)) {
                    policy = null;
                }
                if (policy == null) {
                    Set unfinished = SetsKt.emptySet();
                    Map checked = MapsKt.emptyMap();
                    policy = new MessagePolicy(ctrl.accountId, unfinished, checked, checked, unfinished, checked);
                }
                // If a sync already runs on this socket, only the request is recorded.
                if (this.syncingConnection == socket) {
                    this.resyncPending = true;
                } else {
                    // While SessionRetryWindow still has time left for the account, the sync is
                    // postponed by exactly that wait.
                    long retryDelay = SessionRetryWindow.instance.remainingWait(ctrl.accountId);
                    if (retryDelay > 0) {
                        scheduleSync(retryDelay);
                    } else {
                        // The socket is recorded before the task is submitted, so frames that
                        // arrive before the task runs already count as mid-sync.
                        this.syncingConnection = socket;
                        this.resyncPending = false;
                        handledIds.clear();
                        handler.removeCallbacks(syncRunnable);
                        // Fails the sync once this socket is replaced, the session expires or a retry wait is pending.
                        executor.execute(new SyncTask(this, ctrl, policy, () -> {
                            try {
                                if (this.connection == socket && NativeSession.isSessionOwnedBy(ctrl.userId, ctrl.accountId)) {
                                    long remaining = SessionRetryWindow.instance.remainingWait(ctrl.accountId);
                                    if (remaining > 0) {
                                        throw new NativeSession.Rejected(429, "rate_limited", remaining);
                                    }
                                    return Unit.INSTANCE;
                                }
                                throw new IllegalStateException("Check failed.");
                            } catch (Throwable thrown) {
                                throw sneakyThrow(thrown);
                            }
                        }, socket));
                    }
                }
            }
        }
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Tear-down order matters: the callback is unregistered first so no reconnect can start, then
     * reset drops the socket. shutdownNow interrupts a running SyncTask, and the client's
     * dispatcher and pooled connections are released after that.
     */
    @Override
    public final void onDestroy() {
        if (this.callbackRegistered) {
            Object generic = this.getSystemService(ConnectivityManager.class);
            ConnectivityManager manager = (ConnectivityManager) generic;
            manager.unregisterNetworkCallback(this.networkCallback);
        }
        this.reset();
        this.executor.shutdownNow();
        ThreadPoolExecutor dispatcher = (ThreadPoolExecutor) this.client.dispatcher().executorService();
        dispatcher.shutdown();
        client.connectionPool().evictAll();

        // Static state is only cleared if no newer instance took over, so destroying an old
        // instance cannot wipe a newer service's session.
        if (activeService == this) {
            activeService = null;
            currentSession = null;
            currentPolicy = null;
        }
        super.onDestroy();
    }

    /**
     * Called after startForegroundService, so startForeground must happen right away. Every path
     * returns START_NOT_STICKY, which means the system does not recreate the service on its own
     * after it is killed.
     */
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        try {
            NotificationChannel channel;
            NotificationManager manager = this.getNotificationManager();
            // A silent channel with no sound and no vibration, so the ongoing notification never
            // alerts.
            channel = new NotificationChannel(CHANNEL_ID, "后台收消息", 2);
            channel.setSound(null, null);
            channel.enableVibration(false);
            manager.createNotificationChannel(channel);
            Intent open = new Intent(this, MainActivity.class);
            PendingIntent pending = PendingIntent.getActivity(this, 0, open, 67108864);
            Notification notification = NotificationIconsKt.createBuilder(this, CHANNEL_ID, false)
                    .setContentTitle("说呗后台收消息")
                    .setContentText("应用退到后台时保持消息连接")
                    .setContentIntent(pending)
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .build();
            startForeground(FOREGROUND_NOTIFICATION_ID, notification);
            // Registered once and delivered on handler, so onAvailable and onLost run on the main
            // looper like the rest of the state.
            if (!callbackRegistered) {
                ConnectivityManager manager2 = (ConnectivityManager) getSystemService(ConnectivityManager.class);
                manager2.registerDefaultNetworkCallback(networkCallback, handler);
                callbackRegistered = true;
            }
        } catch (RuntimeException error) {
            Log.w("BackgroundMessages", "后台收消息服务未能启动：" + error.getClass().getSimpleName());
            MessageSession ctrl = currentSession;
            retrySessionKey = ctrl != null ? ctrl.accountId : null;
            currentSession = null;
            activeService = null;
            reset();
            stopSelf(startId);
            return Service.START_NOT_STICKY;
        }
        retrySessionKey = null;
        // A start without a session, for example after Companion.stop cleared it, ends the service
        // at once.
        if (currentSession == null) {
            stopSelf();
            return Service.START_NOT_STICKY;
        }
        // The instance is marked live before polling, because the network callback and mergePolicy
        // only act on activeService.
        activeService = this;
        if (!disabled) {
            schedulePoll(0L);
        }
        return Service.START_NOT_STICKY;
    }

    public static final class Companion {
        /**
         * The session must pass NativeSession.isValid, or IllegalArgumentException is thrown.
         * Switching to another account resets the live service and drops a policy that doesn't
         * belong to the new account. If the service is already running or a session is already
         * set, only the session is replaced.
         */
        public static void start(Context context, MessageSession session) {
            G1.i.e("context", context);
            String userId = session.userId;
            String accountId = session.accountId;
            if (!NativeSession.isSessionOwnedBy(userId, accountId)) {
                throw new IllegalArgumentException("会话已失效");
            }
            MessageSession previous = currentSession;
            if (!G1.i.a(previous != null ? previous.accountId : null, accountId)) {
                MessagePolicy policy = currentPolicy;
                if (!G1.i.a(policy != null ? policy.accountId : null, accountId)) {
                    currentPolicy = null;
                }
                BackgroundMessages service = activeService;
                if (service != null) {
                    service.reset();
                }
            }
            // Fresh means no running service and no earlier session. Only a fresh start launches
            // the service.
            boolean fresh = activeService == null && currentSession == null;
            currentSession = session;
            // A fresh start while disabled is false is refused. The session is cleared again and
            // the account is kept in retrySessionKey before the exception is thrown.
            if (fresh && !disabled) {
                currentSession = null;
                retrySessionKey = accountId;
                throw new IllegalStateException("应用已进入后台，需在前台启动消息服务");
            }
            // If startForegroundService throws, the session is rolled back and the account is
            // remembered, so the caller can try again.
            if (fresh) {
                try {
                    context.startForegroundService(new Intent(context, BackgroundMessages.class));
                } catch (RuntimeException error) {
                    retrySessionKey = accountId;
                    currentSession = null;
                    throw error;
                }
            }
        }

        /**
         * Static state is cleared before reset and stopService. The onDestroy that follows then
         * sees a different activeService and does not clear anything twice.
         */
        public static void stop(Context context) {
            G1.i.e("context", context);
            currentSession = null;
            currentPolicy = null;
            BackgroundMessages service = activeService;
            activeService = null;
            if (service != null) {
                service.reset();
            }
            context.stopService(new Intent(context, BackgroundMessages.class));
        }

        /**
         * A pending retry is forgotten for this key even when another account's session is
         * running. The service only stops if the key matches the current session's account.
         */
        public static void stopForAccount(Context context, String key) {
            G1.i.e("context", context);
            if (G1.i.a(retrySessionKey, key)) {
                retrySessionKey = null;
            }

            MessageSession session = currentSession;
            if (G1.i.a(session != null ? session.accountId : null, key)) {
                BackgroundMessages.Companion.stop(context);
            }
        }

        /**
         * Replaces currentPolicy with an incoming snapshot merged against the previous policy of
         * the same account. Per key, read and latest sequences keep the larger value, so they
         * never go back. Example: previous read {a: 7}, incoming {a: 5, b: 2} gives {a: 7, b: 2}.
         * Keys found only in the previous maps are dropped.
         */
        public static void mergePolicy(MessagePolicy incoming, boolean cloneConversations) {
            Map byId = incoming.latestSequences;
            String createdAt = incoming.accountId;
            MessageSession ctrl = currentSession;
            // A policy for an account other than the running session's is ignored. With no
            // session, any account is accepted.
            if (ctrl != null) {
                if (!G1.i.a(ctrl.accountId, createdAt)) return;
            }

            MessagePolicy last = currentPolicy;
            if (last == null || !last.accountId.equals(createdAt)) {
                last = null;
            }

            Map empty = MapsKt.emptyMap();
            Map sessionMap = last != null ? last.readSequences : null;
            if (sessionMap == null) {
                sessionMap = empty;
            }

            Map cutoffMap = last != null ? last.latestSequences : null;
            if (cutoffMap == null) {
                cutoffMap = empty;
            }

            Map conversationMap = last != null ? last.conversations : null;
            if (conversationMap == null) {
                conversationMap = empty;
            }

            // When asked, the previous conversation entries are replaced by
            // NoticeConversation.copy results before the merge.
            if (cloneConversations) {
                Map clonedConversationMap = new LinkedHashMap(MapsKt.mapCapacity(conversationMap.size()));
                for (Map.Entry entry : (Set<Map.Entry>) conversationMap.entrySet()) {
                    clonedConversationMap.put(entry.getKey(),
                            NoticeConversation.copy((NoticeConversation) entry.getValue(), null, 3));
                }
                conversationMap = clonedConversationMap;
            }

            Map seenMap = incoming.readSequences;
            Map mergedSession = new LinkedHashMap(MapsKt.mapCapacity(seenMap.size()));
            for (Map.Entry entry : (Set<Map.Entry>) seenMap.entrySet()) {
                long value = ((Number) entry.getValue()).longValue();
                Long known = (Long) sessionMap.get((String) entry.getKey());
                mergedSession.put(entry.getKey(), Math.max(known != null ? known : 0L, value));
            }

            Map mergedCutoff = new LinkedHashMap(MapsKt.mapCapacity(byId.size()));
            for (Map.Entry entry : (Set<Map.Entry>) byId.entrySet()) {
                long value = ((Number) entry.getValue()).longValue();
                Long known = (Long) cutoffMap.get((String) entry.getKey());
                mergedCutoff.put(entry.getKey(), Math.max(known != null ? known : 0L, value));
            }

            // An incoming conversation keeps the previous cachedValue only if its cacheKey equals
            // the previous entry's. Otherwise the copy gets null in that position.
            Map registry = incoming.conversations;
            Map mergedRegistry = new LinkedHashMap(MapsKt.mapCapacity(registry.size()));
            for (Map.Entry entry : (Set<Map.Entry>) registry.entrySet()) {
                String key = (String) entry.getKey();
                NoticeConversation matching = (NoticeConversation) entry.getValue();
                String previousTitle = null;
                if (last != null) {
                    Map prior = last.conversations;
                    if (prior != null) {
                        NoticeConversation last2 = (NoticeConversation) prior.get(key);
                        if (last2 != null && G1.i.a(last2.historyStart, matching.historyStart)) {
                            previousTitle = last2.title;
                        }
                    }
                }
                mergedRegistry.put(entry.getKey(), NoticeConversation.copy(matching, previousTitle, 6));
            }

            // Incoming entries override previous ones with the same key, and previous-only entries
            // are carried over until the filter below runs.
            LinkedHashMap combined = new LinkedHashMap(conversationMap);
            combined.putAll(mergedRegistry);

            // Only conversations that have a latest sequence in the incoming policy and are not
            // muted are kept.
            LinkedHashMap filtered = new LinkedHashMap();
            for (Map.Entry entry : (Set<Map.Entry>) combined.entrySet()) {
                String key = (String) entry.getKey();
                if (byId.containsKey(key) && !incoming.mutedConversations.contains(key)) {
                    filtered.put(entry.getKey(), entry.getValue());
                }
            }

            currentPolicy = MessagePolicy.copy(incoming, null, mergedSession, mergedCutoff, null, filtered, 19);

            // If the previous policy had no read sequences, for example on the first policy for an
            // account, a sync starts on the live service.
            if (sessionMap.isEmpty() && !disabled) {
                BackgroundMessages service = activeService;
                if (service != null) {
                    service.synchronize();
                }
            }
        }
    }
}
