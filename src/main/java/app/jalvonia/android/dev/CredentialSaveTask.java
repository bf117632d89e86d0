/*
 * Holds the arguments of a deferred notification-state reconciliation. When run, it passes them
 * unchanged to CredentialPlugin.reconcileNotificationState, so the call can be scheduled as a
 * Runnable.
 */
package app.jalvonia.android.dev;

import app.tauri.plugin.Invoke;

import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public final class CredentialSaveTask implements Runnable {
    public final String id;
    public final Set tags;
    public final Map map;
    /**
     * The field is declared as Object, but the constructor accepts only a Map, so the cast back to
     * Map in run() cannot fail.
     */
    public final Object value;
    public final Map extras;
    public final JSONObject json;
    public final CredentialPlugin plugin;
    public final Invoke invoke;
    public final Set allowed;
    public final Set blocked;

    public CredentialSaveTask(String id, Set tags, Map map, Map value, Map extras, JSONObject json, CredentialPlugin plugin, Invoke invoke, Set allowed, Set blocked) {
        this.id = id;
        this.tags = tags;
        this.map = map;
        this.value = value;
        this.extras = extras;
        this.json = json;
        this.plugin = plugin;
        this.invoke = invoke;
        this.allowed = allowed;
        this.blocked = blocked;
    }

    @Override
    public final void run() {
        CredentialPlugin.reconcileNotificationState(id, tags, map, (Map) value, extras, json, plugin, invoke, allowed, blocked);
    }
}
