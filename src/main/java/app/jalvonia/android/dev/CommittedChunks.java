/*
 * Function object that publish calls once per chunk index to locate that chunk's source file. It
 * captures the reused index set and the paths for one owner's file at construction. For example,
 * with reused {0, 2}, index 1 resolves to parts/1 and index 2 to cached chunk 2.
 */
package app.jalvonia.android.dev;

import android.content.Context;

import java.io.File;
import java.util.Set;

import kotlin.jvm.internal.Lambda;

final class CommittedChunks extends Lambda implements F1.l_2 {
    public final Context context;
    public final String fid;
    public final File parts;
    public final String self;
    public final Set set;

    public CommittedChunks(Set set, Context context, String self, String fid, File parts) {
        super(1);
        this.set = set;
        this.context = context;
        this.self = self;
        this.fid = fid;
        this.parts = parts;
    }

    // Reused chunks come from the existing cache, all others from the download directory.
    @Override
    public final Object f(Object obj) {
        int index = ((Number) obj).intValue();
        if (this.set.contains(Integer.valueOf(index))) {
            AttachmentCache cache = AttachmentCache.INSTANCE;
            return AttachmentCache.chunkFile(this.context, this.self, this.fid, index);
        }
        return new File(this.parts, String.valueOf(index));
    }
}
