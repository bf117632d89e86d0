/*
 * Receives the string result of a WebView JavaScript evaluation and forwards it to Rust.onEval,
 * together with the web view's id and the callbackId given at construction.
 */
package app.jalvonia.android.dev;

import android.webkit.ValueCallback;

public final class WebViewEvalCallback implements ValueCallback {
    public final RustWebView webView;
    public final int callbackId;

    public WebViewEvalCallback(final RustWebView webView, final int callbackId) {
        this.webView = webView;
        this.callbackId = callbackId;
    }

    @Override
    public final void onReceiveValue(Object value) {
        String result = (String) value;
        Rust.onEval(webView.webViewId, callbackId, result);
    }
}
