/*
 * Opens the host activity's file picker so the user can choose a replacement for a job's file.
 * Every job identifier is passed into the Jobs$reselect$1$1 object that receives the choice.
 */
package app.jalvonia.android.dev;

import org.json.JSONObject;

public final class FileReselectTask implements Runnable {
    public final MainActivity activity;
    public final F1.l_2 callback;
    public final String jobId;
    public final JSONObject file;
    public final Jobs jobs;
    public final String ownerId;
    public final String sourceId;
    public final String digest;

    public FileReselectTask(F1.l_2 callback, Jobs jobs, MainActivity activity, String jobId, String ownerId, String sourceId, String digest, JSONObject file) {
        this.activity = activity;
        this.callback = callback;
        this.jobId = jobId;
        this.file = file;
        this.jobs = jobs;
        this.ownerId = ownerId;
        this.sourceId = sourceId;
        this.digest = digest;
    }

    @Override
    public final void run() {
        F1.l_2 callback = this.callback;
        String jobId = this.jobId;
        Jobs jobs = this.jobs;
        String ownerId = this.ownerId;
        String sourceId = this.sourceId;
        String digest = this.digest;
        Jobs jobsInstance = Jobs.instance;
        MainActivity host = activity;
        G1.i.e("$host", host);
        JSONObject file = this.file;
        G1.i.e("$file", file);
        try {
            host.pickFiles(new String[]{"*/*"}, new Jobs$reselect$1$1(callback, jobs, host, jobId, ownerId, sourceId, digest, file));
        } catch (Exception e) {
            // If the picker cannot be opened, the callback receives a non-null message: the
            // exception's own text, or a fixed fallback when the exception has none.
            String msg = e.getMessage();
            if (msg == null) {
                msg = "无法打开文件选择器";
            }
            callback.f(msg);
        }
    }
}
