// Stand-in for the Tauri runtime's app.tauri.plugin.Plugin: the base of a plugin bound to its activity.
package app.tauri.plugin;

import android.app.Activity;

public class Plugin {
    protected final Activity activity;

    public Plugin(Activity activity) {
        this.activity = activity;
    }
}
