/*
 * Runs attachment upload and download jobs. handleCommand and startReady check each request, store
 * the job record through TransferVault, register a Run in runs and start the AttachmentTransfers
 * foreground service. execute first creates a message placeholder, retrying it on the scheduler.
 * queueTransfer then hands the work to transferPool, and runTransfer drives the transfer, its
 * retries and the final done, paused or failed record. Pause and cancel set flags on the Run and
 * fire its cancelAction, and checkActive turns those flags into exceptions inside the worker. The
 * shared maps are guarded by the Jobs instance lock, which the synchronized methods also take.
 */
package app.jalvonia.android.dev;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import app.tauri.plugin.JSObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;
import kotlin.random.Random;
import kotlin.text.StringsKt;

public final class Jobs {
  /**
   * Single monitor for the whole file: the synchronized instance methods and the synchronized
   * (instance) blocks in the static methods all lock this object. Command handling, record saves
   * and the cancel checks made by workers therefore never interleave.
   */
  public static final Jobs instance = new Jobs();
  public static final Jobs INSTANCE = instance;
  /**
   * Cleanup leases for staged jobs, keyed by job id. A discard-stage carrying a token removes a
   * job only when it presents an equal lease. This map is not thread-safe and is only touched
   * inside synchronized methods.
   */
  public static final LinkedHashMap stageLeases = new LinkedHashMap<>();
  /**
   * Run per job id. Presence here means the job is being processed or cleaned up. list uses
   * absence to spot interrupted jobs, and forget, forget-unreadable and reselectSource use
   * presence to refuse busy ones.
   */
  public static final ConcurrentHashMap runs = new ConcurrentHashMap<>();
  /**
   * Latest byte count per job id. list and pause prefer it over the stored bytes field. finishRun
   * and deleteJob clear it.
   */
  public static final ConcurrentHashMap byteCounts = new ConcurrentHashMap<>();
  /**
   * Per-owner cache mapping job id to its toPublicJson projection. loadJobs fills it lazily, and
   * saveJob and deleteJob keep it current. Its insertion order is the order list returns.
   */
  public static final LinkedHashMap jobsByOwner = new LinkedHashMap<>();
  /**
   * At most two transfers run at once; further SyncTask instances wait in the unbounded queue.
   */
  public static final ThreadPoolExecutor transferPool = new ThreadPoolExecutor(2, 2, 0L, TimeUnit.SECONDS, new LinkedBlockingQueue());
  /**
   * Runs the delayed placeholder retries and the placeholder keep-alive task.
   */
  public static final ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(2);
  public static final ConcurrentHashMap pendingCallbacks = new ConcurrentHashMap<>();
  public static final ExecutorService serialExecutor = Executors.newSingleThreadExecutor();
  public static final LinkedHashSet pendingIds = new LinkedHashSet<>();

  static {
    ScheduledThreadPoolExecutor executor = scheduler;
    // Cancelled retry and keep-alive futures are dropped from the queue at once instead of staying
    // queued until their delay expires.
    executor.setRemoveOnCancelPolicy(true);
  }

  /**
   * Removes the progress notification that showProgress posted under the same tag and id. Failures
   * are only logged, so finishRun still completes.
   */
  public static void cancelNotification(AttachmentTransfers transfers, String id) {
    try {
      transfers.getSystemService(NotificationManager.class).cancel(id, 19);
    } catch (RuntimeException e) {
      Log.w("AttachmentTransfers", "无法清除任务通知：" + e.getClass().getSimpleName());
    }
  }

