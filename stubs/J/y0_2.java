// Stand-in for androidx.core.view.WindowInsetsControllerCompat.Impl30 (shrunk name J.y0_2; base
// Z1.l_2): r() hides the soft keyboard; k is the window.
package J;

import android.view.Window;
import android.view.WindowInsetsController;

public final class y0_2 extends Z1.l_2 {
    public final WindowInsetsController controller;
    public final B.h keyboard;
    public Window k;

    public y0_2(WindowInsetsController controller, B.h keyboard) {
        this.controller = controller;
        this.keyboard = keyboard;
    }

    @Override
    public void r() {
        keyboard.hide();
    }
}
