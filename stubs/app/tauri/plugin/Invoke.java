// Stand-in for the Tauri runtime's app.tauri.plugin.Invoke: one call of a plugin command. It hands
// the call's arguments out (getArgs, parseArgs) and takes the reply: resolve sends "null", resolve(obj)
// the object, resolveObject(value) the value as JSON (a String becomes a JSON string, as the runtime's
// JSON mapper writes it), reject(message) the error. The first reply is kept in ok/data and every
// reply goes to the listener; a command should reply exactly once.
package app.tauri.plugin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class Invoke {
    /** Receives a reply: ok with JSON text, or not ok with the rejection message. */
    public interface Listener {
        void onReply(Invoke invoke, boolean ok, String data);
    }

    public final String command;
    private final String argsJson;
    private final Listener listener;
    /** The first reply (null until there is one) and the number of replies so far. */
    public volatile Boolean ok;
    public volatile String data;
    public volatile int replies;

    public Invoke(String command, String argsJson, Listener listener) {
        this.command = command;
        this.argsJson = argsJson == null ? "{}" : argsJson;
        this.listener = listener;
    }

    /** A fresh object on every call. */
    public JSObject getArgs() {
        try {
            return new JSObject(argsJson);
        } catch (JSONException e) {
            throw new IllegalArgumentException("arguments are not a JSON object", e);
        }
    }

    /** Fills a new instance's public fields from the arguments of the same name; others stay unset. */
    public <T> T parseArgs(Class<T> type) {
        JSObject args = getArgs();
        try {
            T value = type.getDeclaredConstructor().newInstance();
            for (Field field : type.getFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !args.isNull(field.getName())) {
                    field.set(value, convert(args.get(field.getName()), field.getType()));
                }
            }
            return value;
        } catch (ReflectiveOperationException | JSONException | ClassCastException e) {
            throw new IllegalArgumentException("arguments do not fit " + type.getName(), e);
        }
    }

    private static Object convert(Object value, Class<?> type) throws JSONException {
        if (type == String.class && !(value instanceof JSONObject || value instanceof JSONArray)) {
            return value.toString();
        } else if (type == int.class || type == Integer.class) {
            return ((Number) value).intValue();
        } else if (type == long.class || type == Long.class) {
            return ((Number) value).longValue();
        } else if (type == double.class || type == Double.class) {
            return ((Number) value).doubleValue();
        } else if (type == boolean.class || type == Boolean.class) {
            return (Boolean) value;
        } else if (type == JSObject.class) {
            return new JSObject(value.toString());
        }
        return type.cast(value);
    }

    public void resolve() {
        reply(true, "null");
    }

    public void resolve(JSObject data) {
        reply(true, data == null ? "{}" : data.toString());
    }

    public void resolveObject(Object data) {
        String json;
        if (data == null || data instanceof Boolean || data instanceof Number) {
            json = String.valueOf(data);
        } else if (data instanceof String) {
            json = JSONObject.quote((String) data);
        } else {
            json = JSONObject.wrap(data).toString();
        }
        reply(true, json);
    }

    public void reject(String message) {
        reply(false, message);
    }

    private void reply(boolean ok, String data) {
        synchronized (this) {
            if (replies++ == 0) {
                this.ok = ok;
                this.data = data;
            }
        }
        if (listener != null) {
            listener.onReply(this, ok, data);
        }
    }
}
