/*
 * Exception for a transfer that needs the user to pick the original file again for verification;
 * fileId tells the handler which file.
 */
package app.jalvonia.android.dev;

public final class NeedsSource extends Exception {
    public final String fileId;

    public NeedsSource(String fileId, String fileName) {
        super("请选择原文件「" + fileName + "」，校验一致后可继续传输");
        this.fileId = fileId;
    }
}
