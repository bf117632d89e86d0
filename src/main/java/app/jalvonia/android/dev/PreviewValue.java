/*
 * Supplier that returns a NotificationPreview fixed at construction; ApplyIncoming passes one per
 * request notification to show.
 */
package app.jalvonia.android.dev;

import kotlin.jvm.internal.Lambda;

final class PreviewValue extends Lambda implements F1.a_2 {
    public final NotificationPreview preview;

    public PreviewValue(NotificationPreview preview) {
        super(0);
        this.preview = preview;
    }

    @Override
    public final Object a() {
        return preview;
    }
}
