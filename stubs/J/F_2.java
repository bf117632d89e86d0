// Stand-in for androidx.core.view.ViewCompat.requestApplyInsets (shrunk name J.F_2.c).
package J;

import android.view.View;

public final class F_2 {
    public static void c(View view) {
        view.requestApplyInsets();
    }
}
