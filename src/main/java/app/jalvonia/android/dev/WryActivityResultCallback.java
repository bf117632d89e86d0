/*
 * One activity-result callback type that handles two kinds of result, chosen by kind. Kind 0
 * receives a permission map and tells the activity's permissionCallback whether every grant is
 * true. Any other kind passes its c.a_2 result straight to resultCallback. If the matching
 * callback is null, the result is dropped.
 */
package app.jalvonia.android.dev;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import kotlin.jvm.internal.Lambda;

public final class WryActivityResultCallback implements c.b_2 {
    public final int kind;
    public final WryActivity activity;

    public WryActivityResultCallback(final WryActivity activity, final int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void a(Object value) {
        final int kind = this.kind;
        final WryActivity activity = this.activity;
        switch (kind) {
            case 0: {
                Map isGranted = (Map) value;
                Lambda callback = activity.permissionCallback;
                if (callback != null) {
                    Collection grants = isGranted.values();
                    boolean allGranted = true;
                    // allGranted stays true for an empty map and when every value is true; the
                    // first false value leaves the loop and clears it. For example, {camera: true,
                    // mic: false} yields false.
                    check: {
                        if (grants == null || !grants.isEmpty()) {
                            Iterator iterator = grants.iterator();
                            do {
                                if (!iterator.hasNext()) {
                                    break check;
                                }
                            } while ((Boolean) iterator.next());
                            allGranted = false;
                        }
                    }
                    ((F1.l_2) callback).f(allGranted);
                }
                return;
            }
            default: {
                c.a_2 result = (c.a_2) value;
                Lambda callback = activity.resultCallback;
                if (callback != null) {
                    ((F1.l_2) callback).f(result);
                }
                return;
            }
        }
    }
}
