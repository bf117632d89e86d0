// Adapter: the shrunk name D1.i for kotlin.io.FileTreeWalk, handing on to it. Its 3-argument
// constructor is private in the real class: new i(dir, direction, onFail) is
// FilesKt.walk(dir, direction).onFail(onFail).
package D1;

import java.io.File;
import java.util.Iterator;

import kotlin.io.FileTreeWalk;
import kotlin.io.FileWalkDirection;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function2;
import kotlin.sequences.Sequence;

public final class i implements Sequence<File> {
    private final FileTreeWalk walk;

    public i(File start, j_2 direction, Function2 onFail) {
        this.walk = FilesKt.walk(start, FileWalkDirection.valueOf(direction.name())).onFail(onFail);
    }

    @Override
    public Iterator<File> iterator() { return walk.iterator(); }
}
