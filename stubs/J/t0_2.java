// Stand-in for androidx.core.view.WindowInsetsCompat.Impl (shrunk name J.t0_2) over the platform
// WindowInsets: o(types) is isVisible, f(types) is getInsets, l(l, t, r, b) is inset. The type
// masks are WindowInsetsCompat.Type bits (1 status bars, 2 navigation bars, 4 caption bar, 8 ime,
// 16 system gestures, 32 mandatory system gestures, 64 tappable element, 128 display cutout).
package J;

import android.graphics.Insets;
import android.os.Build;
import android.view.WindowInsets;

public final class t0_2 {
    public final WindowInsets insets;

    public t0_2(WindowInsets insets) {
        this.insets = insets;
    }

    public boolean o(int types) {
        if (Build.VERSION.SDK_INT >= 30) {
            return insets.isVisible(platformTypes(types));
        }
        // API 29 has no ime type: the keyboard shows as bottom system-window inset beyond the stable one.
        return (types & 8) != 0 && insets.getSystemWindowInsetBottom() > insets.getStableInsetBottom();
    }

    public B.c_2 f(int types) {
        Insets value = Build.VERSION.SDK_INT >= 30 ? insets.getInsets(platformTypes(types)) : insets.getSystemWindowInsets();
        return new B.c_2(value.left, value.top, value.right, value.bottom);
    }

    public v0_2 l(int left, int top, int right, int bottom) {
        return new v0_2(insets.inset(left, top, right, bottom));
    }

    private static int platformTypes(int types) {
        int platform = 0;
        if ((types & 1) != 0) platform |= WindowInsets.Type.statusBars();
        if ((types & 2) != 0) platform |= WindowInsets.Type.navigationBars();
        if ((types & 4) != 0) platform |= WindowInsets.Type.captionBar();
        if ((types & 8) != 0) platform |= WindowInsets.Type.ime();
        if ((types & 16) != 0) platform |= WindowInsets.Type.systemGestures();
        if ((types & 32) != 0) platform |= WindowInsets.Type.mandatorySystemGestures();
        if ((types & 64) != 0) platform |= WindowInsets.Type.tappableElement();
        if ((types & 128) != 0) platform |= WindowInsets.Type.displayCutout();
        return platform;
    }
}
