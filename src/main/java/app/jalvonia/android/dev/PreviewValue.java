/*
 * Supplier that returns a NotificationPreview fixed at construction; ApplyIncoming passes one per
 * request notification to show.
 */
package app.jalvonia.android.dev;

final class PreviewValue extends G1.j_2 implements F1.a_2 {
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
