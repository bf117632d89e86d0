// Stand-in for wry's RustWebView: the app's WebView under the label webViewId. The core's loads go
// through WebViewLoader / SessionDispatchTask and its scripts through WebViewEvalCallback, on the UI
// thread. No JavaScript engine runs here, so evaluateJavascript answers every script "null", as a
// page whose script yields nothing would, to the given callback (asynchronously, like a WebView).
package app.jalvonia.android.dev;

import android.content.Context;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.Map;

public class RustWebView extends WebView {
    /** Class-initialisation marker the loaders read. */
    public static int initMarker;
    public final String webViewId;

    public RustWebView(Context context, String webViewId) {
        super(context);
        this.webViewId = webViewId;
    }

    public String getWebViewId() {
        return webViewId;
    }

    public void loadUrlMainThread(String url) {
        post(new WebViewLoader(this, url, 1));
    }

    public void loadUrlMainThread(String url, Map<String, String> headers) {
        post(new SessionDispatchTask(this, url, headers, 4));
    }

    public void loadHTMLMainThread(String html) {
        post(new WebViewLoader(this, html, 0));
    }

    public void evalScript(int id, String script) {
        post(() -> evaluateJavascript(script, new WebViewEvalCallback(this, id)));
    }

    @Override
    public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
        super.evaluateJavascript(script, resultCallback);
        if (resultCallback != null) {
            post(() -> resultCallback.onReceiveValue("null"));
        }
    }
}
