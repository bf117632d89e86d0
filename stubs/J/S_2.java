// Stand-in for androidx.core.view.ViewCompat's static state (shrunk name J.S_2): the code reads
// field a only to trigger class initialisation.
package J;

import java.util.WeakHashMap;

public final class S_2 {
    public static final WeakHashMap a = new WeakHashMap();
}
