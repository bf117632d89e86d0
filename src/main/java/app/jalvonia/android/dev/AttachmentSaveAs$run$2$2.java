/*
 * Callback that does nothing: the shared INSTANCE's a() only returns Unit.INSTANCE, so one object
 * serves every caller.
 */
package app.jalvonia.android.dev;

import kotlin.Unit;
import kotlin.jvm.internal.Lambda;

final class AttachmentSaveAs$run$2$2 extends Lambda implements F1.a_2 {
    public static final AttachmentSaveAs$run$2$2 INSTANCE = new AttachmentSaveAs$run$2$2(0);

    @Override
    public final Object a() {
        return Unit.INSTANCE;
    }

    public AttachmentSaveAs$run$2$2(int arity) {
        super(arity);
    }
}
