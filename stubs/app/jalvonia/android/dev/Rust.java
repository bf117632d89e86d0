// Stand-in for the native core's entry points (wry's Rust object): ipc carries a page message to the
// core, onEval a script result, onFirstActivityCreate* start the core. Here ipc goes to the handler the
// launcher or a test sets (commandHandler routes {"cmd": name, "args": {...}} to a plugin's @Command
// method with a new Invoke); the rest has nothing to start.
package app.jalvonia.android.dev;

import app.tauri.annotation.Command;
import app.tauri.plugin.Invoke;

import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class Rust {
    public interface IpcHandler {
        void ipc(String webViewId, String url, String message);
    }

    /** Where page messages go; without one they are dropped, as with no core running. */
    public static volatile IpcHandler handler;

    public static void ipc(String webViewId, String url, String message) {
        IpcHandler current = handler;
        if (current != null) {
            current.ipc(webViewId, url, message);
        }
    }

    public static void onEval(String webViewId, int id, String result) {
    }

    public static void onFirstActivityCreate() {
    }

    public static void onFirstActivityCreateWry() {
    }

    /**
     * A handler that runs each message's command on the plugin: the public @Command method of that
     * name is called with a new Invoke replying to listener; a missing command or a thrown exception
     * rejects.
     */
    public static IpcHandler commandHandler(Object plugin, Invoke.Listener listener) {
        return (webViewId, url, message) -> {
            Invoke invoke;
            try {
                JSONObject call = new JSONObject(message);
                JSONObject args = call.optJSONObject("args");
                invoke = new Invoke(call.getString("cmd"), args == null ? "{}" : args.toString(), listener);
            } catch (Exception e) {
                new Invoke("", "{}", listener).reject("Invalid message: " + e.getMessage());
                return;
            }
            for (Method method : plugin.getClass().getMethods()) {
                if (method.getName().equals(invoke.command) && method.isAnnotationPresent(Command.class)) {
                    try {
                        method.invoke(plugin, invoke);
                    } catch (InvocationTargetException e) {
                        Throwable cause = e.getCause();
                        invoke.reject(cause.getMessage() != null ? cause.getMessage() : cause.toString());
                    } catch (IllegalAccessException e) {
                        invoke.reject(e.toString());
                    }
                    return;
                }
            }
            invoke.reject("No command " + invoke.command + " found for plugin " + plugin.getClass().getName());
        };
    }
}
