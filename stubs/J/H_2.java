// Stand-in for androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener (shrunk name J.H_2.u),
// on the platform View listener.
package J;

import android.view.View;

public final class H_2 {
    public static void u(View view, r_2 listener) {
        view.setOnApplyWindowInsetsListener(listener == null ? null
                : (v, insets) -> listener.e(v, new v0_2(insets)).a.insets);
    }
}
