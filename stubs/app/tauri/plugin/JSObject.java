// Stand-in for the Tauri runtime's app.tauri.plugin.JSObject: a JSONObject whose getters are lenient
// (getString of a missing or null key gives "") and whose put(...) returns the JSObject for chaining.
package app.tauri.plugin;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
    public JSObject() {
    }

    public JSObject(String json) throws JSONException {
        super(json);
    }

    public JSObject(JSONObject source, String[] names) throws JSONException {
        super(source, names);
    }

    @Override
    public String getString(String name) {
        return getString(name, "");
    }

    public String getString(String name, String defaultValue) {
        Object value = opt(name);
        return value == null || value == NULL ? defaultValue : value.toString();
    }

    public Integer getInteger(String name) {
        return getInteger(name, null);
    }

    public Integer getInteger(String name, Integer defaultValue) {
        Object value = opt(name);
        // Only a JSON number counts here; the runtime class reads through JSONObject.getInt, which
        // also converts a numeric string such as "5".
        return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : defaultValue;
    }

    @Override
    public boolean getBoolean(String name) {
        return getBoolean(name, false);
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object value = opt(name);
        // Only a JSON boolean counts here, unlike JSONObject.getBoolean, which also accepts the
        // strings "true" and "false".
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    @Override
    public JSObject put(String name, Object value) {
        try {
            super.put(name, value);
        } catch (JSONException e) {
            throw JSObject.<RuntimeException>unchecked(e);
        }
        return this;
    }

    @Override
    public JSObject put(String name, boolean value) {
        return put(name, (Object) value);
    }

    @Override
    public JSObject put(String name, int value) {
        return put(name, (Object) value);
    }

    @Override
    public JSObject put(String name, long value) {
        return put(name, (Object) value);
    }

    @Override
    public JSObject put(String name, double value) {
        return put(name, (Object) value);
    }

    /** Throws a JSONException undeclared, as the Kotlin runtime class does. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T unchecked(Throwable e) throws T {
        throw (T) e;
    }
}
