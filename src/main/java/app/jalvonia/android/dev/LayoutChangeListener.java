/*
 * Re-fits MainActivity's overlay drawable to the view's top padding strip after every layout
 * change, so a resize without new insets still moves the overlay.
 */
package app.jalvonia.android.dev;

import android.view.View;

public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    public final MainActivity activity;

    public LayoutChangeListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        G1.i.b(view);
        activity.overlayDrawable.setBounds(view.getPaddingLeft(), 0, view.getWidth() - view.getPaddingRight(), view.getPaddingTop());
    }
}
