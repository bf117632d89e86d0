/*
 * Routes results back to MainActivity: a(Object) handles three kinds of result selected by kind,
 * and e(View, v0_2) applies window insets as view padding. For each result kind, the activity's
 * pending callback field is read and cleared before the callback is invoked. A callback therefore
 * fires at most once, and a result that arrives with nothing pending is dropped.
 */
package app.jalvonia.android.dev;

import J.t0_2;
import J.v0_2;

import android.content.Intent;
import android.view.View;

import java.util.List;

public final class MainActivityCallbacks implements c.b_2, J.r_2 {
    /**
     * Chooses the branch in a(). e() behaves the same whatever its value.
     */
    public final int kind;
    public final MainActivity activity;

    public MainActivityCallbacks(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void a(Object result) {
        switch (this.kind) {
            case 0:
                // Notification permission result
                Boolean granted = (Boolean) result;
                kotlin.jvm.functions.Function1 callback = activity.destroyCallback;
                activity.destroyCallback = null;
                if (callback != null) {
                    callback.invoke(granted);
                }
                break;
            case 1:
                // Save-as document result
                c.a_2 activeResult = (c.a_2) result;
                G1.i.e("result", activeResult);
                F1.l_2 callback2 = activity.pendingCallback;
                activity.pendingCallback = null;
                if (callback2 != null) {
                    // The callback gets the returned Uri only when i_2 equals -1 and the Intent j
                    // is present. Any other i_2, or a missing Intent, gives null.
                    Intent data = activeResult.i_2 != -1 ? null : activeResult.j;
                    ((AttachmentSaveAs$run$2$4$1$1) callback2).f(data != null ? data.getData() : null);
                }
                break;
            default:
                // Picked file URIs
                List uris = (List) result;
                G1.i.e("uris", uris);
                kotlin.jvm.functions.Function1 callback3 = activity.filePickerCallback;
                activity.filePickerCallback = null;
                if (callback3 != null) {
                    callback3.invoke(uris);
                }
                break;
        }
    }

    @Override
    public v0_2 e(View view, v0_2 windowInsets) {
        G1.i.e("view", view);
        t0_2 compat = windowInsets.a;
        // The same four inset values set the padding and are passed to l, and the result of l is
        // what the listener returns.
        B.c_2 insets = compat.f(143);
        G1.i.d("getInsets(...)", insets);
        view.setPadding(insets.a, insets.b, insets.c, insets.d);
        // The overlay covers the strip above the content: horizontally from the left padding to
        // width minus right padding, and vertically from 0 to the top padding. For example, width
        // 1080 with insets 0, 80, 0, 0 gives bounds 0, 0, 1080, 80.
        activity.overlayDrawable.setBounds(view.getPaddingLeft(), 0, view.getWidth() - view.getPaddingRight(), view.getPaddingTop());
        return compat.l(insets.a, insets.b, insets.c, insets.d);
    }
}
