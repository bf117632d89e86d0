/*
 * Restores an upload from a file the user picked. It reads the expected size and digest from the
 * job's file entry and passes them, with the picked Uri and the handle, to
 * UploadRecovery.restoreUpload. The Jobs$reselect$1$1$1$1 object given to restoreUpload carries
 * jobs, host, owner, session, job id and handle. The outcome is reported through the callback.
 */
package app.jalvonia.android.dev;

import android.net.Uri;

import java.util.List;

import org.json.JSONObject;

import kotlin.collections.CollectionsKt;

public final class UploadStartTask implements Runnable {
    public final MainActivity activity;
    /**
     * Used as the file handle that is passed both to restoreUpload and to its completion object.
     */
    public final String token;
    public final List uris;
    public final JSONObject file;
    public final F1.l_2 callback;
    public final Jobs jobs;
    public final String ownerId;
    public final String sessionId;
    public final String jobId;

    public UploadStartTask(MainActivity activity, String token, List uris, JSONObject file, F1.l_2 callback, Jobs jobs, String ownerId, String sessionId, String jobId) {
        this.activity = activity;
        this.token = token;
        this.uris = uris;
        this.file = file;
        this.callback = callback;
        this.jobs = jobs;
        this.ownerId = ownerId;
        this.sessionId = sessionId;
        this.jobId = jobId;
    }

    @Override
    public final void run() {
        String handle = token;
        F1.l_2 callback = this.callback;
        Jobs jobs = this.jobs;
        String ownerId = this.ownerId;
        String sessionId = this.sessionId;
        String jobId = this.jobId;
        MainActivity host = activity;
        G1.i.e("$host", host);
        List uris = this.uris;
        G1.i.e("$uris", uris);
        JSONObject file = this.file;
        G1.i.e("$file", file);
        try {
            Uri uri = (Uri) CollectionsKt.first(uris);
            long expectedSize = file.getLong("size");
            // optString yields an empty string for a missing key, so a file with no digest falls
            // back to sourceDigest. If both are missing, the expected digest is empty.
            String digest = file.optString("digest");
            if (digest.length() == 0) {
                digest = file.optString("sourceDigest");
            }
            String expectedDigest = digest;
            G1.i.d("ifEmpty(...)", expectedDigest);
            // Returning without an exception is reported as success with f(null). Any exception
            // becomes a non-null message, either its own text or a fixed fallback asking the user
            // to check read permission and free space.
            UploadRecovery.restoreUpload(host, handle, uri, expectedSize, expectedDigest, new Jobs$reselect$1$1$1$1(jobs, host, ownerId, sessionId, jobId, handle));
            callback.f(null);
        } catch (Exception e) {
            String msg = e.getMessage();
            if (msg == null) {
                msg = "无法读取文件，请检查读取权限和剩余空间";
            }
            callback.f(msg);
        }
    }
}
