/*
 * Bridges a one-argument callback to a CompletableFuture: f() casts its argument to a Uri and
 * completes the future given to the constructor with it, which wakes any thread blocked on that
 * future.
 */
package app.jalvonia.android.dev;

import android.net.Uri;

import java.util.concurrent.CompletableFuture;

import kotlin.Unit;

final class AttachmentSaveAs$run$2$4$1$1 extends G1.a_2 implements F1.l_2 {
    @Override
    public final Object f(Object value) {
        Uri uri = (Uri) value;
        i.complete(uri);
        return Unit.INSTANCE;
    }

    public AttachmentSaveAs$run$2$4$1$1(CompletableFuture future) {
        super(future);
    }
}
