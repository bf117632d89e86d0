/*
 * Service that drives the attachment transfer runs held in Jobs.runs, each keyed by the id extra
 * of a start intent. A cancel intent passes the job to Jobs.cancelJob only while the owner and sid
 * still own the session. Any other intent claims the matching run for this service, moves the
 * service to the foreground and queues the transfer. On destruction or timeout, each owned run's
 * onCancel is invoked, and the service stops itself once no runs remain.
 */
package app.jalvonia.android.dev;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

public final class AttachmentTransfers extends Service {
    /**
     * Set by cancelAllRuns, so repeated onDestroy or onTimeout calls cancel only once; volatile so
     * that other threads see the change.
     */
    public volatile boolean stopping;
    /**
     * Lets ensureForeground create the channel and start the foreground notification once per
     * service instance.
     */
    public boolean foregroundStarted;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        cancelAllRuns();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent without an id, including a null intent, has nothing to act on.
        String stringExtra = intent != null ? intent.getStringExtra("id") : null;
        if (stringExtra == null) {
            stopSelfResult(startId);
            // 2 is START_NOT_STICKY: the system will not recreate the service after killing it.
            return 2;
        } else if (G1.i.a(intent.getAction(), "cancel")) {
            Object result;
            // Any Throwable from the cancel becomes a Result.Failure, logged as a warning instead
            // of escaping onStartCommand.
            try {
                Jobs jobs = Jobs.INSTANCE;
                String owner = intent.getStringExtra("owner");
                String sid = intent.getStringExtra("sid");
                if (owner != null && sid != null && NativeSession.isSessionOwnedBy(owner, sid)) {
                    jobs.cancelJob(this, owner, sid, stringExtra);
                }
                result = Unit.INSTANCE;
            } catch (Throwable e) {
                result = new Result.Failure(e);
            }
            Throwable th = q0.v_2.a(result);
            if (th != null) {
                Log.w("AttachmentTransfers", "取消未能落盘", th);
            }
            return 2;
        } else {
            Jobs.Run run;
            // Holding the Jobs lock makes the lookup, the service check and the claim of
            // run.service one step with respect to other start commands.
            synchronized (Jobs.INSTANCE) {
                ConcurrentHashMap runs = Jobs.runs;
                run = (Jobs.Run) runs.get(stringExtra);
                if (run == null) {
                    // An unknown id with no other runs left means there is no work, so the service
                    // stops for this startId.
                    if (runs.isEmpty()) {
                        stopSelfResult(startId);
                    }
                    return 2;
                }
                // A run already bound to a service is already in progress, so a repeated start is
                // ignored.
                if (run.service != null) {
                    return 2;
                }
                try {
                    ensureForeground();
                    // A run cancelled before this point still gets the foreground notification,
                    // but no progress notification.
                    if (!run.cancelled.get()) {
                        Jobs.showProgressNotification(this, stringExtra, run, null);
                    }
                } catch (RuntimeException e) {
                    String str = run.cancelled.get() ? "取消清理尚未完成，请回到应用重试取消" : "无法启动传输通知，请检查系统设置后在聊天中重试";
                    Log.w("AttachmentTransfers", "启动传输通知失败：".concat(e.getClass().getSimpleName()));
                    try {
                        Jobs jobs = Jobs.INSTANCE;
                        JSONObject failed = run.job.put("state", "failed").put("error", str);
                        jobs.saveJob(this, failed);
                    } catch (Exception e2) {
                        Log.w("AttachmentTransfers", "未保存启动失败状态：".concat(e2.getClass().getSimpleName()));
                    }
                    ConcurrentHashMap remaining = Jobs.runs;
                    // The two-argument remove drops the entry only if it still maps to this run,
                    // so a newer run under the same id survives.
                    remaining.remove(stringExtra, run);
                    Jobs.byteCounts.remove(stringExtra);
                    Jobs.cancelNotification(this, stringExtra);
                    if (remaining.isEmpty()) {
                        stopSelfResult(startId);
                    }
                    Function2 remove = (Function2) Jobs.pendingCallbacks.remove(stringExtra);
                    if (remove != null) {
                        remove.invoke(null, str);
                    }
                    return 2;
                }
                run.service = this;
            }
            JSONObject job = run.job;
            // A job that has pendingBody but an empty placeholderMessageId goes to a
            // BackgroundTask on the scheduler instead of being queued directly.
            if (job.has("pendingBody")) {
                String optString = job.optString("placeholderMessageId");
                if (optString.length() == 0) {
                    Jobs.scheduler.execute(new StateRunnable(this, run, stringExtra, job));
                    return 2;
                }
            }
            Jobs.queueTransfer(this, run, stringExtra, job);
            return 2;
        }
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        cancelAllRuns();
        stopSelf();
    }

    /**
     * Under the Jobs lock, collects only the runs bound to this service and then calls each
     * non-null onCancel, leaving runs owned by another service alone.
     */
    public final void cancelAllRuns() {
        if (stopping) {
            return;
        }
        stopping = true;
        synchronized (Jobs.INSTANCE) {
            Iterable iterable = Jobs.runs.values();
            ArrayList owned = new ArrayList<>();
            for (Object element : iterable) {
                if (((Jobs.Run) element).service == this) {
                    owned.add(element);
                }
            }
            int size = owned.size();
            int index = 0;
            while (index < size) {
                Object element = owned.get(index);
                index++;
                Lambda onCancel = ((Jobs.Run) element).cancelAction;
                if (onCancel != null) {
                    ((F1.a_2) onCancel).a();
                }
            }
        }
    }

    /**
     * Creates the attachment-transfers channel with importance 2 (IMPORTANCE_LOW, no sound) and
     * starts the foreground with notification id 18. The flag is set only after startForeground
     * returns, so a failure lets a later call retry.
     */
    public final void ensureForeground() {
        if (foregroundStarted) {
            return;
        }
        getSystemService(NotificationManager.class)
                .createNotificationChannel(new NotificationChannel("attachment-transfers", "附件传输", 2));
        startForeground(18, NotificationIconsKt.createBuilder(this, "attachment-transfers", true).setContentTitle("附件传输中").setOnlyAlertOnce(true).build());
        this.foregroundStarted = true;
    }
}
