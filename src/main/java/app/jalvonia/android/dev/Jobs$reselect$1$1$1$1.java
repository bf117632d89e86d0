/*
 * Finishes a source reselection once a temporary copy of the chosen file exists: under the Jobs
 * monitor it loads the job and source info via Jobs.reselectSource, moves the temp file into the
 * job's part directory, clears needsSource and error, and saves the job as paused with
 * restartRequired false.
 */
package app.jalvonia.android.dev;

import android.system.Os;

import java.io.File;

import org.json.JSONObject;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.internal.Lambda;

final class Jobs$reselect$1$1$1$1 extends Lambda implements F1.l_2 {
    public final /* synthetic */ MainActivity $activity;
    public final /* synthetic */ String $fileName;
    public final /* synthetic */ String $folder;
    public final /* synthetic */ String $mimeType;
    public final /* synthetic */ String $name;
    public final /* synthetic */ Jobs this$0;

    public Jobs$reselect$1$1$1$1(Jobs jobs, MainActivity mainActivity, String name, String folder, String fileName, String mimeType) {
        super(1);
        this.this$0 = jobs;
        this.$activity = mainActivity;
        this.$name = name;
        this.$folder = folder;
        this.$fileName = fileName;
        this.$mimeType = mimeType;
    }

    @Override // F1.l_2
    public final Object f(Object obj) {
        try {
            File file = (File) obj;
            G1.i.e("tmp", file);
            Jobs jobs = this.this$0;
            MainActivity mainActivity = this.$activity;
            String name = this.$name;
            String folder = this.$folder;
            String fileName = this.$fileName;
            String mimeType = this.$mimeType;
            // Holding the Jobs instance's monitor keeps this read, rename and save sequence from
            // interleaving with other code that synchronizes on the same instance.
            synchronized (jobs) {
                Pair reselectSource = Jobs.reselectSource(name, mimeType, folder, mainActivity, fileName);
                JSONObject job = (JSONObject) reselectSource.getFirst();
                JSONObject sourceInfo = (JSONObject) reselectSource.getSecond();
                File partFile = TransferProtocol.Companion.partFile(mainActivity, name, folder);
                // If the part directory is missing and mkdirs fails, IllegalStateException is
                // thrown and the temp file stays where it was.
                if (!partFile.isDirectory() && !partFile.mkdirs()) {
                    throw new IllegalStateException("Check failed.");
                }
                // Source info that already has a digest gets the replacement suffix, so a fileName
                // of report.pdf becomes report.pdf.replacement rather than report.pdf.source.
                String suffix = sourceInfo.has("digest") ? "replacement" : "source";
                // Os.rename follows rename(2): it throws ErrnoException, rethrown through
                // rethrow$, when the two paths are on different filesystems, and it replaces an
                // existing target file.
                Os.rename(file.getPath(), new File(partFile, fileName + "." + suffix).getPath());
                job.remove("needsSource");
                job.remove("error");
                // The job is saved only after a successful rename, so a failed move leaves it
                // still marked as needing a source.
                Jobs.instance.saveJob(mainActivity, job.put("restartRequired", false).put("state", "paused"));
            }
            return Unit.INSTANCE;
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
