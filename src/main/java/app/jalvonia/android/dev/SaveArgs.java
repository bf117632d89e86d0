/*
 * Argument holder for an invoke call carrying one required string; the getter never returns null,
 * because an unset value always ends in a throw.
 */
package app.jalvonia.android.dev;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class SaveArgs {
    public String value;

    public final String getValue() {
        String str = this.value;
        if (str != null) {
            return str;
        }
        G1.i.h("value");
        throw null;
    }

    public final void setValue(String value) {
        G1.i.e("<set-?>", value);
        this.value = value;
    }
}
