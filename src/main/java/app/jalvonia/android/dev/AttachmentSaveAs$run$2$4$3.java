/*
 * Same guard as the other active callback: a() calls AttachmentSaveAs.ensureSession with the
 * captured activity, owner and sid. It is the callback handed to SessionApiKt.request during
 * save-as.
 */
package app.jalvonia.android.dev;

import kotlin.Unit;

final class AttachmentSaveAs$run$2$4$3 extends G1.g_2 implements F1.a_2 {
    public final MainActivity host;
    public final String owner;
    public final String sid;

    public AttachmentSaveAs$run$2$4$3(MainActivity host, String owner, String sid) {
        super("active", "run$active(Lapp/jalvonia/android/dev/MainActivity;Ljava/lang/String;Ljava/lang/String;)V");
        this.host = host;
        this.owner = owner;
        this.sid = sid;
    }

    @Override
    public final Object a() {
        AttachmentSaveAs.ensureSession(host, owner, sid);
        return Unit.INSTANCE;
    }
}
