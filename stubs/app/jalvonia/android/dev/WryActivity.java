// Stand-in for wry's WryActivity over the ComponentActivity stand-in: its permission and
// activity-result launchers report through permissionCallback / resultCallback (WryActivityResultCallback);
// the first activity created registers WryLifecycleObserver; each onCreate makes the RustWebView
// (WebView client, the page bridge Ipc as "ipc"), shows it and calls onWebViewCreate.
package app.jalvonia.android.dev;

import android.os.Bundle;
import android.webkit.WebView;

import kotlin.jvm.internal.Lambda;

public abstract class WryActivity extends androidx.activity.ComponentActivity {
    private static boolean created;
    public Lambda permissionCallback;
    public Lambda resultCallback;
    public final c.f_2 permissionsLauncher = l(new W.F_2(0), new WryActivityResultCallback(this, 0));
    public final c.f_2 activityResultLauncher = l(new W.F_2(4), new WryActivityResultCallback(this, 1));
    public RustWebView rustWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        synchronized (WryActivity.class) {
            if (!created) {
                created = true;
                getLifecycle().addObserver(WryLifecycleObserver.instance);
            }
        }
        RustWebView webView = new RustWebView(this, "main");
        RustWebViewClient client = new RustWebViewClient();
        webView.setWebViewClient(client);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new Ipc(webView, client), "ipc");
        setWebView(webView);
    }

    public void setWebView(RustWebView webView) {
        rustWebView = webView;
        setContentView(webView);
        onWebViewCreate(webView);
    }

    /** Called once the activity's WebView exists. */
    public void onWebViewCreate(WebView webView) {
    }
}
