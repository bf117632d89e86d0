// Stand-in for androidx.activity.OnBackPressedDispatcher, under its real name because the code never
// names it (it is what the activity's h() returns): a(owner, callback) is addCallback, c() is
// onBackPressed. The newest enabled callback handles a press; with none enabled the fallback runs.
package androidx.activity;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.concurrent.CopyOnWriteArrayList;

public final class OnBackPressedDispatcher {
    private final CopyOnWriteArrayList<a.u_2> callbacks = new CopyOnWriteArrayList<>();
    private final Runnable fallback;

    public OnBackPressedDispatcher(Runnable fallback) {
        this.fallback = fallback;
    }

    /** The callback is dropped again when the owner is destroyed. */
    public void a(LifecycleOwner owner, a.u_2 callback) {
        callbacks.add(callback);
        owner.getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onDestroy(LifecycleOwner source) {
                callbacks.remove(callback);
            }
        });
    }

    public void c() {
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            a.u_2 callback = callbacks.get(i);
            if (callback.isEnabled()) {
                callback.a();
                return;
            }
        }
        fallback.run();
    }
}
