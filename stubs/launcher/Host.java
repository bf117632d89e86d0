/*
 * The host's part under Robolectric, shared by the start (Start) and the tests: it installs the keystore stand-in,
 * starts MainActivity (create, start, resume), registers CredentialPlugin with it as the runtime does, and takes
 * one line at a time: a page call {"cmd":..,"args":{..}} goes through the page bridge (Ipc.postMessage, Rust.ipc,
 * the plugin's @Command method) and answers "RESOLVE <json>" or "REJECT <message>" once the main looper and the
 * app's executors have replied; a {"device":..} line acts for the device instead.
 */
package launcher;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.SigningDetails;
import android.content.pm.SigningInfo;
import android.content.pm.parsing.result.ParseTypeImpl;
import android.os.Bundle;
import android.os.Looper;
import android.view.InsetsController;
import android.view.InsetsSource;
import android.view.InsetsState;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.service.notification.StatusBarNotification;
import android.util.apk.ApkSignatureVerifier;

import app.jalvonia.android.dev.CredentialPlugin;
import app.jalvonia.android.dev.Ipc;
import app.jalvonia.android.dev.MainActivity;
import app.jalvonia.android.dev.Rust;

import java.util.concurrent.LinkedBlockingQueue;

import keystore.AndroidKeyStoreProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import static org.robolectric.Shadows.shadowOf;

public final class Host {
    /** How long a page call may take before it counts as unanswered. */
    static final long REPLY_TIMEOUT_MS = 60_000;

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final CredentialPlugin plugin;
    final LinkedBlockingQueue<String> replies = new LinkedBlockingQueue<>();
    /** The permission prompt answered last; a newer one waits for the device. */
    ShadowActivity.PermissionsRequest answered;
    /** The services the app runs, by class, as the system keeps them. */
    final java.util.Map<String, ServiceController<?>> services = new java.util.HashMap<>();
    int startId;

    Host() {
        AndroidKeyStoreProvider.install();
        // The installed app's signers, as the platform records them from its APK: here its resource package, which
        // the build signs with the key it also signs the served update with.
        PackageInfo installed = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        installed.signingInfo = new SigningInfo(ApkSignatureVerifier.verify(ParseTypeImpl.forDefaultParsing(),
            installed.applicationInfo.sourceDir, SigningDetails.SignatureSchemeVersion.JAR).getResult());
        // A new process holds no pooled connections: drop those the app's shared clients kept from an earlier
        // test's stand-in server (they would fail their next call, as their clients do not retry).
        app.jalvonia.android.dev.NativeSession.httpClient.connectionPool().evictAll();
        app.jalvonia.android.dev.TransferProtocol.client.connectionPool().evictAll();
        Robolectric.setupContentProvider(PickedFiles.class, PickedFiles.AUTHORITY);
        Robolectric.setupContentProvider(DeviceDownloads.class, DeviceDownloads.AUTHORITY);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        plugin = new CredentialPlugin(activity);
        // A phone's system bars: the status bar on top, the navigation bar at the bottom.
        inset(WindowInsets.Type.statusBars(), 24, true);
        inset(WindowInsets.Type.navigationBars(), 48, true);
        Rust.handler = Rust.commandHandler(plugin, (invoke, ok, data) -> replies.add((ok ? "RESOLVE " : "REJECT ") + data));
    }

    public static Host start() {
        return new Host();
    }

    /** Runs the main looper until a reply arrives (page calls) or only once (device lines). */
    String await(boolean reply) throws Exception {
        long end = System.currentTimeMillis() + REPLY_TIMEOUT_MS;
        do {
            idle();
            String next = replies.poll(reply ? 5 : 0, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (next != null || !reply) {
                if (next != null) {
                    settle();
                }
                idle();
                return next;
            }
            if (shadowOf(activity).getLastRequestedPermission() != answered) {
                return "WAIT permission";
            }
            if (picker() != null) {
                return "WAIT picker";
            }
        } while (System.currentTimeMillis() < end);
        return "REJECT no reply within " + REPLY_TIMEOUT_MS + " ms";
    }

    /**
     * Lets app work that outlasts its reply end first: what the app's executors had queued (a revoke's tear-down,
     * save-as and copy-media clearing their busy flag) and what that posts to the main looper, for up to a second
     * (a save-as waiting for its picker does not end here).
     */
    void settle() throws Exception {
        java.util.List<java.util.concurrent.Future<?>> queued = new java.util.ArrayList<>();
        for (java.util.concurrent.ExecutorService executor : new java.util.concurrent.ExecutorService[] {
                app.jalvonia.android.dev.NativeSession.executor, app.jalvonia.android.dev.AttachmentCache.executor,
                app.jalvonia.android.dev.DraftSources.executor, app.jalvonia.android.dev.AttachmentSaveAs.executor}) {
            queued.add(executor.submit(() -> { }));
        }
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end && !queued.stream().allMatch(java.util.concurrent.Future::isDone)) {
            idle();
            Thread.sleep(2);
        }
    }

