/*
 * Shared observer whose onCreate callback calls Rust.onFirstActivityCreate and then
 * Rust.onFirstActivityCreateWry, in that order.
 */
package app.jalvonia.android.dev;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

public final class WryLifecycleObserver implements DefaultLifecycleObserver {
   public static final WryLifecycleObserver instance = new WryLifecycleObserver();

   @Override
   public final void onCreate(LifecycleOwner owner) {
      Rust.onFirstActivityCreate();
      Rust.onFirstActivityCreateWry();
   }
}
