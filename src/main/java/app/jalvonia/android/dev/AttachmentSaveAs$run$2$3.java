/*
 * Byte-count callback: the shared INSTANCE's f() reads its argument as a Number's long value and
 * returns Unit.INSTANCE.
 */
package app.jalvonia.android.dev;

import kotlin.Unit;
import kotlin.jvm.internal.Lambda;

final class AttachmentSaveAs$run$2$3 extends Lambda implements F1.l_2 {
    public static final AttachmentSaveAs$run$2$3 INSTANCE = new AttachmentSaveAs$run$2$3(1);

    @Override
    public final Object f(Object bytes) {
        ((Number) bytes).longValue();
        return Unit.INSTANCE;
    }

    public AttachmentSaveAs$run$2$3(int arity) {
        super(arity);
    }
}
