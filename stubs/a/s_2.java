// Stand-in for androidx.activity's EdgeToEdgeApi30 (shrunk name a.s_2): as a.r_2, but the layout
// always extends into the display cutout.
package a;

import android.view.Window;
import android.view.WindowManager;

public class s_2 extends r_2 {
    @Override
    public void b(Window window) {
        cutoutMode(window, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS);
    }
}