    /** Runs the main looper's due tasks, then the services the app started or stopped meanwhile. */
    void idle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowApplication app = shadowOf(activity.getApplication());
        for (Intent next; (next = app.getNextStartedService()) != null; ) {
            ServiceController<?> running = services.get(next.getComponent().getClassName());
            if (running == null || shadowOf(running.get()).isStoppedBySelf()) {
                running = Robolectric.buildService(Class.forName(next.getComponent().getClassName()).asSubclass(Service.class), next).create();
                services.put(next.getComponent().getClassName(), running);
            }
            running.withIntent(next).startCommand(0, ++startId);
        }
        for (Intent next; (next = app.getNextStoppedService()) != null; ) {
            ServiceController<?> running = services.remove(next.getComponent().getClassName());
            if (running != null) {
                running.destroy();
            }
        }
        services.values().removeIf(running -> shadowOf(running.get()).isStoppedBySelf() && running.destroy() != null);
    }

    /** Lets the device run for ms of real time, the main looper's clock following the real one. */
    String pump(long ms) throws Exception {
        long last = System.currentTimeMillis();
        for (long end = last + ms; last < end; ) {
            Thread.sleep(10);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(now - last));
            idle();
            last = now;
        }
        return "DEVICE waited " + ms;
    }

    /** Handles one input line and returns what it prints. */
    public String handle(String line) throws Exception {
        JSONObject call = new JSONObject(line);
        if (call.has("cmd")) {
            Ipc ipc = (Ipc) shadowOf(activity.webView).getJavascriptInterface("ipc");
            ipc.postMessage(line);
            return await(true);
        }
        String device = call.optString("device");
        switch (device) {
            case "keyboard":
                keyboard();
                break;
            case "back":
                activity.onBackPressed();
                break;
            case "stop":
                controller.pause().stop();
                break;
            case "start":
                controller.restart().resume();
                break;
            case "pick":
                return pick(call.optJSONArray("files"));
            case "permission":
                return permission(call.optBoolean("grant"));
            case "notifications":
                return notifications();
            case "tap":
                return tap(call.getString("tag"));
            case "started":
                return started();
            case "session":
                return session();
            case "installs":
                // The user allows (or stops) this app installing apps, on the settings page openApk opens.
                shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(call.optBoolean("allow"));
                break;
            case "server":
                return server(call.getString("path"), call.optJSONObject("body"));
            case "wait":
                return pump(call.optLong("ms", 1000));
            case "paste":
                return paste();
            default:
                throw new IllegalArgumentException("unknown line: " + line);
        }
        await(false);
        return "DEVICE " + device + (activity.isFinishing() ? " finishing" : "");
    }

    /** The open picker: the next activity started for a result; plain starts (request code -1) are passed over. */
    ShadowActivity.IntentForResult picker() {
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(activity).peekNextStartedActivityForResult()) != null && next.requestCode < 0) {
            shadowOf(activity).getNextStartedActivityForResult();
        }
        return next;
    }

    /** The system's report of one inset source at the window's top (status bar) or bottom (the rest), size px tall. */
    void inset(int type, int size, boolean visible) {
        InsetsController insets = activity.getWindow().getDecorView().getViewRootImpl().getInsetsController();
        InsetsState state = new InsetsState(insets.getState(), true);
        android.graphics.Rect display = state.getDisplayFrame();
        int top = type == WindowInsets.Type.statusBars() ? display.top : display.bottom - size;
        state.addSource(new InsetsSource(InsetsSource.createId(null, 0, type), type)
            .setFrame(display.left, top, display.right, top + size).setVisible(visible));
        insets.onStateChanged(state);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Shows the soft keyboard for the WebView; it stays until the app hides it through the input method. */
    void keyboard() {
        InputMethodManager input = activity.getSystemService(InputMethodManager.class);
        shadowOf(input).setSoftInputVisibilityHandler(shown -> inset(WindowInsets.Type.ime(), 200, shown));
        input.showSoftInput(activity.webView, 0);
    }

    /** Answers the open picker: with the files as picked documents, or cancelled when there are none. */
    String pick(JSONArray files) throws Exception {
        ShadowActivity.IntentForResult open = picker() == null ? null : shadowOf(activity).getNextStartedActivityForResult();
        if (open == null) {
            return "DEVICE no picker open";
        }
        Intent data = null;
        if (files != null && files.length() > 0) {
            data = new Intent().setData(PickedFiles.uriOf(files.getString(0)));
            ClipData clip = ClipData.newRawUri(null, PickedFiles.uriOf(files.getString(0)));
            for (int i = 1; i < files.length(); i++) {
                clip.addItem(new ClipData.Item(PickedFiles.uriOf(files.getString(i))));
            }
            data.setClipData(clip);
        }
        shadowOf(activity).receiveResult(open.intent, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        return await(true);
    }

    /** Answers the last permission prompt, granting or denying everything it asked for. */
    String permission(boolean grant) throws Exception {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answered) {
            return "DEVICE no permission prompt";
        }
        answered = request;
        if (grant) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // The prompt is an activity started for a result: the system answers it there, and the activity ends the
        // request (so another may follow) and hands the answer to onRequestPermissionsResult.
        ShadowActivity.IntentForResult prompt = picker();
        if (prompt != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(prompt.intent.getAction())) {
            shadowOf(activity).getNextStartedActivityForResult();
            shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        } else {
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        return await(true);
    }

    StatusBarNotification[] posted() {
        return activity.getSystemService(NotificationManager.class).getActiveNotifications();
    }

    /** The posted notifications: tag, id, title, text and extras. */
    String notifications() throws Exception {
        JSONArray list = new JSONArray();
        for (StatusBarNotification posted : posted()) {
            Bundle extras = posted.getNotification().extras;
            JSONObject row = new JSONObject().put("tag", posted.getTag()).put("id", posted.getId())
                .put("title", String.valueOf(extras.getCharSequence(Notification.EXTRA_TITLE)))
                .put("text", String.valueOf(extras.getCharSequence(Notification.EXTRA_TEXT)));
            JSONObject more = new JSONObject();
            for (String key : extras.keySet()) {
                if (!key.startsWith("android.")) {
                    more.put(key, String.valueOf(extras.get(key)));
                }
            }
            list.put(row.put("extras", more));
        }
        return "DEVICE notifications " + list;
    }

    /** Taps the notification with that tag: its content intent reaches MainActivity; an auto-cancel one goes. */
    String tap(String tag) throws Exception {
        for (StatusBarNotification posted : posted()) {
            if (tag.equals(posted.getTag())) {
                if ((posted.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                    activity.getSystemService(NotificationManager.class).cancel(tag, posted.getId());
                }
                controller.newIntent(shadowOf(posted.getNotification().contentIntent).getSavedIntent());
                await(false);
                return "DEVICE tapped " + tag;
            }
        }
        return "DEVICE no notification " + tag;
    }

    /** A new account session on the stand-in server, fetched over the same names and TLS the app uses. */
    String session() throws Exception {
        okhttp3.Request request = new okhttp3.Request.Builder().url("https://gateway.example/__standin/session").build();
        try (okhttp3.Response response = new okhttp3.OkHttpClient().newCall(request).execute()) {
            return "DEVICE session " + response.body().string();
        }
    }

    /** What another user, device or the operator does on the stand-in server: a POST to a path or URL of it. */
    String server(String path, JSONObject body) throws Exception {
        okhttp3.Request request = new okhttp3.Request.Builder().url((path.startsWith("https:") ? "" : "https://gateway.example") + path)
            .post(okhttp3.RequestBody.create(String.valueOf(body == null ? new JSONObject() : body), okhttp3.MediaType.get("application/json"))).build();
        try (okhttp3.Response response = new okhttp3.OkHttpClient().newCall(request).execute()) {
            return "DEVICE server " + response.code() + " " + response.body().string();
        }
    }

    /** What another app pastes: the clipboard's first item, a content uri read through the resolver, or its text. */
    String paste() throws Exception {
        ClipData clip = activity.getSystemService(android.content.ClipboardManager.class).getPrimaryClip();
        if (clip == null || clip.getItemAt(0).getUri() == null) {
            return "DEVICE clipboard " + (clip == null ? "empty" : JSONObject.quote(String.valueOf(clip.getItemAt(0).getText())));
        }
        android.net.Uri uri = clip.getItemAt(0).getUri();
        try (java.io.InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return "DEVICE clipboard " + uri + " " + clip.getDescription().getMimeType(0) + " " + JSONObject.quote(new String(in.readAllBytes(), "UTF-8"));
        } catch (java.io.FileNotFoundException gone) {
            return "DEVICE clipboard " + uri + " unreadable";
        }
    }

    /** The activities the app started since the last look, as the system would have received them. */
    String started() throws Exception {
        JSONArray list = new JSONArray();
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_CHOOSER.equals(next.getAction())) {
                next = next.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            }
            list.put(new JSONObject().put("action", next.getAction()).put("data", String.valueOf(next.getData()))
                .put("type", String.valueOf(next.getType())).put("categories", String.valueOf(next.getCategories())));
        }
        return "DEVICE started " + list;
    }
}
