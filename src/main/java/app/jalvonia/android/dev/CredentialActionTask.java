/*
 * Defers one of six CredentialPlugin actions that need only the plugin and the pending invoke. The
 * action is picked by mode when the task runs.
 */
package app.jalvonia.android.dev;

import app.tauri.plugin.Invoke;

public final class CredentialActionTask implements Runnable {
    public final int mode;
    public final Invoke invoke;
    public final CredentialPlugin plugin;

    /**
     * This constructor always selects mode 1, which runs configureBackgroundMessagesTask.
     */
    public CredentialActionTask(CredentialPlugin plugin, Invoke invoke) {
        this.mode = 1;
        this.invoke = invoke;
        this.plugin = plugin;
    }

    /**
     * Modes 0 to 4 map to the numbered cases in run(). Mode 5, or any other value, opens the app
     * settings.
     */
    public CredentialActionTask(CredentialPlugin plugin, Invoke invoke, int mode) {
        this.mode = mode;
        this.plugin = plugin;
        this.invoke = invoke;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                CredentialPlugin.takeNotificationDestinationTask(this.plugin, this.invoke);
                break;
            case 1:
                CredentialPlugin.configureBackgroundMessagesTask(this.plugin, this.invoke);
                break;
            case 2:
                CredentialPlugin.openNotificationSettings(this.plugin, this.invoke);
                break;
            case 3:
                CredentialPlugin.clearCredentials(this.plugin, this.invoke);
                break;
            case 4:
                CredentialPlugin.requestNotificationPermission(this.plugin, this.invoke);
                break;
            default:
                CredentialPlugin.openAppSettings(this.plugin, this.invoke);
                break;
        }
    }
}
