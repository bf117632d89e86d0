/*
 * Activity hosting the app's WebView. onCreate styles the system bars, attaches an overlay, layout
 * and insets callbacks, and installs MainActivity$onCreate$3 as the back handler. onStart and
 * onStop switch foreground state together: a "resource-background" marker file in the cache
 * directory, MessageNotifications foreground mode and BackgroundMessages polling. Callbacks held
 * in pendingCallback and destroyCallback are completed on destroy, and pickFiles allows only one
 * picker at a time through filePickerCallback.
 */
package app.jalvonia.android.dev;

import J.H_2;
import J.S_2;

import W.F_2;

import a.D_2;
import a.E;
import a.o_2;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import java.io.File;
import java.util.WeakHashMap;

public final class MainActivity extends TauriActivity {
    public static final int $stable;
    public WebView webView;
    /**
     * While true, the back handler drops presses; it is set just before the page script is
     * evaluated.
     */
    public boolean backInProgress;
    public kotlin.jvm.functions.Function1 destroyCallback;
    /**
     * Non-null while a picker started by pickFiles is open; a second pickFiles call then throws.
     */
    public kotlin.jvm.functions.Function1 filePickerCallback;
    public F1.l_2 pendingCallback;
    /**
     * True between onStop and the next onStart, so onStart deletes the background marker only
     * after a real stop, not on the first start.
     */
    public boolean wasStopped;
    /**
     * Color 0 is fully transparent; this drawable is added to the content view's overlay in
     * onCreate.
     */
    public final ColorDrawable overlayDrawable;
    public final c.f_2 notificationPermissionLauncher;
    public final c.f_2 filePickerLauncher;
    public final c.f_2 postNotificationLauncher;

    static {
        $stable = 0;
    }

    public MainActivity() {
        super();
        overlayDrawable = new ColorDrawable(0);
        notificationPermissionLauncher = l(new F_2(3), new MainActivityCallbacks(this, 0));
        filePickerLauncher = l(new F_2(1), new MainActivityCallbacks(this, 2));
        postNotificationLauncher = l(new F_2(4), new MainActivityCallbacks(this, 1));
    }

    @Override
    public final void onCreate(Bundle bundle) {
        a.r_2 edgeToEdge;
        int lightScrim = o_2.a;
        F1.l_2 darkModeCheck = D_2.j;
        E statusBarStyle = new E(0, 0, darkModeCheck);
        int navigationLightScrim = o_2.a;
        int navigationDarkScrim = o_2.b;
        E navigationBarStyle = new E(navigationLightScrim, navigationDarkScrim, darkModeCheck);
        View decorView = getWindow().getDecorView();
        G1.i.d("window.decorView", decorView);
        Resources resources = decorView.getResources();
        G1.i.d("view.resources", resources);
        // The same darkModeCheck decides dark mode for both bars, evaluated against the decor
        // view's resources.
        boolean statusBarDarkMode = ((Boolean) darkModeCheck.f(resources)).booleanValue();
        Resources resources2 = decorView.getResources();
        G1.i.d("view.resources", resources2);
        boolean navigationBarDarkMode = ((Boolean) darkModeCheck.f(resources2)).booleanValue();
        // API level 30 and later use a.s_2 instead of a.r_2; both receive the same styles, window,
        // decor view and dark-mode flags.
        if (Build.VERSION.SDK_INT >= 30) {
            edgeToEdge = new a.s_2();
        } else {
            edgeToEdge = new a.r_2();
        }
        Window window = getWindow();
        G1.i.d("window", window);
        edgeToEdge.a(statusBarStyle, navigationBarStyle, window, decorView, statusBarDarkMode, navigationBarDarkMode);
        Window window2 = getWindow();
        G1.i.d("window", window2);
        edgeToEdge.b(window2);
        super.onCreate(bundle);
        // compareAndSet lets only the onCreate that flips AttachmentSaveAs.cancelled from false to
        // true submit the BackgroundTask, so later onCreate calls skip it while the flag stays
        // true.
        if (AttachmentSaveAs.cancelled.compareAndSet(false, true)) {
            AttachmentSaveAs.executor.execute(new BackgroundTask(1, this));
        }
        getWindow().setNavigationBarContrastEnforced(false);
        // requireViewById throws if android.R.id.content is absent, so these attachments run after
        // super.onCreate.
        View viewRequireViewById = requireViewById(android.R.id.content);
        G1.i.d("requireViewById(...)", viewRequireViewById);
        viewRequireViewById.getOverlay().add(this.overlayDrawable);
        viewRequireViewById.addOnLayoutChangeListener(new LayoutChangeListener(this));
        MainActivityCallbacks mainActivityCallbacks = new MainActivityCallbacks(this, 3);
        WeakHashMap weakHashMap = S_2.a;
        H_2.u(viewRequireViewById, mainActivityCallbacks);
        J.F_2.c(viewRequireViewById);
        h().a(this, new MainActivity$onCreate$3(this));
    }

