// Stand-in: the shrunk name K.d for an R8 API outline of PackageManager.PackageInfoFlags.of(GET_PERMISSIONS).
package K;

import android.content.pm.PackageManager;

public final class d {
    private d() {}

    public static PackageManager.PackageInfoFlags b() { return PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS); }
}
