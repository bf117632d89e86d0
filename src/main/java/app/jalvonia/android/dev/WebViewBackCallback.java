/*
 * Handles the string result of a script asking the page whether it consumed a back press. If it
 * did not, back falls to WebView history or to the activity's default back handling.
 */
package app.jalvonia.android.dev;

import android.webkit.ValueCallback;
import android.webkit.WebView;

public final class WebViewBackCallback implements ValueCallback {
    public final MainActivity activity;
    public final WebView webView;
    public final MainActivity$onCreate$3 backHandler;

    public WebViewBackCallback(MainActivity activity, WebView webView, MainActivity$onCreate$3 backHandler) {
        this.activity = activity;
        this.webView = webView;
        this.backHandler = backHandler;
    }

    @Override
    public final void onReceiveValue(Object value) {
        String result = (String) value;
        MainActivity activity = this.activity;
        // Cleared first, even when the activity is finishing, so a later back press can start a
        // new check.
        activity.backInProgress = false;
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // The string "true" means the page handled the back press, so nothing else happens.
        if (G1.i.a(result, "true")) {
            return;
        }
        if (this.webView.canGoBack()) {
            this.webView.goBack();
        } else {
            // Temporarily disable this handler so the dispatcher falls through to the default back action.
            this.backHandler.b(false);
            try {
                this.backHandler.activity.h().c();
            } finally {
                // Re-enabled in finally so the handler keeps receiving later back presses even if
                // the default action throws.
                this.backHandler.b(true);
            }
        }
    }
}
