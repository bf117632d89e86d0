/*
 * Runnable of the app's single-capture task group. Kind 1 is the start-up clean-up that the first
 * MainActivity.onCreate of a process submits to AttachmentSaveAs.executor, ahead of any save-as:
 * it removes what a killed process can leave in the cache and nothing else removes, the save-as
 * scratch directory (cache/attachment-save-as) and the exported files that publishDownload copied
 * into Downloads (cache/attachment-exports). Failures are only logged.
 */
package app.jalvonia.android.dev;

import android.app.Activity;
import android.util.Log;

import java.io.File;

public final class BackgroundTask implements Runnable {
    public final int kind;
    public final Object arg;

    public BackgroundTask(int kind, Object arg) {
        this.kind = kind;
        this.arg = arg;
    }

    @Override
    public void run() {
        if (kind != 1) {
            throw new UnsupportedOperationException("BackgroundTask kind " + kind);
        }
        File cacheDir = ((Activity) arg).getCacheDir();
        for (String name : new String[]{"attachment-save-as", "attachment-exports"}) {
            File dir = new File(cacheDir, name);
            if (dir.exists() && !kotlin.io.FilesKt.deleteRecursively(dir)) {
                Log.w("AttachmentSaveAs", "未能清理临时文件：" + name);
            }
        }
    }
}
