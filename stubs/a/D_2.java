// Stand-in for androidx.activity's SystemBarStyle.auto default detectDarkMode lambda (shrunk name
// a.D_2, static j): Resources -> Boolean, true when the configuration is in night mode.
package a;

import android.content.res.Configuration;
import android.content.res.Resources;

public final class D_2 implements F1.l_2 {
    public static final F1.l_2 j = new D_2();

    @Override
    public Object f(Object resources) {
        int night = ((Resources) resources).getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return night == Configuration.UI_MODE_NIGHT_YES;
    }
}
