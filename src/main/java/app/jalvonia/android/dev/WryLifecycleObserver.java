/*
 * Shared observer whose e callback calls Rust.onFirstActivityCreate and then
 * Rust.onFirstActivityCreateWry, in that order.
 */
package app.jalvonia.android.dev;

public final class WryLifecycleObserver implements androidx.lifecycle.f_2 {
   public static final WryLifecycleObserver instance = new WryLifecycleObserver();

   @Override
   public final void e(androidx.lifecycle.u_2 owner) {
      Rust.onFirstActivityCreate();
      Rust.onFirstActivityCreateWry();
   }
}
