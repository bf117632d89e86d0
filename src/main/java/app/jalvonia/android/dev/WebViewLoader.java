/*
 * Runnable that loads one fixed string into a RustWebView when run. The kind captured at
 * construction chooses between HTML and URL loading, and all three fields are final, so each
 * instance always performs the same load.
 */
package app.jalvonia.android.dev;

public final class WebViewLoader implements Runnable {
    public final int kind;
    public final RustWebView webView;
    public final String content;

    public WebViewLoader(RustWebView webView, String content, int kind) {
        this.kind = kind;
        this.webView = webView;
        this.content = content;
    }

    // Kind 0 loads the content as HTML, any other kind loads it as a URL.
    @Override
    public final void run() {
        int kind = this.kind;
        String content = this.content;
        RustWebView webView = this.webView;
        switch (kind) {
            case 0:
                int htmlMarker = RustWebView.initMarker;
                G1.i.e("this$0", webView);
                G1.i.e("$html", content);
                // A null encoding means the data is not decoded as base64.
                webView.loadData(content, "text/html", null);
                return;
            default:
                int urlMarker = RustWebView.initMarker;
                G1.i.e("this$0", webView);
                G1.i.e("$url", content);
                webView.loadUrl(content);
                return;
        }
    }
}
