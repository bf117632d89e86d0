// Stand-in for androidx.core.view.ViewCompat.getRootWindowInsets (shrunk name J.I_2.a): null while
// the view is not attached.
package J;

import android.view.View;
import android.view.WindowInsets;

public final class I_2 {
    public static v0_2 a(View view) {
        WindowInsets insets = view.getRootWindowInsets();
        return insets == null ? null : new v0_2(insets);
    }
}
