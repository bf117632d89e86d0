/*
 * Callback that does nothing: the shared INSTANCE's a() only returns s1.g_2.a, so one object
 * serves every caller.
 */
package app.jalvonia.android.dev;

final class AttachmentSaveAs$run$2$2 extends G1.j_2 implements F1.a_2 {
    public static final AttachmentSaveAs$run$2$2 INSTANCE = new AttachmentSaveAs$run$2$2(0);

    @Override
    public final Object a() {
        return s1.g_2.a;
    }

    public AttachmentSaveAs$run$2$2(int arity) {
        super(arity);
    }
}
