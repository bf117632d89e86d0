/*
 * Runnable of the app's single-capture task group that runs later on the main looper. Kind 3
 * (posted by copy-media one hour ahead) releases the MediaClipboard entry published as the
 * captured Uri, if it is still the current one.
 */
package app.jalvonia.android.dev;

import android.net.Uri;

public final class DeferredTask implements Runnable {
    public final int kind;
    public final Object arg;

    public DeferredTask(int kind, Object arg) {
        this.kind = kind;
        this.arg = arg;
    }

    @Override
    public void run() {
        if (kind != 3) {
            throw new UnsupportedOperationException("DeferredTask kind " + kind);
        }
        MediaClipboard.INSTANCE.release((Uri) arg);
    }
}
