/*
 * Defers a CredentialPlugin action on one key: mode 0 clears the stored key, and every other mode
 * copies the key to the clipboard.
 */
package app.jalvonia.android.dev;

import app.tauri.plugin.Invoke;

public final class CredentialKeyTask implements Runnable {
    public final int mode;
    public final CredentialPlugin plugin;
    public final String key;
    public final Invoke invoke;

    public CredentialKeyTask(CredentialPlugin plugin, String key, Invoke invoke, int mode) {
        this.mode = mode;
        this.plugin = plugin;
        this.key = key;
        this.invoke = invoke;
    }

    @Override
    public final void run() {
        // Any mode other than 0, including negatives, takes the clipboard path.
        switch (this.mode) {
            case 0:
                CredentialPlugin.clearStoredKey(this.plugin, this.key, this.invoke);
                break;
            default:
                CredentialPlugin.copyKeyToClipboard(this.plugin, this.key, this.invoke);
                break;
        }
    }
}
