// Stand-in for androidx.core.content.ContextCompat.checkSelfPermission (shrunk name h2.a_2.f).
package h2;

import android.content.Context;
import android.os.Process;

public final class a_2 {
    public static int f(Context context, String permission) {
        // Unlike ContextCompat, this stub does not reject a null permission.
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