    @Override
    public final void onDestroy() {
        // Each callback is cleared before it is invoked so it cannot be delivered twice; a pending
        // save receives null and a pending notification request receives false.
        F1.l_2 callback = this.pendingCallback;
        this.pendingCallback = null;
        if (callback != null) {
            ((AttachmentSaveAs$run$2$4$1$1) callback).f(null);
        }
        kotlin.jvm.functions.Function1 permissionCallback = this.destroyCallback;
        this.destroyCallback = null;
        if (permissionCallback != null) {
            Boolean boolValueOf = Boolean.FALSE;
            permissionCallback.invoke(boolValueOf);
        }
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        G1.i.e("intent", intent);
        // setIntent makes later getIntent calls return this newest intent instead of the one that
        // first started the activity.
        setIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    public final void onStart() {
        super.onStart();
        if (this.wasStopped) {
            new File(getCacheDir(), "resource-background").delete();
        }
        this.wasStopped = false;
        MessageNotifications messageNotifications = MessageNotifications.INSTANCE;
        Object systemService = getSystemService(NotificationManager.class);
        G1.i.d("getSystemService(...)", systemService);
        messageNotifications.setForeground((NotificationManager) systemService, true);
        // While in the foreground, background polling is disabled and any active
        // BackgroundMessages service is reset.
        BackgroundMessages.disabled = true;
        BackgroundMessages backgroundMessages = BackgroundMessages.activeService;
        if (backgroundMessages != null) {
            backgroundMessages.reset();
        }
    }

    @Override
    public final void onStop() {
        this.wasStopped = true;
        try {
            // A failure to create the marker is ignored so notification and polling state are
            // still switched to background.
            new File(getCacheDir(), "resource-background").createNewFile();
        } catch (Throwable unused) {
        }
        MessageNotifications messageNotifications = MessageNotifications.INSTANCE;
        Object systemService = getSystemService(NotificationManager.class);
        G1.i.d("getSystemService(...)", systemService);
        messageNotifications.setForeground((NotificationManager) systemService, false);
        BackgroundMessages.disabled = false;
        BackgroundMessages backgroundMessages = BackgroundMessages.activeService;
        // With BackgroundMessages.disabled cleared, an existing service is asked to poll again;
        // with no active service nothing is scheduled here.
        if (backgroundMessages != null) {
            backgroundMessages.schedulePoll(350L);
        }
        super.onStop();
    }

    @Override
    public final void onWebViewCreate(WebView rustWebView) {
        G1.i.e("webView", rustWebView);
        // Until this runs webView stays null, and the back handler takes its path without the page
        // script.
        this.webView = rustWebView;
    }

    public final void pickFiles(String[] mimeTypes, kotlin.jvm.functions.Function1 callback) {
        // A set filePickerCallback means a picker is already open, so the call throws
        // IllegalStateException with a fixed message.
        if (this.filePickerCallback != null) {
            throw new IllegalStateException("\u5df2\u6709\u6587\u4ef6\u9009\u62e9\u5668\u6253\u5f00");
        }
        this.filePickerCallback = callback;
        try {
            this.filePickerLauncher.m(mimeTypes);
        } catch (Exception e) {
            // If launching throws, the callback is cleared so later pickFiles calls are not
            // blocked, and the exception is rethrown.
            this.filePickerCallback = null;
            throw e;
        }
    }
}
