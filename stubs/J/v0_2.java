// Stand-in for androidx.core.view.WindowInsetsCompat (shrunk name J.v0_2); field a is its
// implementation (J.t0_2) over the platform WindowInsets.
package J;

import android.view.WindowInsets;

public final class v0_2 {
    public final t0_2 a;

    public v0_2(WindowInsets insets) {
        this.a = new t0_2(insets);
    }
}
