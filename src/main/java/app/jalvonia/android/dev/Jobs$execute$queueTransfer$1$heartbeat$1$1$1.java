/*
 * Callback that runs Jobs.checkActive for the captured Run and AttachmentTransfers; the super
 * constructor receives the target's name and JVM signature, the same pair used by the message
 * placement callback.
 */
package app.jalvonia.android.dev;

import kotlin.Unit;

final class Jobs$execute$queueTransfer$1$heartbeat$1$1$1 extends G1.g_2 implements F1.a_2 {
    public final /* synthetic */ Jobs.Run $run;
    public final /* synthetic */ AttachmentTransfers $transfers;

    public Jobs$execute$queueTransfer$1$heartbeat$1$1$1(Jobs.Run run, AttachmentTransfers attachmentTransfers) {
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
