/*
 * Handles the list of URIs returned by the file picker during reselection: an empty list reports
 * null to the callback, more than one URI reports a fixed error text, and exactly one URI starts
 * an UploadStartTask on Jobs.transferPool with the job's details.
 */
package app.jalvonia.android.dev;

import java.util.List;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.internal.Lambda;

final class Jobs$reselect$1$1 extends Lambda implements F1.l_2 {
    public final /* synthetic */ MainActivity $activity;
    public final /* synthetic */ F1.l_2 $callback;
    public final /* synthetic */ JSONObject $file;
    public final /* synthetic */ Jobs $jobs;
    public final /* synthetic */ String $name;
    public final /* synthetic */ String $folder;
    public final /* synthetic */ String $fileName;
    public final /* synthetic */ String $mimeType;

    public Jobs$reselect$1$1(F1.l_2 callback, Jobs jobs, MainActivity mainActivity, String name, String folder, String fileName, String mimeType, JSONObject file) {
        super(1);
        this.$callback = callback;
        this.$activity = mainActivity;
        this.$name = name;
        this.$file = file;
        this.$jobs = jobs;
        this.$folder = folder;
        this.$fileName = fileName;
        this.$mimeType = mimeType;
    }

    @Override // F1.l_2
    public final Object f(Object obj) {
        List list = (List) obj;
        G1.i.e("uris", list);
        boolean isEmpty = list.isEmpty();
        F1.l_2 callback = this.$callback;
        // The empty case passes null, distinct from the error string used when too many files are
        // chosen.
        if (isEmpty) {
            callback.f(null);
        } else if (list.size() != 1) {
            callback.f("\u8bf7\u53ea\u9009\u62e9\u63d0\u793a\u4e2d\u7684\u539f\u6587\u4ef6");
        } else {
            // The single-URI case runs on Jobs.transferPool, off the calling thread; the same
            // callback is handed to UploadStartTask and this method reports nothing itself in that
            // case.
            Jobs.transferPool.execute(new UploadStartTask(this.$activity, this.$name, list, this.$file, callback, this.$jobs, this.$folder, this.$fileName, this.$mimeType));
        }
        return Unit.INSTANCE;
    }
}
