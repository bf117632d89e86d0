/*
 * Deferred save: a() passes the captured AttachmentTransfers and message JSONObject to
 * Jobs.instance.saveJob, so nothing is written at construction, only each time the callback is
 * invoked.
 */
package app.jalvonia.android.dev;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.internal.Lambda;

final class Jobs$execute$place$message$2 extends Lambda implements F1.a_2 {
    public final /* synthetic */ AttachmentTransfers $transfers;
    public final /* synthetic */ JSONObject $message;

    public Jobs$execute$place$message$2(AttachmentTransfers attachmentTransfers, JSONObject message) {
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
