/*
 * Retries an attachment job by calling Jobs.execute with the attempt number increased by one, at
 * most once per shared started flag.
 */
package app.jalvonia.android.dev;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class JobRetryTask implements Runnable {
    public final AtomicBoolean started;
    public final int attempt;
    public final AttachmentTransfers transfers;
    public final JSONObject job;
    public final Jobs.Run run;
    public final String jobId;

    public JobRetryTask(AtomicBoolean started, int attempt, AttachmentTransfers transfers, JSONObject job, Jobs.Run run, String jobId) {
        Jobs unused = Jobs.instance;
        this.started = started;
        this.attempt = attempt;
        this.transfers = transfers;
        this.job = job;
        this.run = run;
        this.jobId = jobId;
    }

    @Override
    public final void run() {
        Jobs jobsInstance = Jobs.instance;
        JSONObject job = this.job;
        G1.i.e("$job", job);
        // compareAndSet lets only the first run among tasks sharing this AtomicBoolean proceed.
        // For example, a task built with attempt 2 calls execute with 3, and a later run finds the
        // flag already true and does nothing.
        if (started.compareAndSet(false, true)) {
            int nextAttempt = attempt + 1;
            Jobs.execute(transfers, job, run, jobId, nextAttempt);
        }
    }
}
