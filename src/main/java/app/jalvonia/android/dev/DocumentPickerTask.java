/*
 * Holds two unrelated jobs and picks one by the constructor used. Mode 0 opens the system
 * create-document picker on a MainActivity and registers a callback that completes the given
 * CompletableFuture; any failure completes the future exceptionally instead. Mode 1 hands a URI,
 * mime type, title and location to CredentialPlugin.publishDownloadFile together with the plugin
 * and Invoke. Fields are typed Object where the two modes store different types, and run casts
 * them back by mode.
 */
package app.jalvonia.android.dev;

import android.content.Intent;
import android.net.Uri;

import app.tauri.plugin.Invoke;

import java.util.concurrent.CompletableFuture;

public final class DocumentPickerTask implements Runnable {
    public final int mode;
    public final Object target;
    public final String mime;
    public final String title;
    public final Object invoke;
    public final String location;
    public final Object extra;

    /**
     * Mode 0 keeps the activity in target, the future in invoke and a string in extra, which is
     * later passed to ensureSession.
     */
    public DocumentPickerTask(MainActivity host, String mime, String title, CompletableFuture future, String location,
            String extra) {
        mode = 0;
        this.target = host;
        this.mime = mime;
        this.title = title;
        this.invoke = future;
        this.location = location;
        this.extra = extra;
    }

    /**
     * Mode 1 keeps the uri in target, the plugin in extra and the Invoke in invoke.
     */
    public DocumentPickerTask(String mime, Uri uri, String title, String location, CredentialPlugin plugin,
            Invoke invoke) {
        mode = 1;
        this.mime = mime;
        this.target = uri;
        this.title = title;
        this.location = location;
        this.extra = plugin;
        this.invoke = invoke;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0 -> {
                MainActivity target = (MainActivity) this.target;
                String title = this.title;
                CompletableFuture future = (CompletableFuture) this.invoke;
                String location = this.location;
                String extra = (String) this.extra;
                G1.i.e("$host", target);
                String mime = this.mime;
                G1.i.e("$mime", mime);
                try {
                    // The session is ensured before any picker state changes, so if it throws, no
                    // callback is registered and the future fails.
                    AttachmentSaveAs.ensureSession(target, location, extra);
                    Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT")
                            .addCategory("android.intent.category.OPENABLE").setType(mime)
                            .putExtra("android.intent.extra.TITLE", title);
                    G1.i.d("putExtra(...)", intent);
                    AttachmentSaveAs$run$2$4$1$1 callback = new AttachmentSaveAs$run$2$4$1$1(future);
                    // Only one document picker may be pending at a time
                    if (target.pendingCallback != null) {
                        throw new IllegalStateException("\u5df2\u6709\u4fdd\u5b58\u4f4d\u7f6e\u9009\u62e9\u5668\u6253\u5f00");
                    }
                    // pendingCallback is a single slot on the activity, which is why a second
                    // request is refused above; it is filled before the launch call.
                    target.pendingCallback = callback;
                    try {
                        target.postNotificationLauncher.m(intent);
                    } catch (Exception e) {
                        // The slot is cleared when the launch throws, so later picker requests are
                        // not refused as already open; the exception then fails the future.
                        target.pendingCallback = null;
                        throw e;
                    }
                } catch (Exception e) {
                    future.completeExceptionally(e);
                }
            }
            default -> {
                Uri target = (Uri) this.target;
                CredentialPlugin extra = (CredentialPlugin) this.extra;
                Invoke invoke = (Invoke) this.invoke;
                // Every mode other than 0 takes this path, and location is read straight from the
                // field.
                CredentialPlugin.publishDownloadFile(this.mime, target, this.title, location, extra, invoke);
            }
        }
    }

}
