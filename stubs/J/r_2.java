// Stand-in for androidx.core.view.OnApplyWindowInsetsListener (shrunk name J.r_2): e is
// onApplyWindowInsets.
package J;

import android.view.View;

public interface r_2 {
    v0_2 e(View view, v0_2 insets);
}
