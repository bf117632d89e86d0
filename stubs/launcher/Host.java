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
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import app.jalvonia.android.dev.CredentialPlugin;
import app.jalvonia.android.dev.Ipc;
import app.jalvonia.android.dev.MainActivity;
import app.jalvonia.android.dev.Rust;

import java.util.concurrent.LinkedBlockingQueue;

import keystore.AndroidKeyStoreProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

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

    Host() {
        AndroidKeyStoreProvider.install();
        Robolectric.setupContentProvider(PickedFiles.class, PickedFiles.AUTHORITY);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        plugin = new CredentialPlugin(activity);
        Rust.handler = Rust.commandHandler(plugin, (invoke, ok, data) -> replies.add((ok ? "RESOLVE " : "REJECT ") + data));
    }

    public static Host start() {
        return new Host();
    }

    /** Runs the main looper until a reply arrives (page calls) or only once (device lines). */
    String await(boolean reply) throws InterruptedException {
        long end = System.currentTimeMillis() + REPLY_TIMEOUT_MS;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            String next = replies.poll(reply ? 5 : 0, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (next != null || !reply) {
                shadowOf(Looper.getMainLooper()).idle();
                return next;
            }
            if (shadowOf(activity).peekNextStartedActivityForResult() != null) {
                return "WAIT picker";
            }
            if (shadowOf(activity).getLastRequestedPermission() != answered) {
                return "WAIT permission";
            }
        } while (System.currentTimeMillis() < end);
        return "REJECT no reply within " + REPLY_TIMEOUT_MS + " ms";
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
            default:
                throw new IllegalArgumentException("unknown line: " + line);
        }
        await(false);
        return "DEVICE " + device + (activity.isFinishing() ? " finishing" : "");
    }

    /** Answers the open picker: with the files as picked documents, or cancelled when there are none. */
    String pick(JSONArray files) throws Exception {
        ShadowActivity.IntentForResult open = shadowOf(activity).getNextStartedActivityForResult();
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
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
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

    /** Taps the notification with that tag: its content intent reaches MainActivity. */
    String tap(String tag) throws Exception {
        for (StatusBarNotification posted : posted()) {
            if (tag.equals(posted.getTag())) {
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
