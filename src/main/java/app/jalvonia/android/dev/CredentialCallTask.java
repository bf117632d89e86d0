/*
 * Defers one of three CredentialPlugin operations that take an invoke, the plugin and a JSObject.
 * The operation is chosen by mode when the task runs.
 */
package app.jalvonia.android.dev;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;

public final class CredentialCallTask implements Runnable {
    public final int mode;
    public final Invoke invoke;
    public final CredentialPlugin plugin;
    public final JSObject data;

    /**
     * This shorthand constructor always selects mode 0, which runs runObjectCommand.
     */
    public CredentialCallTask(Invoke invoke, CredentialPlugin plugin, JSObject data) {
        this.mode = 0;
        this.invoke = invoke;
        this.plugin = plugin;
        this.data = data;
    }

    /**
     * Mode 0 runs runObjectCommand and mode 1 runs runObjectUpdate. Any other value, including
     * negatives, runs runObjectRequest.
     */
    public CredentialCallTask(JSObject data, CredentialPlugin plugin, Invoke invoke, int mode) {
        this.mode = mode;
        this.data = data;
        this.plugin = plugin;
        this.invoke = invoke;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                CredentialPlugin.runObjectCommand(this.invoke, this.plugin, this.data);
                break;
            case 1:
                CredentialPlugin.runObjectUpdate(this.invoke, this.plugin, this.data);
                break;
            default:
                CredentialPlugin.runObjectRequest(this.invoke, this.plugin, this.data);
                break;
        }
    }
}
