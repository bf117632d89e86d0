/*
 * Deferred save: a() hands the captured AttachmentTransfers and message JSONObject to
 * Jobs.instance.saveJob, so the write happens each time the callback runs, not at construction.
 */
package app.jalvonia.android.dev;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.internal.Lambda;

final class Jobs$execute$transfer$engine$1 extends Lambda implements F1.a_2 {
    public final /* synthetic */ JSONObject $message;
    public final /* synthetic */ AttachmentTransfers $transfers;

    public Jobs$execute$transfer$engine$1(AttachmentTransfers attachmentTransfers, JSONObject message) {
        super(0);
        this.$transfers = attachmentTransfers;
        this.$message = message;
    }

    @Override // F1.a_2
    public final Object a() {
        Jobs.instance.saveJob(this.$transfers, this.$message);
        return Unit.INSTANCE;
    }
}
