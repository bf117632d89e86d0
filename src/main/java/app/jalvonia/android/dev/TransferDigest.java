/*
 * Native entry points that compute a digest of a string and check either a string or an open file
 * descriptor against an expected value.
 */
package app.jalvonia.android.dev;

@e.a_2
public final class TransferDigest {
    public static final TransferDigest INSTANCE = new TransferDigest();

    private TransferDigest() {
    }

    public static final native String digest(String value);

    public static final native boolean verify(String value, String expected);

    public static final native boolean verifyFd(int fd, String expected);
}
