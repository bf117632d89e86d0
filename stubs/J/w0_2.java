// Stand-in for androidx.core.view.WindowInsetsControllerCompat.Impl26 (shrunk name J.w0_2; base
// Z1.l_2), used below API 30: r() hides the soft keyboard.
package J;

import android.view.Window;

public final class w0_2 extends Z1.l_2 {
    public final Window window;
    public final B.h keyboard;

    public w0_2(Window window, B.h keyboard) {
        this.window = window;
        this.keyboard = keyboard;
    }

    @Override
    public void r() {
        keyboard.hide();
    }
}
