/*
 * Holds two unrelated jobs chosen by constructor and stores its fields as Object. Mode 0 runs a
 * catch-up sync for a message session over a given socket. It then asks the server which
 * attachment notifications still shown are live, and posts a StateRunnable to the owner's handler
 * with any error. Mode 1 finishes a scheduled transfer job: under the Jobs lock it clears the
 * run's cancel action and cancels the pending future, then calls Jobs.runTransfer.
 */
package app.jalvonia.android.dev;

import android.app.NotificationManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;

import org.json.JSONArray;
import org.json.JSONObject;

import okhttp3.WebSocket;

import kotlin.Result;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

public final class SyncTask implements Runnable {
    public final int mode;
    public final Object owner;
    public final Object session;
    public final Object policy;
    public final Object callback;
    public final Object socket;

    /**
     * Mode 0 keeps each argument in the field of the same name.
     */
    public SyncTask(BackgroundMessages owner, MessageSession session, MessagePolicy policy, F1.a_2 callback,
            WebSocket socket) {
        mode = 0;
        this.owner = owner;
        this.session = session;
        this.policy = policy;
        this.callback = callback;
        this.socket = socket;
    }

    /**
     * Mode 1 reuses the fields: owner holds the run, session holds the future, policy holds the
     * transfers, callback holds the job JSON and socket holds the session id.
     */
    public SyncTask(Jobs.Run run, ScheduledFuture future, AttachmentTransfers transfers, JSONObject job,
            String sessionId) {
        mode = 1;
        Jobs instance = Jobs.instance;
        owner = run;
        this.session = future;
        this.policy = transfers;
        this.callback = job;
        this.socket = sessionId;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0 -> {
                BackgroundMessages owner = (BackgroundMessages) this.owner;
                MessageSession session = (MessageSession) this.session;
                MessagePolicy policy = (MessagePolicy) this.policy;
                F1.a_2 callback = (F1.a_2) this.callback;
                WebSocket socket = (WebSocket) this.socket;
                BackgroundMessages messages = BackgroundMessages.activeService;
                G1.i.e("$current", session);
                String sessionId = session.session;
                G1.i.e("$ws", socket);
                Object outcome;
                // Each stage catches its own throwable and breaks out of the failed block, which
                // stores it in outcome as a Result.Failure. The normal path leaves through break
                // computed with Unit.INSTANCE.
                computed: {
                    Throwable e;
                    failed: {
                        IncomingHandler onMessage;
                        String user;
                        try {
                            user = session.user;
                            onMessage = new IncomingHandler(owner, session, policy, owner, socket);
                        } catch (Throwable thrown) {
                            e = thrown;
                            break failed;
                        }
                        RetainedHandler onUpdate;
                        NoticeConvHandler onRemove;
                        try {
                            onUpdate = new RetainedHandler(socket, owner, owner, session);
                            onRemove = new NoticeConvHandler(socket, owner, owner, session);
                        } catch (Throwable thrown) {
                            e = thrown;
                            break failed;
                        }
                        try {
                            // catchUp gets the three handlers built above; if it throws, the
                            // attachment check below is skipped entirely.
                            MessageCatchupKt.catchUp(sessionId, user, policy, callback, onMessage, onUpdate, onRemove);
                            MessageNotifications notifications = MessageNotifications.INSTANCE;
                            NotificationManager manager = owner.getNotificationManager();
                            G1.i.d("<get-notifications>(...)", manager);
                            // Ask the server which shown attachment messages are still live
                            for (Map.Entry entry : (Set<Map.Entry>) MessageNotifications.groupTagsByConversation(manager, sessionId).entrySet()) {
                                String key = (String) entry.getKey();
                                // Each chunk of at most 100 ids is sent as one POST for this
                                // conversation.
                                ArrayList batches = new ArrayList(CollectionsKt.chunked((List) entry.getValue(), 100));
                                int size = batches.size();
                                int index = 0;
                                while (index < size) {
                                    Object batch = batches.get(index);
                                    index++;
                                    List ids = (List) batch;
                                    JSONArray jsonArray = SessionApiKt.sessionRequest(sessionId,
                                            "/conversations/" + key + "/attachment-updates", "POST",
                                            new JSONObject().put("ids", new JSONArray(ids)), callback)
                                            .getJSONArray("messages");
                                    // The response's messages array is copied into a list of
                                    // JSONObject by index, from 0 to its length.
                                    IntRange range = RangesKt.until(0, jsonArray.length());
                                    ArrayList updated = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(range, 10));
                                    Iterator iterator = range.iterator();
                                    while (iterator.hasNext()) {
                                        updated.add(jsonArray.getJSONObject(((IntIterator) iterator).nextInt()));
                                    }
                                    ArrayList active = new ArrayList<>();
                                    int updatedCount = updated.size();
                                    int updatedIndex = 0;
                                    while (updatedIndex < updatedCount) {
                                        Object message = updated.get(updatedIndex);
                                        updatedIndex++;
                                        // isNull is true both when recalledAt is JSON null and
                                        // when it is absent, so only unrecalled messages count as
                                        // live.
                                        if (((JSONObject) message).isNull("recalledAt")) {
                                            active.add(message);
                                        }
                                    }
                                    ArrayList activeIds = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(active, 10));
                                    int activeCount = active.size();
                                    int activeIndex = 0;
                                    while (activeIndex < activeCount) {
                                        Object message = active.get(activeIndex);
                                        activeIndex++;
                                        activeIds.add(((JSONObject) message).getString("id"));
                                    }
                                    Collection collection = CollectionsKt.toSet(activeIds);
                                    Set requested = CollectionsKt.toSet(ids);
                                    Set missing;
                                    // missing holds the requested ids that did not come back as
                                    // live. Example: ids [a, b, c] come back as a live and b
                                    // recalled, with c absent, giving missing {b, c}. If nothing
                                    // is live, every requested id is missing.
                                    if (collection.isEmpty()) {
                                        missing = CollectionsKt.toSet(requested);
                                    } else {
                                        LinkedHashSet difference = new LinkedHashSet<>();
                                        for (Object id : requested) {
                                            if (!collection.contains(id)) {
                                                difference.add(id);
                                            }
                                        }
                                        missing = difference;
                                    }
                                    if (!missing.isEmpty()) {
                                        // Main-thread work is posted only for batches that have
                                        // missing ids, with the conversation key and those ids.
                                        BackgroundMessages.runOnMainThread(owner, socket, session,
                                                new RemoveHandler(owner, session, key, missing));
                                    }
                                }
                            }
                            outcome = Unit.INSTANCE;
                            break computed;
                        } catch (Throwable thrown) {
                            e = thrown;
                        }
                    }
                    outcome = new Result.Failure(e);
                }
                Throwable e = q0.v_2.a(outcome);
                // An HTTP error stores its retryAfter for this session id, and the connect path
                // reads it through remainingWait before trying again.
                if (e instanceof TransferProtocol.Http) {
                    SessionRetryWindow.instance.recordRetryAfter(sessionId, ((TransferProtocol.Http) e).retryAfter);
                }
                // The state runnable is posted for every outcome, carrying the value taken from
                // outcome, so the follow-up always runs on the handler's thread.
                owner.handler.post(new StateRunnable(owner, socket, session, e, 0));
            }
            default -> {
                Jobs instance = Jobs.instance;
                Jobs.Run run = (Jobs.Run) this.owner;
                Future future = (ScheduledFuture) this.session;
                AttachmentTransfers transfers = (AttachmentTransfers) this.policy;
                JSONObject job = (JSONObject) this.callback;
                String sessionId = (String) this.socket;
                G1.i.e("$job", job);
                // cancelAction is cleared and the future is cancelled under the Jobs instance
                // lock. cancel(false) never interrupts a running thread, so the current run goes
                // on even if it is that future's task.
                synchronized (instance) {
                    run.cancelAction = null;
                    if (future != null) {
                        future.cancel(false);
                    }
                }
                // The transfer runs outside the lock, so other Jobs work can take the lock while
                // it is in progress.
                Jobs.runTransfer(transfers, job, run, sessionId, null);
            }
        }
    }

}
