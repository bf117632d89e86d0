/*
 * Prepares text for notifications. truncate turns runs of whitespace, control characters and
 * bidirectional marks into single spaces, trims, and cuts to a length without leaving half a
 * surrogate pair. attachmentLabel and previewText use it to build the short labels shown for
 * attachments and message bodies.
 */
package app.jalvonia.android.dev;

import java.util.regex.Pattern;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class NoticeText {
    /**
     * Covers whitespace, control characters and the Unicode embedding, override and isolate marks
     * U+202A to U+202E and U+2066 to U+2069, each run of which truncate replaces with one space.
     */
    public static final Regex whitespace = new Regex("[\\s\\p{Cc}\\u202a-\\u202e\\u2066-\\u2069]+");

    /**
     * The kind label comes from the MIME type prefix, falling back to the generic file label.
     * Voice notes get only the bracketed kind; other attachments add a space and the file name
     * capped at 80 characters, or nothing when the name is null or blank.
     */
    public static String attachmentLabel(String mimeType, String fileName, boolean isVoice) {
        String kind = isVoice ? "语音"
                : StringsKt.startsWith(mimeType, "image/", false) ? "图片"
                : StringsKt.startsWith(mimeType, "video/", false) ? "视频"
                : StringsKt.startsWith(mimeType, "audio/", false) ? "音频" : "文件";
        StringBuilder sb = new StringBuilder("[").append(kind).append(']');
        String suffix = "";
        if (!isVoice) {
            String truncate = truncate(80, fileName);
            String spaced = truncate != null ? " ".concat(truncate) : null;
            if (spaced != null) {
                suffix = spaced;
            }
        }
        return sb.append(suffix).toString();
    }

    /**
     * Returns null for null input or when nothing is left after trimming. Example: maxLength 3 on
     * "ab" followed by an emoji takes "ab" plus the emoji's high surrogate, the loop steps back
     * past it and returns "ab".
     */
    public static String truncate(int maxLength, String text) {
        if (text == null) {
            return null;
        }
        Pattern compile = whitespace.toPattern();
        String replaceAll = compile.matcher(text).replaceAll(" ");
        Intrinsics.checkNotNullExpressionValue(replaceAll, "replaceAll(...)");
        String trimmed = StringsKt.trim(replaceAll).toString();
        if (trimmed != null) {
            String firstN = StringsKt.take(trimmed, maxLength);
            int index = StringsKt.getLastIndex(firstN);
            String result;
            // Drop a trailing high surrogate left over from cutting a surrogate pair.
            while (true) {
                // If every character is a high surrogate the result is empty, and null is returned
                // below.
                if (-1 >= index) {
                    result = "";
                    break;
                }
                if (!Character.isHighSurrogate(firstN.charAt(index))) {
                    index++;
                    result = firstN.substring(0, index);
                    Intrinsics.checkNotNullExpressionValue(result, "substring(...)");
                    break;
                }
                index--;
            }
            if (result.length() > 0) {
                return result;
            }
            return null;
        }
        return null;
    }

    /**
     * Chat-record and group-invite payloads are replaced by fixed bracketed labels so their
     * encoded contents are never shown; any other text goes through truncate with a 160-character
     * cap.
     */
    public static String previewText(String text) {
        if (text != null && StringsKt.startsWith(text, "[聊天记录]\njalvonia-record-v1:", false)) {
            return "[聊天记录]";
        }
        if (text != null && StringsKt.startsWith(text, "jalvonia:group-invite:v1:", false)) {
            return "[群聊邀请]";
        }
        return truncate(160, text);
    }
}
