/*
 * Answers two questions about permissions: whether each permission in a list passes h2.a_2.f with
 * a result of 0, and whether the app's own package info lists a permission as requested.
 */
package app.jalvonia.android.dev;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;

import kotlin.collections.CollectionsKt;

public final class PermissionHelper {
    public static boolean hasAllPermissions(Context context, String[] permissions) {
        // The loop stops at the first permission whose result is nonzero, and an empty array gives
        // true.
        for (String permission : permissions) {
            G1.i.b(context);
            if (h2.a_2.f(context, permission) != 0) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasRequestedPermission(Context context, String permission) {
        G1.i.e("context", context);
        String[] requestedPermissions = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            // The PackageInfo lookup is made differently from SDK 33 on. Any exception here is
            // swallowed and leaves requestedPermissions null.
            PackageInfo packageInfo = Build.VERSION.SDK_INT >= 33 ? packageManager.getPackageInfo(context.getPackageName(), PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS)) : packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (packageInfo != null) {
                requestedPermissions = packageInfo.requestedPermissions;
            }
        } catch (Exception unused) {
        }
        boolean requested = false;
        // A null or empty requested list, including one caused by a failed lookup, gives false.
        if (requestedPermissions != null && requestedPermissions.length != 0) {
            if (new ArrayList(CollectionsKt.listOf(Arrays.copyOf(requestedPermissions, requestedPermissions.length))).contains(permission)) {
                requested = true;
            }
        }
        return requested;
    }
}