  /**
   * Fetches the full stored record, which unlike the cached projection still holds fields such as
   * files, message and outputUri. With defaults 16, the bit test in queryVault gives 16 & 8 = 0,
   * so the id is kept.
   */
  public static final JSONObject loadJob(Activity activity, String owner, String id) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
    return queryVault(activity, "get", owner, id, 16).getJSONObject(0);
  }

  // Evicts one finished job when the per-owner limit is reached.
  public static final void ensureCapacity(Map jobs, Activity activity, String owner) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
    // jobs is the cached map that deleteJob edits, so a successful eviction lowers jobs.size()
    // before the second check. Only a done job with no entry in runs qualifies, and at most one is
    // removed. Example: with 100 entries and none done, nothing is evicted and the second check
    // throws.
    if (jobs.size() >= 100) {
      String doneId = null;
      for (Object value : jobs.entrySet()) {
        Map.Entry entry = (Map.Entry) value;
        String key = (String) entry.getKey();
        if (G1.i.a(((JSONObject) entry.getValue()).optString("state"), "done") && !runs.containsKey(key)) {
          doneId = key;
          break;
        }
      }

      if (doneId != null) {
        deleteJob(activity, owner, doneId);
      }
    }

    if (jobs.size() >= 100) {
      throw new IllegalArgumentException("未完成的附件任务过多，请先完成或取消已有任务");
    }
  }

  /**
   * Turns the Run flags into control flow for worker code. Cancellation, a stopping service or a
   * session no longer owned by run.owner throws CancellationException. The pause flag is checked
   * only after those, so a cancel wins over a pause. PauseRequested is a checked exception, so it
   * leaves through sneakyThrow.
   */
  public static final void checkActive(Run run, AttachmentTransfers transfers) {
    try {
      if (!run.cancelled.get() && !transfers.stopping) {
        if (NativeSession.isSessionOwnedBy(run.owner, run.sessionId)) {
          if (run.pauseRequested.get()) {
            throw new PauseRequested();
          }
          return;
        }
      }
      throw new CancellationException();
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * First phase of a job: create the placeholder, then queue the transfer. attempt counts
   * placeholder tries only and is passed to retryDelay to size the wait.
   */
  public static final void execute(AttachmentTransfers transfers, JSONObject job, Run run, String id, int attempt) {
    Jobs lock = instance;
    try {
      synchronized (lock) {
        // Runs under the same lock as cancelJob. A cancel that came first makes checkActive throw.
        // A cancel that comes later sees transferring set and leaves the pending callback for this
        // path to answer.
        run.cancelAction = null;
        checkActive(run, transfers);
        run.transferring = true;
      }
      JSONObject placed;
      try {
        placed = new TransferProtocol(transfers, job, run.sessionId,
            new Jobs$execute$place$message$1(run, transfers),
            new Jobs$execute$place$message$2(transfers, job), Jobs$execute$place$message$3.INSTANCE).createPlaceholder();
      } finally {
        // transferring is reset whether or not placement succeeded, so a cancel arriving after
        // this point answers the callback itself.
        synchronized (lock) {
          run.transferring = false;
        }
      }
      // startReady parks a callback here for placeholder jobs. Removing it before answering
      // ensures only one path delivers the placed message.
      Function2 callback = (Function2) pendingCallbacks.remove(id);
      if (callback != null) {
        callback.invoke(placed, null);
      }
      queueTransfer(transfers, run, id, job);
    } catch (Exception e) {
      try {
        synchronized (lock) {
          // The flags are checked again first, so a cancel or pause throws here and goes to
          // runTransfer instead of being retried.
          checkActive(run, transfers);
          // retryDelay rethrows e when the failure is not worth retrying or the attempt limit is
          // reached. That exception is then caught below as e1 as well.
          long delay = retryDelay(e, attempt);
          AtomicBoolean started = new AtomicBoolean();
          JobRetryTask retry = new JobRetryTask(started, attempt, transfers, job, run, id);
          // The retry runs later on the scheduler. The cancel hook wraps its future and the
          // RetryPlacement, so pause or cancel can stop it before it fires.
          ScheduledFuture future = scheduler.schedule(retry, delay, TimeUnit.MILLISECONDS);
          run.cancelAction = new Jobs$execute$place$2$1(future, retry);
        }
      } catch (Exception e1) {
        // runTransfer rethrows the given failure at once, so it only records the paused or failed
        // state, answers any pending callback and ends the run.
        runTransfer(transfers, job, run, id, e1);
      }
    }
  }

  /**
   * Second phase: submits a SyncTask to transferPool and installs its cancel hook, all under the
   * instance lock.
   */
  public static final void queueTransfer(AttachmentTransfers transfers, Run run, String id, JSONObject job) {
    try {
      synchronized (instance) {
        String conversationId = job.getString("conversationId");
        String placeholderMessageId = job.optString("placeholderMessageId");
        // Keeps the message placeholder alive while the transfer runs.
        ScheduledFuture keepAlive = placeholderMessageId.length() == 0 ? null
            : scheduler.scheduleWithFixedDelay(new StateRunnable(run, conversationId, id, transfers, 2), 60L, 60L, TimeUnit.SECONDS);
        // keepAlive is null when the job has no placeholderMessageId. Otherwise it repeats every
        // 60 seconds, first after 60, and is handed to the task.
        SyncTask task = new SyncTask(run, keepAlive, transfers, job, id);
        transferPool.execute(task);
        run.cancelAction = new Jobs$execute$queueTransfer$1$1(task);
        // The flags may have changed while cancelAction was still null, since execute cleared it.
        // The new hook is therefore fired at once, so a pause or cancel that already happened is
        // not lost.
        if (run.cancelled.get() || run.pauseRequested.get() || !NativeSession.isSessionOwnedBy(run.owner, run.sessionId) || transfers.stopping) {
          Lambda cancelAction = run.cancelAction;
          if (cancelAction != null) {
            ((F1.a_2) cancelAction).a();
          }
        }
      }
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * Final phase. It is also called with failure set when placement gave up; that failure is
   * rethrown at once so it takes the normal error path. Every path ends in the finally block,
   * which answers any pending callback and then either finishes the run or performs cancel
   * cleanup.
   */
  public static final void runTransfer(AttachmentTransfers transfers, JSONObject job, Run run, String id, Exception failure) {
    try {
      Jobs lock = instance;
      Jobs$execute$transfer$active$1 active = new Jobs$execute$transfer$active$1(run, transfers);
      Ref.LongRef startedAt = new Ref.LongRef();
      // startedAt and active feed the ensure callback. The loop calls ensure.a() before each step
      // and between sleeps, and anything it throws leaves through the catch blocks below.
      startedAt.element = SystemClock.elapsedRealtime();
      Jobs$execute$transfer$ensure$1 ensure = new Jobs$execute$transfer$ensure$1(active, startedAt, job, run, id);
      try {
        if (failure != null) {
          throw failure;
        }
        Ref.LongRef lastBytes = new Ref.LongRef();
        Ref.LongRef lastReportAt = new Ref.LongRef();
        TransferProtocol protocol = new TransferProtocol(transfers, job, run.sessionId, ensure,
            new Jobs$execute$transfer$engine$1(transfers, job),
            new Jobs$execute$transfer$engine$2(ensure, id, job, lastBytes, lastReportAt, transfers, run));
        ensure.a();
        // A placeholder job first reports with false, best effort. A failure of that report does
        // not stop the transfer.
        boolean placeholder = job.optBoolean("placeholder");
        if (placeholder) {
          try {
            TransferProtocol.reportAttachmentFailure(protocol, false);
          } catch (Throwable ignored) {
            // best effort
          }
        }

        // Up to six tries, attempt 0 to 5. retryDelay throws on attempt 5 or on a failure not
        // worth retrying, and that exit goes through the outer catch. The retry count is saved
        // before each wait. Example: after the first failure retry becomes 1 with a 500 ms base
        // wait; after the third failure it becomes 3 with 2000 ms.
        int attempt = 0;
        while (attempt < 6) {
          ensure.a();
          try {
            if (job.getBoolean("upload")) {
              protocol.upload();
            } else {
              // Downloads need cachedSize, which the Run constructor fills only for download runs
              // that start uncancelled.
              Number cachedSize = run.cachedSize;
              if (cachedSize == null) {
                throw new IllegalStateException("Required value was null.");
              }
              TransferProtocol.download(protocol, null, cachedSize.longValue(), null, 5);
            }
            break;
          } catch (Exception e) {
            ensure.a();
            long delay = retryDelay(e, attempt);
            attempt++;
            job.put("retry", attempt);
            instance.saveJob(transfers, job);
            long deadline = SystemClock.elapsedRealtime() + delay;
            // Sleeps in short steps so that pause and cancel are noticed quickly.
            while (true) {
              ensure.a();
              long remaining = deadline - SystemClock.elapsedRealtime();
              if (remaining <= 0L) {
                break;
              }
              // Each step sleeps at most 250 ms. Example: a 2000 ms delay becomes eight steps,
              // each followed by ensure.a().
              Thread.sleep(Math.min(250L, remaining));
            }
          }
        }

        // Checking under the lock means a cancel that arrived after the last ensure call still
        // prevents the done record from being written.
        synchronized (lock) {
          if (run.cancelled.get()) {
            throw new CancellationException();
          }
          // The done record is a copy without key, files, message, images and pendingBody, so the
          // stored finished job drops those fields. The live job object keeps its running state.
          JSONObject done = new JSONObject(job.toString()).put("state", "done");
          for (String key : (List<String>) CollectionsKt.listOf(new String[]{"key", "files", "message", "images", "pendingBody"})) {
            done.remove(key);
          }
          G1.i.b(done);
          instance.saveJob(transfers, done);
        }

        boolean deleted;
        try {
          // Removing the working directory is best effort. A false or thrown result only logs a
          // warning, and the job stays done.
          deleted = FilesKt.deleteRecursively(protocol.workDir);
        } catch (Throwable t) {
          deleted = false;
        }
        if (!deleted) {
          Log.w("AttachmentTransfers", "已完成任务的临时文件未全部清除");
        }
      } catch (PauseRequested paused) {
        // A pause unwinds to here. The state becomes paused and error is cleared, and saveJob
        // keeps it paused.
        job.put("state", "paused").remove("error");
        instance.saveJob(transfers, job);
      } catch (Exception e) {
        // A cancelled run skips the failure report. Otherwise the failure is reported with true,
        // best effort.
        if (!run.cancelled.get()) {
          try {
            TransferProtocol.reportAttachmentFailure(new TransferProtocol(transfers, job, run.sessionId, active,
                Jobs$execute$transfer$4$1.INSTANCE, Jobs$execute$transfer$4$2.INSTANCE), true);
          } catch (Throwable ignored) {
            // best effort
          }
        }
        if (e instanceof NeedsSource) {
          // reselectSource later requires needsSource to equal the localId of the file being
          // picked again.
          job.put("needsSource", ((NeedsSource) e).fileId);
        }
        // restartRequired blocks resume, because handleCommand only resumes jobs without it. It is
        // set for NeedsSource, IllegalArgumentException, an Http error whose retryable field is
        // not set, or any failure of a cancelled run.
        boolean permanent = e instanceof NeedsSource
            || e instanceof TransferProtocol.Http && !((TransferProtocol.Http) e).retryable
            || e instanceof IllegalArgumentException;
        boolean restartRequired = permanent || run.cancelled.get();
        JSONObject failed = job.put("restartRequired", restartRequired).put("state", "failed");
        String message;
        // Message order: a CancellationException gets a fixed pause text. An Http error uses its
        // hint, then its server message, then a fixed text for the permanent case or the exception
        // message. Any IOException gets a connectivity or storage hint. Anything else uses its
        // message or a generic text.
        if (e instanceof CancellationException) {
          message = "任务已暂停，请确认后继续";
        } else if (e instanceof TransferProtocol.Http) {
          message = ((TransferProtocol.Http) e).hint;
          if (message == null) {
            message = ((TransferProtocol.Http) e).serverMessage;
            if (message == null) {
              if (permanent) {
                message = "附件已过期或无权访问，请重新发送";
              } else {
                message = e.getMessage();
              }
            }
          }
        } else if (e instanceof IOException) {
          message = "网络或存储不可用，请检查连接和剩余空间";
        } else {
          message = e.getMessage();
          if (message == null) {
            message = "传输失败";
          }
        }
        failed.put("error", message);
        // A failed save is swallowed so that runTransfer still returns normally after recording a
        // failure.
        try {
          instance.saveJob(transfers, job);
        } catch (Throwable ignored) {
          // best effort
        }
      } finally {
        // A callback still here means the placeholder was never delivered. A paused job answers
        // with no error; otherwise the saved error, or a fixed fallback, is sent.
        Function2 callback = (Function2) pendingCallbacks.remove(id);
        if (callback != null) {
          callback.invoke(null, G1.i.a(job.optString("state"), "paused") ? null
              : job.optString("error", "附件未能占位，请在附件传输中重试"));
        }
        boolean cancelPending;
        // This check and finishRun share the lock with cancelJob. A cancel either lands before
        // this check and triggers cleanup below, or comes after the run is gone and starts its own
        // cleanup-only run.
        synchronized (lock) {
          if (run.cancelled.get()) {
            cancelPending = true;
          } else {
            finishRun(id, run, transfers);
            cancelPending = false;
          }
        }
        if (cancelPending) {
          // The pending-cancel failure is saved first, so if cleanup cannot finish the record
          // still says cancellation must be retried.
          job.put("restartRequired", true).put("state", "failed").put("error", "取消尚未完成，请联网后重试取消");
          boolean cleaned;
          try {
            instance.saveJob(transfers, job);
            // Uploads clean up their pending files and downloads discard their partial output. If
            // either step throws, cleaned stays false and the record is kept.
            if (job.getBoolean("upload")) {
              new TransferProtocol(transfers, job, run.sessionId, new Jobs$execute$transfer$cleaned$1$1(run),
                  Jobs$execute$transfer$cleaned$1$2.INSTANCE, Jobs$execute$transfer$cleaned$1$3.INSTANCE).cleanupPendingFiles();
            } else {
              PendingDownload.discard(transfers, job);
            }
            cleaned = true;
          } catch (Throwable t) {
            cleaned = false;
          }
          // The job record is deleted only after cleanup succeeded. finishRun runs in every case,
          // including when the delete throws, so the run does not stay in runs.
          synchronized (lock) {
            if (cleaned) {
              try {
                deleteJob(transfers, run.owner, id);
              } catch (Throwable t) {
                finishRun(id, run, transfers);
                throw t;
              }
            }
            finishRun(id, run, transfers);
          }
        }
      }
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * The two-argument remove deletes the entry only while the map still holds an equal Run, so a
   * different run later registered under the same id is kept. The service stops itself once no
   * runs remain.
   */
  public static final void finishRun(String id, Run run, AttachmentTransfers transfers) {
    ConcurrentHashMap active = runs;
    active.remove(id, run);
    byteCounts.remove(id);
    cancelNotification(transfers, id);
    if (active.isEmpty()) {
      transfers.stopSelf();
    }
  }

  /**
   * Removes a job everywhere: the vault record (the id is kept, since 16 & 8 = 0), the cached
   * projection, the live byte count and the staged source file. If the vault call throws, the
   * cache and the file are left untouched.
   */
  public static void deleteJob(ContextWrapper context, String owner, String id) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
    queryVault(context, "delete", owner, id, 16);
    Map jobs = (Map) jobsByOwner.get(owner);
    if (jobs != null) {
      jobs.remove(id);
    }
    byteCounts.remove(id);
    FilesKt.deleteRecursively(TransferProtocol.Companion.stagedFile(context, owner, id));
  }

  /**
   * Posts or updates the ongoing notification for one job, tagged by id. A null percent shows an
   * indeterminate bar with a preparing text; otherwise, for example, 42 shows 42%. All jobs share
   * request code 0, and intents that differ only in extras map to the same PendingIntent. The
   * per-job data URI keeps each cancel action separate.
   */
  public static void showProgressNotification(Service service, String id, Run run, Integer percent) {
    try {
      JSONObject job = run.job;
      Intent cancel = new Intent(service, AttachmentTransfers.class).setAction("cancel")
          .setData(Uri.parse("jalvonia-transfer:".concat(id))).putExtra("id", id).putExtra("owner", run.owner)
          .putExtra("sid", run.sessionId);
      Notification notification = NotificationIconsKt.createBuilder(service, "attachment-transfers", true)
          .setContentTitle(job.getBoolean("upload") ? "上传附件" : "下载附件")
          .setContentText(percent == null ? "正在准备" : percent + "%")
          .setProgress(100, percent != null ? percent.intValue() : 0, percent == null).setOnlyAlertOnce(true)
          .setOngoing(true)
          .addAction(android.R.drawable.ic_delete, "取消",
              PendingIntent.getService(service, 0, cancel, 201326592)).build();
      service.getSystemService(NotificationManager.class).notify(id, 19, notification);
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * Loads an owner's jobs once, keyed by id in vault order, and serves later calls from the cache.
   * The list query uses defaults 24; 24 & 8 = 8, so the id sent is replaced by an empty string.
   */
  public static Map loadJobs(Context context, String owner) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
    LinkedHashMap cache = jobsByOwner;
    Object jobs = cache.get(owner);
    if (jobs == null) {
      JSONArray records = queryVault(context, "list", owner, null, 24);
      Map loaded = new LinkedHashMap<>();
      for (int index = 0; index < records.length(); index++) {
        JSONObject record = records.getJSONObject(index);
        loaded.put(record.getString("id"), toPublicJson(record));
      }
      jobs = loaded;
      cache.put(owner, jobs);
    }
    return (Map) jobs;
  }

  /**
   * Checks a source re-pick. The session must still be this owner's, no run may hold the job, and
   * the stored job must be failed with needsSource equal to localId. Exactly one file entry may
   * carry that localId: none throws NoSuchElementException, two throw IllegalArgumentException.
   * The full record and the matched file are returned together.
   */
  public static final Pair reselectSource(String owner, String sid, String id, MainActivity activity, String localId) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
    G1.i.b(sid);
    if (!NativeSession.isSessionOwnedBy(owner, sid) || runs.containsKey(id)) {
      throw new IllegalArgumentException("任务或登录会话已变化");
    }
    JSONObject job = queryVault(activity, "get", owner, id, 16).getJSONObject(0);
    if (!G1.i.a(job.getString("state"), "failed") || !G1.i.a(job.optString("needsSource"), localId)) {
      throw new IllegalArgumentException("此任务已不需要重选文件");
    }
    JSONArray files = job.getJSONArray("files");
    ArrayList list = new ArrayList<>(files.length());
    for (int index = 0; index < files.length(); index++) {
      list.add(files.getJSONObject(index));
    }
    boolean found = false;
    Object match = null;
    for (Object candidate : list) {
      if (G1.i.a(((JSONObject) candidate).getString("localId"), localId)) {
        if (found) {
          throw new IllegalArgumentException("Collection contains more than one matching element.");
        }
        found = true;
        match = candidate;
      }
    }
    if (!found) {
      throw new NoSuchElementException("Collection contains no element matching the predicate.");
    }
    return new Pair(job, match);
  }

  // Throws the original exception when it is not worth retrying.
  public static long retryDelay(Exception e, int attempt) throws Exception {
    // Retryable failures are: IOException other than FileNotFoundException; an Http error with
    // errorCode missing_chunks, status 408, 429 or 500 and above, or 403, 409 or 412 when storage
    // is set; and NativeSession.Rejected with 408, 429 or 500 to 599. Anything else is thrown from
    // inside the labelled block.
    Integer tooManyRequests = 429;
    Integer requestTimeout = 408;
    retryable: {
      if (!(e instanceof IOException) || e instanceof FileNotFoundException) {
        if (e instanceof TransferProtocol.Http) {
          TransferProtocol.Http http = (TransferProtocol.Http) e;
          int status = http.statusCode;
          if (G1.i.a(http.errorCode, "missing_chunks") || CollectionsKt.listOf(new Integer[]{requestTimeout, tooManyRequests}).contains(status)
              || status >= 500 || http.storage && CollectionsKt.listOf(new Integer[]{403, 409, 412}).contains(status)) {
            break retryable;
          }
        }
        if (!(e instanceof NativeSession.Rejected)) {
          throw e;
        }
        List transientStatuses = CollectionsKt.listOf(new Integer[]{requestTimeout, tooManyRequests});
        int status = ((NativeSession.Rejected) e).code;
        if (!transientStatuses.contains(status) && (500 > status || status >= 600)) {
          throw e;
        }
      }
    }
    // attempt 5 or more always rethrows, so a caller counting from 0 gets at most five waits.
    if (attempt >= 5) {
      throw e;
    }
    Long retryAfter;
    if (e instanceof TransferProtocol.Http) {
      retryAfter = ((TransferProtocol.Http) e).retryAfterMs;
    } else if (e instanceof NativeSession.Rejected) {
      retryAfter = ((NativeSession.Rejected) e).retryAfter;
    } else {
      retryAfter = null;
    }
    // Backoff doubles per attempt from 500 ms: attempt 0 gives 500 and attempt 4 gives 8000. The
    // delay is the larger of that backoff plus a jitter below 250 ms and any retryAfterMs the error
    // carries.
    long backoff = 500L << attempt;
    long delay = Math.max(Random.Default.nextLong(0L, 250L) + backoff, retryAfter != null ? retryAfter.longValue() : 0L);
    // A delay over 3600000 ms is refused. For example, a server asking for two hours fails the job
    // instead of waiting.
    if (delay > 3600000L) {
      throw new IllegalStateException("服务端要求等待超过一小时，请稍后手动继续");
    }
    return delay;
  }

  /**
   * Builds the projection kept in the cache and returned to callers. Only the listed keys are
   * copied, and only when present; voiceDurationMs is added from the nested message when it is
   * positive. Fields such as files, message and outputUri never appear in it.
   */
  public static JSONObject toPublicJson(JSONObject record) throws JSONException {
    JSONObject result = new JSONObject();
    for (String key : (List<String>) CollectionsKt.listOf(new String[]{"id", "conversationId", "filename", "size", "upload", "error", "fileId", "state", "bytes", "restartRequired", "unreadable", "placeholder", "placeholderMessageId", "nativeSources", "needsSource", "privateCache"})) {
      if (record.has(key)) {
        result.put(key, record.get(key));
      }
    }
    JSONObject message = record.optJSONObject("message");
    long voiceDurationMs;
    if (message != null) {
      voiceDurationMs = message.optLong("voiceDurationMs");
    } else {
      voiceDurationMs = 0L;
    }
    if (voiceDurationMs > 0L) {
      result.put("voiceDurationMs", voiceDurationMs);
    }
    return result;
  }

  /**
   * Every vault access goes through one request object with op, owner, id and record. A null id or
   * record is left out, because JSONObject.put removes a key given null.
   */
  public static JSONArray callVault(Context context, String op, String owner, String id, JSONObject record) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
    TransferVault vault = TransferVault.instance;
    JSONObject request = (new JSONObject()).put("op", op).put("owner", owner).put("id", id).put("record", record);
    return vault.runJob(context, request, true);
  }

  public static JSONArray queryVault(Context context, String op, String owner, String id, int defaults) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
    // Reads, lists and deletes send no record. Bit 8 of defaults replaces the id with an empty
    // string: 24 sets it, 16 does not.
    return callVault(context, op, owner, (defaults & 8) != 0 ? "" : id, null);
  }

  /**
   * Cancels the first upload placeholder job in the conversation whose id equals clientMessageId,
   * or whose placeholderMessageId equals message when the isBlank test on message fails. A
   * session owned by someone else returns quietly instead of throwing.
   */
  public final synchronized void cancelPlaceholder(Context ctx, String owner, String sid, String conversation, String message, String clientMessageId) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
    if (!NativeSession.isSessionOwnedBy(owner, sid)) {
      return;
    }
    JSONObject match = null;
    for (Object value : loadJobs(ctx, owner).values()) {
      JSONObject job = (JSONObject) value;
      if (job.optBoolean("placeholder") && job.optBoolean("upload")
          && G1.i.a(job.optString("conversationId"), conversation)
          && (G1.i.a(job.optString("id"), clientMessageId)
          || !StringsKt.isBlank(message) && G1.i.a(job.optString("placeholderMessageId"), message))) {
        match = job;
        break;
      }
    }
    if (match != null) {
      String jobId = match.getString("id");
      cancelJob(ctx, owner, sid, jobId);
    }
  }

  /**
   * Dispatches every job command by op under the instance lock, rethrowing checked exceptions
   * unchanged through sneakyThrow. Except for a discard-stage that carries a token, every op
   * requires the session to belong to owner.
   */
  public final JSONArray handleCommand(Activity host, JSONObject args, File staged) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
    try {
      synchronized (this) {
        String owner = args.getString("owner");
        TransferProtocol.Companion.requireValidId(owner);
        String sid = args.getString("sid");
        String op = args.getString("op");
        // A discard-stage carrying a cleanupToken is handled before the session check, but only a
        // caller presenting the same owner, session and token as the stored lease gets past it.
        // Without a match nothing happens. With a match, the job is deleted only if absent from
        // the cache or still preparing, and the lease is removed either way.
        if (G1.i.a(op, "discard-stage")) {
          JSONObject stagedJob = args.optJSONObject("job");
          if (stagedJob != null && stagedJob.has("cleanupToken")) {
            String id = args.getString("id");
            TransferProtocol.Companion.requireValidId(id);
            G1.i.b(sid);
            String token = args.getJSONObject("job").getString("cleanupToken");
            StageLease lease = new StageLease(owner, sid, token);
            LinkedHashMap leases = stageLeases;
            if (G1.i.a(leases.get(id), lease)) {
              JSONObject current = (JSONObject) loadJobs(host, owner).get(id);
              if (current == null || G1.i.a(current.optString("state"), "preparing")) {
                deleteJob(host, owner, id);
              }
              leases.remove(id);
            }
            return new JSONArray();
          }
        }
        G1.i.b(sid);
        if (!NativeSession.isSessionOwnedBy(owner, sid)) {
          throw new IllegalArgumentException("登录会话已变化");
        }
        Map jobs = loadJobs(host, owner);
        if (G1.i.a(op, "cancel-message")) {
          String id = args.getString("id");
          JSONObject job = args.getJSONObject("job");
          String conversationId = job.getString("conversationId");
          G1.i.b(id);
          String clientMessageId = job.optString("clientMessageId");
          cancelPlaceholder(host, owner, sid, conversationId, id, clientMessageId);
          return new JSONArray();
        }
        // list returns copies with derived fields added; the cached entries themselves are not
        // changed.
        if (G1.i.a(op, "list")) {
          ArrayList list = new ArrayList<>(jobs.size());
          for (Object value : jobs.values()) {
            JSONObject entry = new JSONObject(value.toString());
            String jobId = entry.getString("id");
            Run run = (Run) runs.get(jobId);
            // Derived states: a paused job still in runs shows as pausing. A running job, or a
            // preparing one with nativeSources, that has no run shows as paused and interrupted,
            // since nothing is processing it.
            if (G1.i.a(entry.optString("state"), "paused") && run != null) {
              entry.put("state", "pausing");
            }
            if ((G1.i.a(entry.optString("state"), "running") || G1.i.a(entry.optString("state"), "preparing")
                && entry.optBoolean("nativeSources")) && run == null) {
              entry.put("state", "paused").put("interrupted", true);
            }
            // Only running jobs with a live run can pause, and a placeholder job only once
            // placeholderMessageId is set. This mirrors the checks of the pause op.
            boolean canPause;
            if (run != null && G1.i.a(entry.optString("state"), "running")) {
              if (entry.optBoolean("placeholder")) {
                canPause = entry.optString("placeholderMessageId").length() > 0;
              } else {
                canPause = true;
              }
            } else {
              canPause = false;
            }
            entry.put("canPause", canPause);
            // Finished private-cache downloads report cacheMissing when AttachmentCache no longer
            // has the file.
            if (entry.optBoolean("privateCache") && G1.i.a(entry.optString("state"), "done")) {
              String fileId = entry.getString("fileId");
              entry.put("cacheMissing", !AttachmentCache.isCached(host, owner, fileId));
            }
            // While a run reports progress, its live byte count takes the place of the stored one.
            Number bytes = (Long) byteCounts.get(jobId);
            if (bytes == null) {
              bytes = entry.optLong("bytes");
            }
            entry.put("bytes", bytes.longValue());
            list.add(entry);
          }
          return new JSONArray(list);
        }
        String id = args.getString("id");
        TransferProtocol.Companion.requireValidId(id);
        JSONObject existing = (JSONObject) jobs.get(id);
        String cleanupToken = null;
        JSONObject recovered = null;
        String state;
        if (existing != null) {
          state = existing.optString("state");
        } else {
          state = null;
        }
        // reread replaces the cached projection with one built from the current vault record.
        if (G1.i.a(op, "reread")) {
          JSONObject record = loadJob(host, owner, id);
          jobs.put(id, toPublicJson(record));
          return new JSONArray();
        }
        // Only a cached record marked unreadable with no run can be forgotten. If the record reads
        // again, the cache is refreshed and the op fails, so a readable record is never removed
        // here.
        if (G1.i.a(op, "forget-unreadable")) {
          if (existing == null || !existing.optBoolean("unreadable") || runs.containsKey(id)) {
            throw new IllegalArgumentException("任务状态已变化，请刷新后重试");
          }
          try {
            recovered = loadJob(host, owner, id);
          } catch (Exception ignored) {
            // still unreadable
          }
          if (recovered != null) {
            jobs.put(id, toPublicJson(recovered));
            throw new IllegalStateException("记录已恢复，未移除");
          }
          deleteJob(host, owner, id);
          return new JSONArray();
        }
        // Every later op refuses a record marked unreadable.
        if (existing != null && existing.optBoolean("unreadable")) {
          throw new IllegalArgumentException("此记录暂时无法读取，已保留原件");
        }
        // prepare creates a new record in state preparing, after ensureCapacity may evict one
        // finished job. The cleanupToken is stripped before saving and kept only in stageLeases.
        if (G1.i.a(op, "prepare")) {
          if (existing != null) {
            throw new IllegalArgumentException("任务已存在");
          }
          ensureCapacity(jobs, host, owner);
          JSONObject job = args.getJSONObject("job");
          if (!G1.i.a(job.getString("id"), id) || !G1.i.a(job.getString("ownerId"), owner)) {
            throw new IllegalArgumentException("Failed requirement.");
          }
          Object token = job.remove("cleanupToken");
          if (token instanceof String) {
            cleanupToken = (String) token;
          }
          // With nativeSources, a staged file must be supplied and the target must not exist yet.
          // The record is saved before the rename, so a failed rename removes it again through
          // deleteJob.
          if (job.optBoolean("nativeSources")) {
            File target = TransferProtocol.Companion.stagedFile(host, owner, id);
            if (staged == null || target.exists()) {
              throw new IllegalArgumentException("Failed requirement.");
            }
            saveJob(host, job.put("state", "preparing"));
            if (!staged.renameTo(target)) {
              deleteJob(host, owner, id);
              throw new IllegalStateException("无法移交附件，请检查剩余空间");
            }
          } else {
            saveJob(host, job.put("state", "preparing"));
          }
          if (cleanupToken != null) {
            stageLeases.put(id, new StageLease(owner, sid, cleanupToken));
          }
          return new JSONArray();
        }
        // Reads and saves the full record rather than the projection, so storing the message id
        // does not drop fields such as files.
        if (G1.i.a(op, "link-placeholder")) {
          if (!G1.i.a(state, "preparing")) {
            throw new IllegalArgumentException("Failed requirement.");
          }
          JSONObject record = loadJob(host, owner, id);
          if (!record.getBoolean("placeholder")) {
            throw new IllegalArgumentException("Failed requirement.");
          }
          String messageId = args.getJSONObject("job").getString("messageId");
          TransferProtocol.Companion.requireValidId(messageId);
          saveJob(host, record.put("placeholderMessageId", messageId));
          return new JSONArray();
        }
        // Without a token, discard-stage deletes a job that is unknown or still preparing and
        // ignores every other state.
        if (G1.i.a(op, "discard-stage")) {
          if (state == null || G1.i.a(state, "preparing")) {
            deleteJob(host, owner, id);
          }
          return new JSONArray();
        }
        if (G1.i.a(op, "forget")) {
          // forget removes only finished jobs that no run still holds.
          if (!G1.i.a(state, "done") || runs.containsKey(id)) {
            throw new IllegalArgumentException("Failed requirement.");
          }
          deleteJob(host, owner, id);
          return new JSONArray();
        }
        if (G1.i.a(op, "cancel")) {
          cancelJob(host, owner, sid, id);
          return new JSONArray();
        }
        // pause requires a live run matching the caller's owner and session, state running, and no
        // cancel. It first saves paused with the freshest byte count, then sets the flag and fires
        // the hook. The worker stops at its next check, and saveJob turns any later running save
        // into paused.
        if (G1.i.a(op, "pause")) {
          Object value = runs.get(id);
          if (value == null) {
            throw new IllegalArgumentException("任务已结束，请刷新");
          }
          Run run = (Run) value;
          if (!G1.i.a(run.owner, owner) || !G1.i.a(run.getSessionId(), sid) || !G1.i.a(state, "running")
              || run.getCancelled().get()) {
            throw new IllegalArgumentException("Failed requirement.");
          }
          if (existing == null) {
            throw new IllegalArgumentException("Required value was null.");
          }
          if (existing.optBoolean("placeholder")) {
            if (existing.optString("placeholderMessageId").length() <= 0) {
              throw new IllegalArgumentException("正在创建消息占位，请稍后再暂停");
            }
          }
          JSONObject paused = loadJob(host, owner, id).put("state", "paused");
          Number bytes = (Long) byteCounts.get(id);
          JSONObject record = paused.put("bytes",
              (bytes == null ? Long.valueOf(existing.optLong("bytes")) : bytes).longValue());
          saveJob(host, record);
          run.pauseRequested.set(true);
          F1.a_2 cancelAction = run.getCancelAction();
          if (cancelAction != null) {
            cancelAction.a();
          }
          return new JSONArray();
        }
        // open, share and verify-download work only on finished downloads. If the file is missing,
        // the job is deleted; verify-download then returns empty and the others throw.
        // verify-download on an unknown id returns empty without reading the vault.
        if (G1.i.a(op, "open") || G1.i.a(op, "share") || G1.i.a(op, "verify-download")) {
          if (existing == null && G1.i.a(op, "verify-download")) {
            return new JSONArray();
          }
          JSONObject record = loadJob(host, owner, id);
          if (record.getBoolean("upload") || !G1.i.a(state, "done")) {
            throw new IllegalArgumentException("Failed requirement.");
          }
          boolean privateCache = record.optBoolean("privateCache");
          boolean present;
          if (privateCache) {
            String fileId = record.getString("fileId");
            present = AttachmentCache.isComplete(host, owner, fileId, record.getLong("size"));
          } else {
            present = PendingDownload.isPublished(host, record);
          }
          if (!present) {
            deleteJob(host, owner, id);
            if (!G1.i.a(op, "verify-download")) {
              throw new IllegalStateException("已保存文件不存在，请从消息重新下载");
            }
            return new JSONArray();
          }
          if (G1.i.a(op, "verify-download")) {
            return new JSONArray().put(toPublicJson(record));
          }
          // Private-cache files are not handed to other apps here. Only an outputUri whose
          // authority is media is opened or shared, and it is also set as ClipData.
          if (privateCache) {
            throw new IllegalArgumentException("请使用另存为选择文件位置");
          }
          Uri uri = Uri.parse(record.getString("outputUri"));
          if (!G1.i.a(uri.getAuthority(), "media")) {
            throw new IllegalArgumentException("Failed requirement.");
          }
          String type = host.getContentResolver().getType(uri);
          if (type == null) {
            type = "application/octet-stream";
          }
          Intent intent;
          if (G1.i.a(op, "open")) {
            intent = new Intent("android.intent.action.VIEW").setDataAndType(uri, type);
          } else {
            intent = new Intent("android.intent.action.SEND").setType(type)
                .putExtra("android.intent.extra.STREAM", uri);
          }
          G1.i.b(intent);
          intent.setClipData(ClipData.newRawUri("附件", uri));
          intent.addFlags(1);
          host.startActivity(!G1.i.a(op, "open") ? Intent.createChooser(intent, "分享附件") : intent);
          return new JSONArray();
        }
        // The remaining ops start work. start and start-cache take the job from args; start-ready
        // and resume reload the stored record.
        if (!G1.i.a(op, "start") && !G1.i.a(op, "start-cache") && !G1.i.a(op, "start-ready")
            && !G1.i.a(op, "resume")) {
          throw new IllegalArgumentException("Failed requirement.");
        }
        ConcurrentHashMap active = runs;
        // When the job is already in runs, only a resume of a run that is neither cancelled nor
        // pausing is accepted, and it does nothing. Every other start is refused.
        if (active.containsKey(id)) {
          boolean stillRunning;
          if (G1.i.a(op, "resume")) {
            Run run = (Run) active.get(id);
            stillRunning = run != null && !run.getCancelled().get() && !run.pauseRequested.get();
          } else {
            stillRunning = false;
          }
          if (!stillRunning) {
            throw new IllegalArgumentException("Failed requirement.");
          }
          return new JSONArray();
        }
        JSONObject job;
        if (!G1.i.a(op, "start") && !G1.i.a(op, "start-cache")) {
          job = loadJob(host, owner, id);
          // A preparing job with nativeSources may start under either op; resume also accepts
          // running, failed or paused. Both are refused when restartRequired is set.
          boolean allowed = (G1.i.a(state, "preparing") && job.optBoolean("nativeSources")
              || G1.i.a(op, "resume") && CollectionsKt.contains(CollectionsKt.listOf(new String[]{"running", "failed", "paused"}), state))
              && !job.optBoolean("restartRequired");
          if (!allowed) {
            throw new IllegalArgumentException("Failed requirement.");
          }
        } else {
          // A new job must name this owner and id and carry no outputUri. Uploads need the record
          // that prepare created. Downloads need no record for this id and no other job for the
          // same fileId that is private-cache or unfinished; capacity is then checked.
          job = args.getJSONObject("job");
          if (!(G1.i.a(job.getString("ownerId"), owner) && G1.i.a(job.getString("id"), id)
              && !job.has("outputUri"))) {
            throw new IllegalArgumentException("Failed requirement.");
          }
          if (job.getBoolean("upload")) {
            if (!G1.i.a(state, "preparing")) {
              throw new IllegalArgumentException("准备任务已取消，请重新选择文件");
            }
          } else {
            boolean free = false;
            if (existing == null) {
              boolean noConflict = true;
              for (Object value : jobs.values()) {
                JSONObject other = (JSONObject) value;
                if (G1.i.a(other.optString("fileId"), job.getString("fileId"))
                    && (other.optBoolean("privateCache") || !G1.i.a(other.optString("state"), "done"))) {
                  noConflict = false;
                  break;
                }
              }
              if (noConflict) {
                free = true;
              }
            }
            if (!free) {
              throw new IllegalArgumentException("此文件已有任务");
            }
            ensureCapacity(jobs, host, owner);
          }
        }
        // Downloads always go to the private cache, and a half-published output is discarded
        // first. blockNonMedia defaults to true when args lacks it.
        if (!job.getBoolean("upload")) {
          if (job.optBoolean("publishing")) {
            PendingDownload.discard(host, job);
            job.remove("publishing");
            job.remove("outputUri");
          }
          job.put("privateCache", true).put("blockNonMedia", args.optBoolean("blockNonMedia", true));
        }
        // The record is saved as running and its stage lease dropped before the run is registered,
        // so a later discard-stage cannot delete a started job.
        job.put("state", "running").remove("error");
        saveJob(host, job);
        stageLeases.remove(id);
        // defaults 24 gives 24 & 8 = 8, so the run gets a new cancel flag set to false.
        runs.put(id, new Run(owner, sid, job, null, 24));
        try {
          // If the system refuses the foreground service, the run is removed and the job is saved
          // as failed before rethrowing, so no run is left behind without a service.
          host.startForegroundService(new Intent(host, AttachmentTransfers.class).putExtra("id", id));
        } catch (Exception e) {
          runs.remove(id);
          job.put("state", "failed").put("error", "系统拒绝启动传输，请回到应用后重试");
          saveJob(host, job);
          throw e;
        }
        return new JSONArray();
      }
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * Starts a prepared job with native sources. For placeholder jobs not yet linked to a message
   * the callback is parked in pendingCallbacks and answered later by execute, runTransfer or
   * cancelJob. Other jobs are answered with two nulls right after start-ready succeeds. On failure, the parked callback and
   * the stage lease are removed before rethrowing.
   */
  public final synchronized void startReady(Activity host, JSObject args, kotlin.jvm.functions.Function2<? super JSONObject, ? super String, kotlin.Unit> callback) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
    String owner = args.getString("owner");
    TransferProtocol.Companion.requireValidId(owner);
    String id = args.getString("id");
    TransferProtocol.Companion.requireValidId(id);
    if (!NativeSession.isSessionOwnedBy(owner, args.getString("sid"))) {
      throw new IllegalArgumentException("Failed requirement.");
    }
    Object value = loadJobs(host, owner).get(id);
    if (value == null) {
      throw new IllegalArgumentException("Required value was null.");
    }
    JSONObject job = (JSONObject) value;
    if (!job.optBoolean("nativeSources") || !G1.i.a(job.optString("state"), "preparing")) {
      throw new IllegalArgumentException("Failed requirement.");
    }
    boolean placeholder = job.optBoolean("placeholder") && job.optString("placeholderMessageId").length() == 0;
    if (placeholder) {
      pendingCallbacks.put(id, (Function2) (message, error) -> callback.invoke((JSONObject) message, (String) error));
    }

    try {
      JSONObject command = (new JSONObject(args.toString())).put("op", "start-ready");
      this.handleCommand(host, command, null);
      if (!placeholder) {
        callback.invoke(null, null);
      }
    } catch (Exception e) {
      pendingCallbacks.remove(id);
      stageLeases.remove(id);
      throw e;
    }
  }

  /**
   * Every record write goes through here. If the run is cancelled, the written copy is forced to
   * failed with restartRequired and a pending-cancel error. If a pause was requested, a running
   * save becomes paused. This way a late worker save cannot undo a cancel or pause. The cache is
   * updated only for owners already loaded.
   */
  public final synchronized void saveJob(Context context, JSONObject job) {
    try {
      String owner = job.getString("ownerId");
      String id = job.getString("id");
      Run run = (Run) runs.get(id);
      AtomicBoolean cancelled;
      if (run != null && (cancelled = run.cancelled) != null && cancelled.get()) {
        JSONObject copy = new JSONObject(job.toString());
        copy.remove("needsSource");
        copy.put("restartRequired", true).put("state", "failed").put("error", "等待取消清理，请联网后重试取消");
        job = copy;
      } else if (run != null) {
        AtomicBoolean pause = run.pauseRequested;
        if (pause != null && pause.get() && G1.i.a(job.optString("state"), "running")) {
          job = new JSONObject(job.toString()).put("state", "paused");
        }
      }
      G1.i.b(owner);
      G1.i.b(id);
      callVault(context, "put", owner, id, job);
      Map cached = (Map) jobsByOwner.get(owner);
      if (cached != null) {
        G1.i.b(job);
        cached.put(id, toPublicJson(job));
      }
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * Cancels a job. Missing, done or already-cancelling jobs are left alone, and a run held by
   * another owner is refused. The record is saved as failed with restartRequired first, so a
   * cancel that is cut short still shows as pending.
   */
  public final synchronized void cancelJob(Context context, String owner, String sid, String id) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
    JSONObject job = (JSONObject) loadJobs(context, owner).get(id);
    if (job == null) {
      return;
    }
    if (G1.i.a(job.optString("state"), "done")) {
      return;
    }
    ConcurrentHashMap active = runs;
    Run run = (Run) active.get(id);
    if (run != null && !G1.i.a(run.owner, owner)) {
      throw new IllegalArgumentException("Failed requirement.");
    }
    if (run != null) {
      AtomicBoolean cancelled = run.cancelled;
      if (cancelled != null && cancelled.get()) {
        return;
      }
    }
    JSONObject record = queryVault(context, "get", owner, id, 16).getJSONObject(0);
    record.remove("needsSource");
    record.put("restartRequired", true).put("state", "failed").put("error", "等待取消清理，请联网后重试取消");
    saveJob(context, record);
    // With a live run, the flag is set and the hook fired. The pending callback is answered here
    // unless placeholder creation is in progress; in that case execute or runTransfer answers it.
    if (run != null) {
      run.cancelled.set(true);
      if (!run.transferring) {
        Function2 callback = (Function2) pendingCallbacks.remove(id);
        if (callback != null) {
          callback.invoke(null, "发送已取消");
        }
      }
      Lambda cancelAction = run.cancelAction;
      if (cancelAction != null) {
        ((F1.a_2) cancelAction).a();
      }
      return;
    }
    // Starts a cleanup-only run so the service can finish the cancellation.
    active.put(id, new Run(owner, sid, record, new AtomicBoolean(true), 16));
    // defaults 16 keeps the supplied true flag (16 & 8 = 0), so the Run constructor skips the
    // cache lookup. The run is removed again if the service cannot start.
    try {
      context.startForegroundService(new Intent(context, AttachmentTransfers.class).putExtra("id", id));
    } catch (Exception e) {
      runs.remove(id);
      throw e;
    }
  }

  /**
   * Stages the draft copies of a prepare with nativeSources on serialExecutor (SessionDispatchTask
   * kind 1) and answers the callback with the rows, or with the failure.
   */
  public static void prepareUploads(Activity host, JSObject args, kotlin.jvm.functions.Function2<? super JSONArray, ? super Throwable, kotlin.Unit> callback) {
    serialExecutor.execute(new SessionDispatchTask(args, host, (Function2) (rows, error) -> callback.invoke((JSONArray) rows, (Throwable) error), 1));
  }

  /**
   * Checks the re-pick under the lock, then opens the source picker on the UI thread with the
   * loaded job and member.
   */
  public final void loadJobOnUi(MainActivity host, JSObject args, kotlin.jvm.functions.Function1<? super String, kotlin.Unit> callback) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
    String owner = args.getString("owner");
    TransferProtocol.Companion.requireValidId(owner);
    String sid = args.getString("sid");
    String id = args.getString("id");
    TransferProtocol.Companion.requireValidId(id);
    String member = args.getJSONObject("job").getString("member");
    TransferProtocol.Companion.requireValidId(member);
    JSONObject job;
    synchronized (this) {
      job = (JSONObject) reselectSource(owner, sid, id, host, member).getSecond();
    }
    host.runOnUiThread(new FileReselectTask((F1.l_2) message -> callback.invoke((String) message), this, host, sid, owner, id, member, job));
  }

  /**
   * Rethrows any throwable, checked or not, without declaring it: the cast to T is unchecked and
   * erased. The RuntimeException return type lets callers write throw sneakyThrow(t).
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * Thrown by checkActive when a pause is requested. runTransfer catches it to save the paused
   * state instead of a failure.
   */
  public static final class PauseRequested extends Exception {
    public PauseRequested() {
      super("传输已暂停");
    }
  }

  /**
   * Live state of one job being processed. Commands set cancelled and pauseRequested and workers
   * read them. In this file, transferring and cancelAction are changed only while holding the
   * instance lock.
   */
  public static final class Run {
    public final String owner;
    public final String sessionId;
    public final JSONObject job;
    public final AtomicBoolean cancelled;
    public final AtomicBoolean pauseRequested;
    /**
     * Set only for download runs that start uncancelled, from AttachmentCache.generationFor;
     * otherwise null.
     */
    public final Long cachedSize;
    public boolean transferring;
    public Lambda cancelAction;
    public AttachmentTransfers service;

    public Run(String owner, String sessionId, JSONObject job, AtomicBoolean cancelled, int defaults) throws JSONException {
      // Bit 8 of defaults replaces the cancelled argument with a new false flag. 24 does this for
      // a normal start; 16 keeps the true flag that a cleanup run passes in.
      if ((defaults & 8) != 0) {
        cancelled = new AtomicBoolean();
      }
      AtomicBoolean pause = new AtomicBoolean();
      this.owner = owner;
      this.sessionId = sessionId;
      this.job = job;
      this.cancelled = cancelled;
      this.pauseRequested = pause;
      Long size;
      if (!cancelled.get() && !job.getBoolean("upload")) {
        AttachmentCache cache = AttachmentCache.INSTANCE;
        String fileId = job.getString("fileId");
        TransferProtocol.Companion.requireValidId(fileId);
        size = cache.generationFor(owner, fileId);
      } else {
        size = null;
      }

      this.cachedSize = size;
    }

    public final AtomicBoolean getCancelled() {
      return this.cancelled;
    }

    public final String getSessionId() {
      return this.sessionId;
    }

    public final F1.a_2 getCancelAction() {
      return (F1.a_2) this.cancelAction;
    }

    /**
     * Equality covers owner, session, job and the two flag objects. AtomicBoolean compares by
     * identity, so two runs are equal only when they share the same flags. transferring,
     * cancelAction, service and cachedSize are ignored.
     */
    @Override
    public final boolean equals(Object other) {
      if (this == other) {
        return true;
      } else if (!(other instanceof Run)) {
        return false;
      } else {
        Run run = (Run) other;
        if (!G1.i.a(this.owner, run.owner)) {
          return false;
        } else if (!G1.i.a(this.sessionId, run.sessionId)) {
          return false;
        } else if (!G1.i.a(this.job, run.job)) {
          return false;
        } else if (!G1.i.a(this.cancelled, run.cancelled)) {
          return false;
        } else {
          return G1.i.a(this.pauseRequested, run.pauseRequested);
        }
      }
    }

    @Override
    public final int hashCode() {
      return (((this.owner.hashCode() * 31 + this.sessionId.hashCode()) * 31 + this.job.hashCode()) * 31 + this.cancelled.hashCode()) * 31 + this.pauseRequested.hashCode();
    }

    @Override
    public final String toString() {
      return "Run(owner=" + this.owner + ", sid=" + this.sessionId + ", job=" + this.job + ", cancelled=" + this.cancelled + ", pause=" + this.pauseRequested + ")";
    }
  }

  /**
   * Lease that allows a staged job to be discarded. Value equality lets discard-stage match a
   * newly built lease against the stored one.
   */
  public static final class StageLease {
    public final String owner;
    public final String sessionId;
    public final String cleanupToken;

    public StageLease(String owner, String sessionId, String cleanupToken) {
      this.owner = owner;
      this.sessionId = sessionId;
      this.cleanupToken = cleanupToken;
    }

    @Override
    public final boolean equals(Object other) {
      if (this == other) {
        return true;
      } else if (!(other instanceof StageLease)) {
        return false;
      } else {
        StageLease lease = (StageLease) other;
        if (!G1.i.a(this.owner, lease.owner)) {
          return false;
        } else if (!G1.i.a(this.sessionId, lease.sessionId)) {
          return false;
        } else {
          return G1.i.a(this.cleanupToken, lease.cleanupToken);
        }
      }
    }

    @Override
    public final int hashCode() {
      return (this.owner.hashCode() * 31 + this.sessionId.hashCode()) * 31 + this.cleanupToken.hashCode();
    }

    @Override
    public final String toString() {
      return "StageLease(owner=" + this.owner + ", sid=" + this.sessionId + ", token=" + this.cleanupToken + ")";
    }
  }
}
