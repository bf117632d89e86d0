/*
 * Sends attachment command results back through a Tauri Invoke, either as JSON text or as an error
 * message, so that no surrogate code unit reaches the reply unescaped. Both functions scan the
 * text first, so a string without surrogates is passed on unchanged and without copying.
 */
package app.jalvonia.android.dev;

import app.tauri.plugin.Invoke;

import org.json.JSONObject;

import kotlin.text.CharsKt;

public final class AttachmentReplyKt {
    // Surrogate code units in the JSON text are replaced by unicode escape sequences.
    public static final void replyJson(Invoke invoke, JSONObject json) throws org.json.JSONException {
        G1.i.e("<this>", invoke);
        String text = json.toString();
        G1.i.d("toString(...)", text);
        int index = 0;
        while (true) {
            if (index >= text.length()) {
                invoke.resolve(new app.tauri.plugin.JSObject(text));
                return;
            }
            char charAt = text.charAt(index);
            // At the first surrogate the whole text is rebuilt at once. The scan then resumes at
            // the same index, which now holds a backslash, and because the rebuilt text contains
            // no surrogates the loop ends.
            if (55296 <= charAt && charAt < 57344) {
                StringBuilder sb = new StringBuilder(text.length());
                for (int position = 0; position < text.length(); position++) {
                    char current = text.charAt(position);
                    if (55296 <= current && current < 57344) {
                        sb.append("\\u");
                        CharsKt.checkRadix(16);
                        String hex = Integer.toString(current, 16);
                        G1.i.d("toString(...)", hex);
                        // Left-pad to four hex digits
                        CharSequence padded;
                        if (4 <= hex.length()) {
                            padded = hex.subSequence(0, hex.length());
                        } else {
                            StringBuilder padding = new StringBuilder(4);
                            for (int count = hex.length(); count < 4; count++) {
                                padding.append('0');
                            }
                            padding.append((CharSequence) hex);
                            padded = padding;
                        }
                        sb.append(padded.toString());
                    } else {
                        sb.append(current);
                    }
                }
                text = sb.toString();
                G1.i.d("toString(...)", text);
            } else {
                index++;
            }
        }
    }

    // A message containing surrogate code units is replaced by a generic error text.
    public static final void replyMessage(Invoke invoke, String message) {
        G1.i.e("<this>", invoke);
        G1.i.e("message", message);
        for (int index = 0; index < message.length(); index++) {
            char charAt = message.charAt(index);
            if (55296 <= charAt && charAt < 57344) {
                // Any surrogate replaces the whole message with the fixed generic text instead of
                // escaping it, and scanning stops there.
                message = "无法操作附件，请检查文件、权限和剩余空间";
                break;
            }
        }
        invoke.reject(message);
    }
}
