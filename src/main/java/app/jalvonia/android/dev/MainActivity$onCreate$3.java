/*
 * Back-press handler for MainActivity: it drops presses while an earlier one is pending, takes a
 * path without the page when no WebView exists, hides a visible keyboard, and otherwise asks the
 * page's JavaScript whether it handled the press, passing the answer to WebViewBackCallback.
 */
package app.jalvonia.android.dev;

import J.I_2;
import J.S_2;
import J.v0_2;
import J.w0_2;
import J.y0_2;

import android.os.Build;
import android.view.Window;
import android.webkit.WebView;

import java.util.WeakHashMap;

public final class MainActivity$onCreate$3 extends a.u_2 {
    public final /* synthetic */ MainActivity activity;

    public MainActivity$onCreate$3(MainActivity mainActivity) {
        super(true);
        this.activity = mainActivity;
    }

    @Override // a.u_2
    public final void a() {
        MainActivity mainActivity = this.activity;
        // The flag is set just before the script is evaluated below, so a press arriving before
        // its result is handled is ignored.
        if (mainActivity.backInProgress) {
            return;
        }
        WebView webView = mainActivity.webView;
        if (webView == null) {
            // b(true) sits in finally, so it is restored even when mainActivity.h().c() throws.
            b(false);
            try {
                mainActivity.h().c();
                return;
            } finally {
                b(true);
            }
        }
        WeakHashMap weakHashMap = S_2.a;
        v0_2 insets = I_2.a(webView);
        // A visible keyboard (insets type 8) is hidden first.
        if (insets != null && insets.a.o(8)) {
            Window window = mainActivity.getWindow();
            B.h viewWrapper = new B.h(webView);
            Z1.l_2 controller;
            // API level 30 and later build y0_2 from the window's insets controller and also store
            // the window in its k field; older releases use w0_2 on the window.
            if (Build.VERSION.SDK_INT >= 30) {
                y0_2 insetsController = new y0_2(window.getInsetsController(), viewWrapper);
                controller = insetsController;
                insetsController.k = window;
            } else {
                controller = new w0_2(window, viewWrapper);
            }
            // The method returns right after controller.r(), so the page script does not run for
            // this press.
            controller.r();
            return;
        }
        // evaluateJavascript is asynchronous, so the flag is set first to cover the time until
        // WebViewBackCallback receives the result.
        mainActivity.backInProgress = true;
        // The script tries in order: dismiss the last edge-swipe menu inside the focused or
        // topmost open dialog, or the document; cancel and close that dialog unless its cancel
        // event is prevented; click the first visible, non-inert cancel button for selection,
        // search or quote; finally fire a cancelable jalvonia-android-back event, yielding true
        // when a listener prevented it, so true always means the page handled the press.
        webView.evaluateJavascript("(() => {\n          const dialogs = Array.from(document.querySelectorAll('dialog[open]'));\n          const active = document.activeElement?.closest('dialog[open]');\n          const top = active || dialogs[dialogs.length - 1];\n          const menus = (top || document).querySelectorAll('[data-edge-swipe-menu]');\n          const menu = menus[menus.length - 1];\n          if (menu) { menu.dispatchEvent(new Event('edge-swipe-dismiss')); return true; }\n          if (top) {\n            if (top.dispatchEvent(new Event('cancel', {cancelable: true}))) top.close();\n            return true;\n          }\n          // \u6cbf\u7528\u9875\u9762\u81ea\u5df1\u7684\u53d6\u6d88\u64cd\u4f5c\uff1b\u82e5\u63a7\u4ef6\u56e0\u63d0\u4ea4\u800c\u7981\u7528\uff0c\u4e5f\u4e0d\u8981\u8d8a\u8fc7\u5b83\u9000\u51fa\u4f1a\u8bdd\u3002\n          for (const state of ['selection', 'search', 'quote']) {\n            const buttons = document.querySelectorAll('button[data-edge-swipe-cancel=\"' + state + '\"]');\n            const button = Array.from(buttons).find(b => b.getClientRects().length && !b.closest('[inert]'));\n            if (button) { button.click(); return true; }\n          }\n          return !window.dispatchEvent(new Event('jalvonia-android-back', {cancelable: true}));\n        })()", new WebViewBackCallback(mainActivity, webView, this));
    }
}
