/*
 * Bridge that JavaScript calls: pages in the web view call postMessage, and each non-null message
 * is forwarded to Rust.ipc with the web view's id and the client's current URL at the moment of
 * the call.
 */
package app.jalvonia.android.dev;

import android.webkit.JavascriptInterface;

public final class Ipc {
    public final RustWebView webView;
    public final RustWebViewClient webViewClient;

    public Ipc(RustWebView webView, RustWebViewClient webViewClient) {
        this.webView = webView;
        this.webViewClient = webViewClient;
    }

    @JavascriptInterface
    public final void postMessage(String message) {
        if (message != null) {
            Rust.ipc(webView.getWebViewId(), webViewClient.currentUrl, message);
        }
    }
}
