/*
 * Builds log tags: with no parts it returns "Tauri", otherwise "Tauri/" plus the parts joined by
 * "/", so ("a", "b") gives "Tauri/a/b".
 */
package app.jalvonia.android.dev;

import android.text.TextUtils;

public final class Logger {

    public static final class Companion {
        public static String buildTag(String... strArr) {
            if (strArr.length == 0) {
                return "Tauri";
            }
            return "Tauri/" + TextUtils.join("/", strArr);
        }
    }
}
