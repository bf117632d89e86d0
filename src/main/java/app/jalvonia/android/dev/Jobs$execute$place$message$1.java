/*
 * Function object whose a() runs Jobs.checkActive on the captured Run and AttachmentTransfers; the
 * two strings passed to the super constructor give that target method's name and JVM signature.
 */
package app.jalvonia.android.dev;

import kotlin.Unit;

final class Jobs$execute$place$message$1 extends G1.g_2 implements F1.a_2 {
    public final /* synthetic */ Jobs.Run $run;
    public final /* synthetic */ AttachmentTransfers $transfers;

    public Jobs$execute$place$message$1(Jobs.Run run, AttachmentTransfers attachmentTransfers) {
        super("checkActive", "execute$checkActive(Lapp/jalvonia/android/dev/Jobs$Run;Lapp/jalvonia/android/dev/AttachmentTransfers;)V");
        this.$run = run;
        this.$transfers = attachmentTransfers;
    }

    @Override // F1.a_2
    public final Object a() {
        Jobs.checkActive(this.$run, this.$transfers);
        return Unit.INSTANCE;
    }
}
