/*
 * Guard callback whose a() calls AttachmentSaveAs.ensureSession with the captured activity, owner
 * and sid, so it throws IllegalStateException once the page closes or the session changes;
 * otherwise it returns Unit.INSTANCE.
 */
package app.jalvonia.android.dev;

import kotlin.Unit;

final class AttachmentSaveAs$run$2$1 extends G1.g_2 implements F1.a_2 {
    public final MainActivity host;
    public final String owner;
    public final String sid;

    public AttachmentSaveAs$run$2$1(MainActivity host, String owner, String sid) {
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
