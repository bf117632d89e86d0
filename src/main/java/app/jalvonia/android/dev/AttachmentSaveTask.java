/*
 * Runs one attachment "save as" job: it prepares a scratch directory under the app cache, builds a
 * TransferProtocol for the payload and file name, and downloads into that directory. The download
 * gets a completion object that carries the result, activity, url, file name, source path and
 * payload. After the download call returns, the callback receives null; if anything throws, it
 * receives a reason string instead. In every case the directory is passed to the same cleanup call
 * in finally and the shared AttachmentSaveAs.busy flag is cleared, so a later save is not blocked.
 */
package app.jalvonia.android.dev;

import app.tauri.plugin.JSObject;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import kotlin.io.FilesKt;

public final class AttachmentSaveTask implements Runnable {
    public final MainActivity host;
    public final JSONObject payload;
    public final String fileName;
    public final F1.l_2 callback;
    public final String url;
    public final JSObject result;
    public final String sourcePath;

    public AttachmentSaveTask(MainActivity host, JSONObject payload, String fileName, F1.l_2 callback, String url,
            JSObject result, String sourcePath) {
        this.host = host;
        this.payload = payload;
        this.fileName = fileName;
        this.callback = callback;
        this.url = url;
        this.result = result;
        this.sourcePath = sourcePath;
    }

    @Override
    public final void run() {
        JSONObject payload = this.payload;
        String fileName = this.fileName;
        F1.l_2 callback = this.callback;
        String url = this.url;
        JSObject result = this.result;
        String sourcePath = this.sourcePath;
        // This task never sets busy; it only clears it in finally, which happens even when the
        // save fails.
        AtomicBoolean busy = AttachmentSaveAs.busy;
        MainActivity host = this.host;
        G1.i.e("$host", host);
        // Scratch directory, recreated empty for each save and removed afterwards
        File file = new File(host.getCacheDir(), "attachment-save-as");
        try {
            // If a leftover directory exists and the cleanup call returns false, the save stops
            // before any download. The callback then gets "Check failed." because that exception
            // has a message.
            if (file.exists() && !FilesKt.deleteRecursively(file)) {
                throw new IllegalStateException("Check failed.");
            }
            // mkdirs returns false when the directory cannot be created or already exists, so a
            // leftover directory also stops the save here.
            if (!file.mkdirs()) {
                throw new IllegalStateException("Check failed.");
            }
            MainActivity activity;
            TransferProtocol protocol;
            protocol = new TransferProtocol(activity = host, payload, fileName, new AttachmentSaveAs$run$2$1(host, url, fileName),
                    AttachmentSaveAs$run$2$2.INSTANCE, AttachmentSaveAs$run$2$3.INSTANCE);
            TransferProtocol.download(protocol, file, 0L, new AttachmentSaveAs$run$2$4(result, activity, url, fileName, sourcePath, payload), 2);
            callback.f(null);
        } catch (Exception e) {
            String message = e.getMessage();
            // The fixed fallback text is used only for exceptions with a null message.
            String reason = message == null
                    ? "\u53e6\u5b58\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u6240\u9009\u4f4d\u7f6e\u4e0e\u5269\u4f59\u7a7a\u95f4"
                    : message;
            callback.f(reason);
        } finally {
            // This runs on success and failure alike, so no scratch files are left behind from one
            // save to the next.
            FilesKt.deleteRecursively(file);
            busy.set(false);
        }
    }
}
